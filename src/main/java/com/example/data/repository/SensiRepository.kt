/*
 * Stores and reads everything the app keeps in Firestore: user membership documents, payment
 * requests and their review, staff roles, payment and app settings, per-hardware calibration
 * tiers, ViveX presets, saved sensitivity profiles and redeem codes. Suspend methods wrap their
 * work in a Result. Each write first checks for a signed-in user through requireUserId or
 * requireVerifiedEmail, and each failure other than cancellation goes to handleFirestoreError
 * before it is rethrown. Observer methods turn snapshot listeners into Flows whose catch block
 * looks through the cause chain for a Firestore exception. A user document must exist
 * (ensureUserInitialized) before submitPaymentRequest, the review methods, grants or redemptions
 * update it, because a Firestore update fails on a missing document.
 */
package com.example.data.repository

import android.content.Context
import com.example.R
import com.example.data.model.AdminUser
import com.example.data.model.AppSettingsConfig
import com.example.data.model.HardwareTier
import com.example.data.model.PaymentConfig
import com.example.data.model.PaymentRequest
import com.example.data.model.PlanTier
import com.example.data.model.ProCalibrationTier
import com.example.data.model.RedeemCode
import com.example.data.model.SavedSensitivityProfile
import com.example.data.model.StaffRole
import com.example.data.model.UserMembership
import com.example.data.model.ViveXPreset
import com.example.data.model.ViveXPresetOption
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Holds a Firestore instance and an auth instance for its whole life and keeps no other state, so
 * every method reads live data on each call.
 */
class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
) {
    /**
     * Opens the Firestore database whose id is stored in the app's string resources rather than
     * the default database, and uses the default FirebaseAuth instance.
     */
    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(
            context.applicationContext.getString(R.string.firestore_database_id)
        )
    )

    /**
     * Public names sit alongside private aliases that hold the same collection strings, and many
     * methods use string literals instead. Renaming a collection therefore means changing every
     * literal and every constant that holds it.
     */
    companion object {
        const val COLLECTION_ADMINS = "admins"
        const val COLLECTION_APP_CONFIG = "app_config"
        const val COLLECTION_PAYMENT_REQUESTS = "payment_requests"
        const val COLLECTION_PRO_MATRIX = "pro_calibration_matrix"
        const val COLLECTION_PRO_PRESETS = "pro_presets"
        const val COLLECTION_REDEEM_CODES = "redeem_codes"
        const val COLLECTION_USERS = "users"
        const val DOC_APP_SETTINGS = "app_settings"
        const val DOC_PAYMENT_CONFIG = "payment"
        // getStaffRole, approveAdminEmail and removeAdminEmail compare against their own copy of
        // this string literal, not this constant.
        const val OWNER_ADMIN_EMAIL = "owner@mail.example"
        const val SUBCOLLECTION_CLAIMS = "claims"
        const val SUBCOLLECTION_PROFILES = "profiles"
        private const val USERS_COLLECTION = "users"
        private const val PAYMENT_REQUESTS_COLLECTION = "payment_requests"
        private const val USER_COLLECTION = "users"
        private const val PROFILE_COLLECTION = "profiles"
        private const val ADMIN_COLLECTION = "admins"
        private const val APP_CONFIG = "app_config"
        private const val APP_SETTINGS_DOC = "app_settings"
        private const val REDEEM_CODES_COLLECTION = "redeem_codes"
        private const val REDEEM_CLAIMS_COLLECTION = "claims"
    }

    /**
     * Throws IllegalStateException when no user is signed in. Every caller shown runs it inside
     * runCatching or try, so the exception comes back as a failed Result.
     */
    private fun requireUserId(): String =
        auth.currentUser?.uid ?: throw IllegalStateException(
            "User must be signed in with Google before accessing Firestore.",
        )

    /**
     * Returns the current user's email only when it is non-null and non-blank. That value is
     * stored as userEmail, reviewedBy or approvedBy by the callers.
     */
    private fun requireVerifiedEmail(): String {
        val user = auth.currentUser ?: throw IllegalStateException("User must be signed in with Google.")
        return user.email?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Verified Gmail address is required.")
    }

    /**
     * Creates the user document on first sign-in and otherwise refreshes the display name and
     * device model. Other membership fields stay as they are, so reviews made by admins are kept.
     */
    suspend fun ensureUserInitialized(displayName: String, deviceModel: String): Result<Unit> = runCatching {
        val uid = requireUserId()
        val email = requireVerifiedEmail()
        
        val userRef = db.collection(COLLECTION_USERS).document(uid)
        // Cancellation is rethrown before the general catch, so a cancelled coroutine is never
        // passed to handleFirestoreError.
        val docSnap = try {
            userRef.get().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, userRef.path, auth)
            throw e
        }

        // The new document starts with membershipStatus "none" and empty plan and review fields.
        // Long names are cut, so a 150-character display name is stored as its first 100
        // characters.
        if (!docSnap.exists()) {
            val newUser = mapOf(
                "userId" to uid,
                "email" to email,
                "emailVerified" to true,
                "displayName" to displayName.take(100),
                "deviceModel" to deviceModel.take(120),
                "membershipStatus" to "none",
                "activePlanId" to "",
                "adminNote" to "",
                "approvedBy" to "",
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // set creates the document. Both timestamps are filled by the server on commit.
            try {
                userRef.set(newUser).await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.CREATE, userRef.path, auth)
                throw e
            }
        } else {
            // Update details if needed
            val currentDevice = docSnap.getString("deviceModel") ?: ""
            // A missing field reads as an empty string, so a document without displayName always
            // counts as changed.
            val currentName = docSnap.getString("displayName") ?: ""
            // Only a document without the field gains "none" on its first update; an existing
            // status is not written back, so an admin's change made meanwhile stays.
            val membershipStatus = docSnap.getString("membershipStatus")
            // Writes only when the name or device differs. updatedAt therefore moves only on a
            // real change, and observeAllUsers, which orders by updatedAt, is not reshuffled on
            // every launch.
            if (currentDevice != deviceModel || currentName != displayName) {
                val updates = mapOf(
                    "displayName" to displayName.take(100),
                    "deviceModel" to deviceModel.take(120),
                    "updatedAt" to FieldValue.serverTimestamp()
                ) + (if (membershipStatus == null) mapOf("membershipStatus" to "none") else emptyMap())
                // update fails if the document was deleted after the read above; that failure is
                // reported and rethrown.
                try {
                    userRef.update(updates).await()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    handleFirestoreError(e, OperationType.UPDATE, userRef.path, auth)
                    throw e
                }
            }
        }
    }

    /**
     * Writes the full initial user document with set and no merge. Calling it for an existing user
     * replaces that document, resetting membershipStatus to "none" and clearing the plan and
     * review fields.
     */
    suspend fun createInitialUserDocument(displayName: String, deviceModel: String): Result<Unit> {
        return runCatching {
            val uid = requireUserId()
            val email = requireVerifiedEmail()
            val userDocRef = db.collection("users").document(uid)
            
            // Same field set and length limits as the create branch of ensureUserInitialized.
            val initialData = mapOf(
                "userId" to uid,
                "email" to email,
                "emailVerified" to true,
                "displayName" to displayName.take(100),
                "deviceModel" to deviceModel.take(120),
                "membershipStatus" to "none",
                "activePlanId" to "",
                "adminNote" to "",
                "approvedBy" to "",
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            
            try {
                userDocRef.set(initialData).await()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                handleFirestoreError(error, OperationType.CREATE, userDocRef.path, auth)
                throw error
            }
        }
    }

    /**
     * Changes only the name, device and updatedAt. Because it uses update, it fails when the user
     * document does not exist yet.
     */
    suspend fun updateUserDeviceInfo(displayName: String, deviceModel: String, currentStatus: String): Result<Unit> {
        return runCatching {
            val uid = requireUserId()
            val userDocRef = db.collection("users").document(uid)
            
            val updates = mapOf(
                "displayName" to displayName.take(100),
                "deviceModel" to deviceModel.take(120),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            
            try {
                userDocRef.update(updates).await()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                handleFirestoreError(error, OperationType.UPDATE, userDocRef.path, auth)
                throw error
            }
        }
    }

    /**
     * Emits the user's membership on each data change. MetadataChanges.EXCLUDE suppresses events
     * that only change metadata, such as the pending-write flag. A missing document maps to null.
     */
    fun observeUserMembership(uid: String): Flow<UserMembership?> {
        val userDocRef = db.collection("users").document(uid)
        return userDocRef.snapshots(MetadataChanges.EXCLUDE)
            .map { snapshot -> snapshot.toObject(UserMembership::class.java) }
            .catch { error ->
                // Cancellation passes through unless a Firestore error is behind it;
                // errors are reported only for the signed-in user's own document.
                val firestoreError = generateSequence(error) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                if (firestoreError == null && error is CancellationException) {
                    throw error
                }
                // The Firestore exception is preferred over any wrapper around it. A Throwable
                // that is not an Exception (an Error) is never reported, but it is still rethrown
                // below.
                val exceptionToLog: Exception? = firestoreError ?: (error as? Exception)
                if (exceptionToLog != null) {
                    if (auth.currentUser?.uid == uid) {
                        handleFirestoreError(exceptionToLog, OperationType.GET, userDocRef.path, auth)
                    }
                }
                // Rethrowing ends the flow, so collectors must resubscribe after a listener error.
                throw error
            }
    }

    /**
     * Lists at most limitCount of the given user's payment requests. The query has no orderBy, so
     * which documents fall inside the limit is not tied to their date.
     */
    fun observeOwnPaymentRequests(uid: String, limitCount: Long = 10): Flow<List<PaymentRequest>> {
        val collectionPath = "payment_requests"
        val requestsQuery = db.collection(collectionPath)
            .whereEqualTo("userId", uid)
            .limit(limitCount)
            
        // The raw snapshot flow is wrapped by OwnPaymentRequestsFlow before the shared error
        // handling is attached.
        return requestsQuery.snapshots(MetadataChanges.EXCLUDE)
            .let(::OwnPaymentRequestsFlow)
            .catch { error ->
                // Cancellation passes through unless a Firestore error is behind it;
                // errors are reported only for the signed-in user's own requests.
                val firestoreError = generateSequence(error) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                if (firestoreError == null && error is CancellationException) {
                    throw error
                }
                val exceptionToLog: Exception? = firestoreError ?: (error as? Exception)
                if (exceptionToLog != null) {
                    if (auth.currentUser?.uid == uid) {
                        handleFirestoreError(exceptionToLog, OperationType.LIST, collectionPath, auth)
                    }
                }
                throw error
            }
    }

    // Live Admin Payment Queue Query
    fun observePendingPaymentRequests(expectedAdminUid: String, limitCount: Long = 100): Flow<List<PaymentRequest>> {
        // Streams requests whose status is "pending", capped at limitCount. Errors are reported
        // only when the signed-in uid equals expectedAdminUid, so a listener left running after
        // sign-out or an account switch does not log.
        val path = "payment_requests"
        return db.collection(path)
            .whereEqualTo("status", "pending")
            .limit(limitCount)
            .snapshots(MetadataChanges.EXCLUDE)
            .let(::PendingPaymentRequestsFlow)
            .catch { e ->
                val firestoreErr = generateSequence<Throwable>(e) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()

                // Same rule as the other observers: a bare cancellation passes through unreported.
                if (firestoreErr == null && e is CancellationException) {
                    throw e
                }

                // Picks the Firestore exception if one is in the chain, else the thrown Exception
                // itself. Errors are never reported.
                val errorToReport = firestoreErr ?: if (e is Exception) e else null
                if (errorToReport != null && auth.currentUser?.uid == expectedAdminUid) {
                    handleFirestoreError(errorToReport, OperationType.LIST, path, auth)
                }
                throw e
            }
    }

    // One-shot fetch of pending payment requests (limit kept within 1..50), newest first
    suspend fun getPendingPaymentRequestsOnce(limitCount: Long = 30): Result<List<PaymentRequest>> = runCatching {
        // Uses the same pending filter as observePendingPaymentRequests, as a single read.
        val snapshot = db.collection("payment_requests")
            .whereEqualTo("status", "pending")
            .limit(limitCount.coerceIn(1, 50))
            .get()
            .await()
        // ESTIMATE turns server timestamps that are still pending into local estimates instead of
        // null. The comparator below then has a time to sort on.
        val objects = snapshot.toObjects(
            PaymentRequest::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // The query has no orderBy, so ordering is done here with PendingRequestsNewestFirst. The
        // sort only applies to the fetched page: with 80 pending requests and limit 30, the newest
        // of those 30 comes first, not the newest overall.
        objects.sortedWith(PendingRequestsNewestFirst)
    }

    // Live list of all payment requests, newest first
    fun observeAllPaymentRequests(expectedAdminUid: String, limitCount: Long = 50): Flow<List<PaymentRequest>> {
        // orderBy("createdAt") leaves out every document that lacks a createdAt field, so such
        // requests never appear in this list.
        val path = "payment_requests"
        return db.collection(path)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(limitCount)
            .snapshots(MetadataChanges.EXCLUDE)
            .let(::AllPaymentRequestsFlow)
            .catch { e ->
                val firestoreErr = generateSequence<Throwable>(e) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()

                // A bare cancellation is rethrown unreported. Only Firestore or other Exception
                // failures reach the reporting branch.
                if (firestoreErr == null && e is CancellationException) {
                    throw e
                }

                val errorToReport = firestoreErr ?: if (e is Exception) e else null
                if (errorToReport != null && auth.currentUser?.uid == expectedAdminUid) {
                    handleFirestoreError(errorToReport, OperationType.LIST, path, auth)
                }
                throw e
            }
    }

    // Live User Queue Query
    fun observeAllUsers(expectedAdminUid: String, limitCount: Long = 50): Flow<List<UserMembership>> {
        // Ordering by updatedAt puts recently changed users first. Documents without updatedAt are
        // left out of the query results.
        val path = "users"
        return db.collection(path)
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .limit(limitCount)
            .snapshots(MetadataChanges.EXCLUDE)
            .let(::AllUsersFlow)
            .catch { e ->
                val firestoreErr = generateSequence<Throwable>(e) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()

                // Cancellation without a Firestore cause is rethrown unreported.
                if (firestoreErr == null && e is CancellationException) {
                    throw e
                }

                val errorToReport = firestoreErr ?: if (e is Exception) e else null
                if (errorToReport != null && auth.currentUser?.uid == expectedAdminUid) {
                    // Reported as a LIST on the users collection, and only for the expected admin.
                    handleFirestoreError(errorToReport, OperationType.LIST, path, auth)
                }
                throw e
            }
    }

    suspend fun findUserByEmail(email: String): Result<UserMembership?> = runCatching {
        requireUserId()
        val targetEmail = email.trim().lowercase()

        // The only format check is the presence of "@". An input such as "abc" fails here with
        // IllegalArgumentException, before any read.
        if (!targetEmail.contains("@")) {
            throw IllegalArgumentException("Enter a valid Gmail address.")
        }

        val result = db.collection("users")
            .whereEqualTo("email", targetEmail)
            .limit(1)
            .get()
            .await()

        // Returns the first matching document or null when none matches. If several documents
        // share the email, only one is returned and which one is not fixed.
        result.documents.firstOrNull()
            ?.toObject(UserMembership::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
    }

    /**
     * Deletes one payment request by id. A blank id is rejected first, because document("") would
     * not name a valid path.
     */
    suspend fun deletePaymentRequest(requestId: String): Result<Unit> = runCatching {
        requireUserId()
        if (requestId.isBlank()) throw IllegalArgumentException("Request ID cannot be blank")
        
        val docRef = db.collection("payment_requests").document(requestId)
        try {
            docRef.delete().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, docRef.path, auth)
            throw e
        }
    }

    /**
     * Streams the payment settings document. Unlike the other observers, errors are reported for
     * any signed-in user, not one particular uid.
     */
    fun observePaymentConfig(): Flow<PaymentConfig?> {
        val docRef = db.collection("app_config").document("payment")
        return PaymentConfigFlow(docRef.snapshots(MetadataChanges.EXCLUDE)).catch { error ->
            // Look through the cause chain for the underlying Firestore failure
            val firestoreError = generateSequence(error) { it.cause }
                .filterIsInstance<FirebaseFirestoreException>()
                .firstOrNull()

            // A bare cancellation is rethrown without reporting. Every other failure is reported
            // (if a user is signed in) and then rethrown.
            if (firestoreError == null && error is CancellationException) {
                throw error
            } else {
                // Same priority as elsewhere: the Firestore exception first, then any Exception,
                // and nothing for an Error.
                val exceptionToLog = when {
                    firestoreError != null -> firestoreError
                    error is Exception -> error
                    else -> null
                }
                if (exceptionToLog != null) {
                    if (auth.currentUser != null) {
                        handleFirestoreError(exceptionToLog, OperationType.GET, docRef.path, auth)
                    }
                }
                throw error
            }
        }
    }

    /**
     * Reads the payment settings once with no sign-in check. A missing document gives
     * success(null), not a failure.
     */
    suspend fun getPaymentConfigOnce(): Result<PaymentConfig?> = runCatching {
        val docRef = db.collection("app_config").document("payment")
        try {
            val snapshot = docRef.get().await()
            if (snapshot.exists()) {
                snapshot.toObject(PaymentConfig::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            } else {
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, docRef.path, auth)
            throw e
        }
    }

    /**
     * Reads one calibration tier by raw id. A missing document gives success(null).
     */
    suspend fun getProCalibrationTierOnce(tierId: String): Result<ProCalibrationTier?> = runCatching {
        val docRef = db.collection("pro_calibration_matrix").document(tierId)
        try {
            val snapshot = docRef.get().await()
            if (snapshot.exists()) snapshot.toObject(ProCalibrationTier::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, docRef.path, auth)
            throw e
        }
    }

    /**
     * Streams one calibration tier through ProCalibrationTierFlow. Errors are reported only when
     * the signed-in uid matches uid.
     */
    fun observeProCalibrationTier(tierId: String, uid: String): Flow<ProCalibrationTier?> {
        val docRef = db.collection("pro_calibration_matrix").document(tierId)
        return docRef.snapshots(MetadataChanges.EXCLUDE)
            .let(::ProCalibrationTierFlow)
            .catch { throwable ->
                // Look for a Firestore error anywhere in the cause chain
                val fbError = generateSequence(throwable) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                // Cancellation without a Firestore cause is rethrown unreported.
                if (fbError == null && throwable is CancellationException) {
                    throw throwable
                }
                val exceptionToLog = fbError ?: (throwable as? Exception)
                val loggedUid = auth.currentUser?.uid
                if (exceptionToLog != null && loggedUid == uid) {
                    handleFirestoreError(exceptionToLog, OperationType.GET, docRef.path, auth)
                }
                throw throwable
            }
    }

    /**
     * Returns one preset per ViveXPresetOption entry. Stored documents take the place of defaults,
     * and any option with no usable document falls back to ViveXPreset.defaultFor.
     */
    suspend fun getViveXPresetsOnce(): Result<Map<ViveXPresetOption, ViveXPreset>> = runCatching {
        val map = mutableMapOf<ViveXPresetOption, ViveXPreset>()
        try {
            val snapshot = db.collection("pro_presets").get().await()
            for (document in snapshot.documents) {
                val obj = document.toObject(ViveXPreset::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                if (obj != null) {
                    // A blank presetId falls back to the document id. If two documents resolve to
                    // the same option, the one read later overwrites the earlier one.
                    val option = ViveXPresetOption.fromId(obj.presetId.ifBlank { document.id })
                    // The id, presetId and label are replaced from the document and option,
                    // whatever the stored fields say.
                    map[option] = obj.copy(id = document.id, presetId = option.id, label = option.label)
                }
            }

            // Fill in defaults for options missing from Firestore
            for (option in ViveXPresetOption.entries) {
                // Fills the gaps, so the map holds every enum entry even when the collection is
                // empty.
                if (!map.containsKey(option)) {
                    map[option] = ViveXPreset.defaultFor(option)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed listing is reported against the collection name and fails the whole result.
            // Defaults are not returned in that case.
            handleFirestoreError(e, OperationType.LIST, "pro_presets", auth)
            throw e
        }
        map
    }

    /**
     * Opens the document named by presetId exactly as given. saveViveXPreset instead writes under
     * the id that ViveXPresetOption.fromId resolves, so both must use the same id for a saved
     * preset to be seen.
     */
    fun observeViveXPreset(presetId: String, uid: String): Flow<ViveXPreset?> {
        val docRef = db.collection("pro_presets").document(presetId)
        return docRef.snapshots(MetadataChanges.EXCLUDE)
            .map { snapshot ->
                if (snapshot.exists()) snapshot.toObject(ViveXPreset::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) else null
            }
            .catch { throwable ->
                // Look for a Firestore error anywhere in the cause chain
                val fbError = generateSequence(throwable) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                if (fbError == null && throwable is CancellationException) {
                    throw throwable
                }
                val exceptionToLog = fbError ?: (throwable as? Exception)
                val loggedUid = auth.currentUser?.uid
                if (exceptionToLog != null && loggedUid == uid) {
                    handleFirestoreError(exceptionToLog, OperationType.GET, docRef.path, auth)
                }
                throw throwable
            }
    }

    /**
     * Writes a preset under its resolved option id, replacing the whole document. For example,
     * general 250 is stored as 200, fireButtonPercent 20 as 30, and recommendedDpi 1500 as 1200.
     */
    suspend fun saveViveXPreset(preset: ViveXPreset): Result<Unit> = runCatching {
        requireUserId()
        val option = ViveXPresetOption.fromId(preset.presetId)
        val doc = db.collection("pro_presets")
            .document(option.id)
        // Clamp every value to its valid range before writing.
        val data = mapOf(
            "presetId" to option.id,
            "label" to option.label,
            "general" to preset.general.coerceIn(0L, 200L),
            "redDot" to preset.redDot.coerceIn(0L, 200L),
            "scope2x" to preset.scope2x.coerceIn(0L, 200L),
            "scope4x" to preset.scope4x.coerceIn(0L, 200L),
            "sniperScope" to preset.sniperScope.coerceIn(0L, 200L),
            "freeLook" to preset.freeLook.coerceIn(0L, 200L),
            "fireButtonPercent" to preset.fireButtonPercent.coerceIn(30L, 80L),
            "recommendedDpi" to preset.recommendedDpi.coerceIn(300L, 1200L),
            "updatedAt" to FieldValue.serverTimestamp(),
        )
        try {
            // set without merge drops any extra fields an older document had.
            doc.set(data).await()
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, doc.path, auth)
            throw e
        }
    }

    /**
     * Streams every profile under the user's profiles subcollection, with no limit or order.
     * toObjects maps each document.
     */
    fun observeSavedProfiles(uid: String): Flow<List<SavedSensitivityProfile>> {
        val path = "users/$uid/profiles"
        return db.collection("users")
            .document(uid)
            .collection("profiles")
            .snapshots(MetadataChanges.EXCLUDE)
            .map { snapshot -> snapshot.toObjects(SavedSensitivityProfile::class.java) }
            .catch { t ->
                // Look for a Firestore error anywhere in the cause chain.
                val firestoreException = generateSequence(t) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                // Cancellation without a Firestore cause is rethrown unreported.
                if (firestoreException == null && t is CancellationException) throw t
                val exceptionToLog = firestoreException ?: (t as? Exception)
                if (exceptionToLog != null && auth.currentUser?.uid == uid) {
                    handleFirestoreError(exceptionToLog, OperationType.LIST, path, auth)
                }
                throw t
            }
    }

    /**
     * Records a payment claim and, for users who have no pending or active state, marks them
     * pending in the same atomic batch. Returns the new request's id.
     */
    suspend fun submitPaymentRequest(
        plan: PlanTier,
        amountInr: Long,
        utrNumber: String,
        upiApp: String,
        deviceModel: String,
        ramGb: String,
        currentMembershipStatus: String
    ): Result<String> {
        return runCatching {
            val userId = requireUserId()
            val userEmail = requireVerifiedEmail()
            val utr = utrNumber.trim()
            // The trimmed reference must be 8 to 24 ASCII letters or digits. "AB12CD34" passes;
            // "AB-12" and "AB12" fail with IllegalArgumentException.
            if (!Regex("^[a-zA-Z0-9]{8,24}$").matches(utr)) {
                throw IllegalArgumentException("Enter a valid 8–24 character UPI UTR / reference number.")
            }

            // document() makes a random id on the client. That id is known before the commit and
            // is returned at the end.
            val requestRef = db.collection(PAYMENT_REQUESTS_COLLECTION).document()
            val userRef = db.collection(USERS_COLLECTION).document(userId)

            // Blank optional fields get fixed placeholders, and each is cut to its limit. status
            // starts as "pending", which is what the admin queue filters on.
            val requestData = mapOf<String, Any>(
                "userId" to userId,
                "userEmail" to userEmail,
                "planId" to plan.id,
                "planLabel" to plan.label,
                "amountInr" to amountInr,
                "utrNumber" to utr,
                "upiApp" to upiApp.trim().ifBlank { "UPI App" }.take(40),
                "deviceModel" to deviceModel.trim().ifBlank { "Android Device" }.take(120),
                "ramGb" to ramGb.trim().ifBlank { "N/A" }.take(30),
                "status" to "pending",
                "adminNote" to "",
                "reviewedBy" to "",
                "createdAt" to FieldValue.serverTimestamp()
            )

            // The batch commits the request and the user-status change together, or neither.
            val batch = db.batch()
            batch.set(requestRef, requestData)
            // Only a status of "none" or "rejected" is moved to "pending". For any other status,
            // such as an active member paying again, only the request is written.
            if (currentMembershipStatus == "none" || currentMembershipStatus == "rejected") {
                batch.update(
                    userRef,
                    mapOf(
                        "membershipStatus" to "pending",
                        "deviceModel" to deviceModel.take(120),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
            }

            // A failure is reported against the request path, even when it was the user update in
            // the batch that failed.
            try {
                batch.commit().await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.WRITE, requestRef.path, auth)
                throw e
            }

            // Returns the id made client-side, which is valid only after the commit above
            // succeeded.
            requestRef.id
        }
    }

    /**
     * Marks a request approved and activates the requesting user's plan in one batch. The
     * reviewer's email is recorded on both documents.
     */
    suspend fun approvePaymentRequest(
        request: PaymentRequest,
        note: String = "Payment verified by admin"
    ): Result<Unit> {
        return runCatching {
            requireUserId()
            val adminEmail = requireVerifiedEmail()
            require(request.id.isNotBlank()) { "Payment request ID cannot be blank" }

            // Expiry is counted from now, not added to any current expiry. A tier with 30
            // durationDays gives now + 2,592,000,000 ms. A null durationDays gives a null expiry,
            // which leaves the plan without an end date.
            val tier = PlanTier.fromId(request.planId)
            val expiresAt = tier.durationDays?.let { days ->
                Timestamp(Date(System.currentTimeMillis() + days * 24L * 60L * 60L * 1000L))
            }
            // A blank note becomes the fixed default, and any note is cut to 300 characters.
            val safeNote = note.trim().ifBlank { "Verified & Unlocked" }.take(300)

            val requestRef = db.collection(PAYMENT_REQUESTS_COLLECTION).document(request.id)
            val userRef = db.collection(USERS_COLLECTION).document(request.userId)
            val batch = db.batch()
            batch.update(
                requestRef,
                mapOf(
                    "status" to "approved",
                    "adminNote" to safeNote,
                    "reviewedBy" to adminEmail,
                    "reviewedAt" to FieldValue.serverTimestamp()
                )
            )
            // The map is typed Any? so a null expiresAt can be written, which sets the field to
            // null rather than leaving an old expiry in place.
            val userUpdate = mutableMapOf<String, Any?>(
                "membershipStatus" to "active",
                "activePlanId" to tier.id,
                "expiresAt" to expiresAt,
                "adminNote" to safeNote,
                "approvedBy" to adminEmail,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // update fails the whole batch if either the request or the user document is missing.
            batch.update(userRef, userUpdate)

            try {
                batch.commit().await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.UPDATE, requestRef.path, auth)
                throw e
            }
        }
    }

    /**
     * Marks the request rejected and sets the user to "rejected" with the plan and expiry cleared,
     * in one batch. A user in this state can submit again, since submitPaymentRequest moves
     * "rejected" back to "pending".
     */
    suspend fun rejectPaymentRequest(request: PaymentRequest, reason: String) = runCatching {
        requireUserId()
        val reviewer = requireVerifiedEmail()
        require(request.id.isNotBlank()) { "Payment request ID cannot be blank" }
        val note = reason.trim().ifBlank { "Payment verification failed" }.take(300)
        val requestReference = db.collection("payment_requests").document(request.id)
        val userReference = db.collection("users").document(request.userId)
        // Both updates are queued on the batch here. Nothing is written until commit.
        val batch = db.batch().apply {
            update(requestReference, mapOf(
                "status" to "rejected",
                "adminNote" to note,
                "reviewedBy" to reviewer,
                "reviewedAt" to FieldValue.serverTimestamp()
            ))
            // The user's note and reviewer are overwritten with the rejection's values.
            update(userReference, mapOf(
                "membershipStatus" to "rejected",
                "activePlanId" to "",
                "expiresAt" to null,
                "adminNote" to note,
                "approvedBy" to reviewer,
                "updatedAt" to FieldValue.serverTimestamp()
            ))
        }
        try {
            batch.commit().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Report the failed write against the payment request before failing the result
            handleFirestoreError(e, OperationType.UPDATE, requestReference.path, auth)
            throw e
        }
        // Makes the runCatching block end in Unit, so the return type is Result<Unit>.
        Unit
    }

    /**
     * Sets the target user to "revoked" and clears the plan and expiry. The reason is trimmed and
     * cut to 300 characters but, unlike the other notes, is not given a default when blank.
     */
    suspend fun revokeUserMembership(targetUserId: String, reason: String = "Access revoked by admin") = runCatching {
        requireUserId()
        val reviewer = requireVerifiedEmail()
        val userReference = db.collection("users").document(targetUserId)
        try {
            // update fails if the target user document does not exist.
            userReference.update(mapOf(
                "membershipStatus" to "revoked",
                "activePlanId" to "",
                "expiresAt" to null,
                "adminNote" to reason.trim().take(300),
                "approvedBy" to reviewer,
                "updatedAt" to FieldValue.serverTimestamp()
            )).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, userReference.path, auth)
            throw e
        }
        Unit
    }

    /**
     * Activates a plan on a user chosen by an admin. It accepts only the monthly or lifetime plan
     * ids and computes an expiry that can stack on an existing one.
     */
    suspend fun grantUserMembership(
        targetUser: UserMembership,
        planId: String,
        durationDays: Int?,
        note: String
    ): Result<Unit> = runCatching {
        requireUserId() // Require a signed-in user
        val adminEmail = requireVerifiedEmail()

        // Uses the stored userId field, or the document id when that field is blank. If both are
        // blank, the method fails with IllegalArgumentException.
        val userId = targetUser.userId.ifBlank { targetUser.id }
        if (userId.isBlank()) throw IllegalArgumentException("Target user ID cannot be blank")

        // Any other plan id fails here with IllegalArgumentException, before any write.
        if (planId != PlanTier.MONTHLY_PRO.id && planId != PlanTier.LIFETIME_PRO.id) {
            throw IllegalArgumentException("Unsupported plan ID for manual grant: $planId")
        }

        val now = System.currentTimeMillis()
        val isLifetime = planId == PlanTier.LIFETIME_PRO.id
        // Lifetime, or a null duration, gives a null expiry. For example, an active user whose
        // expiry is 5 days away, granted 30 days, ends up 35 days from now. A duration of 0 is
        // raised to 1 day.
        val expiresAt = if (isLifetime || durationDays == null) {
            null
        } else {
            val boundedDuration = durationDays.coerceIn(1, 3650)
            val currentExpiry = targetUser.expiresAt?.toDate()?.time
            // Stack on existing expiry when active, otherwise start now
            val baseTime = if (targetUser.membershipStatus == "active" && currentExpiry != null && currentExpiry > now) {
                currentExpiry
            } else {
                now
            }
            Timestamp(Date(baseTime + boundedDuration.toLong() * 24L * 60L * 60L * 1000L))
        }

        // The default note states the clamped duration, so a requested 5000 days reads "3650
        // days".
        val defaultNote = if (planId == PlanTier.LIFETIME_PRO.id) {
            "Lifetime Pro granted by admin"
        } else {
            "Pro (${(durationDays ?: 30).coerceIn(1, 3650)} days) granted by admin"
        }
        val approvalNote = note.trim().ifBlank { defaultNote }.take(300)

        val userRef = db.collection("users").document(userId)
        val updateMap = mutableMapOf<String, Any?>(
            "membershipStatus" to "active",
            "activePlanId" to planId,
            "expiresAt" to expiresAt,
            "adminNote" to approvalNote,
            "approvedBy" to adminEmail,
            "updatedAt" to FieldValue.serverTimestamp()
        )

        // Catching Exception and then checking for cancellation works the same as the separate
        // catch used elsewhere.
        try {
            userRef.update(updateMap).await()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, userRef.path, auth)
            throw e
        }
    }

    /**
     * Replaces the payment settings document. Each price is clamped, so 0 is stored as 1 and a
     * monthly price of 60,000 as 50,000.
     */
    suspend fun updatePaymentConfig(
        upiId: String,
        merchantName: String,
        monthlyPriceInr: Long,
        quarterlyPriceInr: Long,
        lifetimePriceInr: Long,
        supportNote: String
    ): Result<Unit> = runCatching {
        requireUserId() // Require a signed-in user
        val ref = db.collection("app_config").document("payment")
        // Text fields are trimmed and cut. An empty upiId is stored as an empty string, with no
        // further check.
        val data = mapOf(
            "upiId" to upiId.trim().take(100),
            "merchantName" to merchantName.trim().take(80),
            "monthlyPriceInr" to monthlyPriceInr.coerceIn(1L, 50_000L),
            "quarterlyPriceInr" to quarterlyPriceInr.coerceIn(1L, 50_000L),
            "lifetimePriceInr" to lifetimePriceInr.coerceIn(1L, 100_000L),
            "supportNote" to supportNote.trim().take(300),
            "updatedAt" to FieldValue.serverTimestamp()
        )

        try {
            ref.set(data).await()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, ref.path, auth)
            throw e
        }
    }

    /**
     * SAVE A SENSITIVITY CONFIG
     */
    suspend fun saveSensitivityProfile(profile: SavedSensitivityProfile): Result<String> {
        // Uses an explicit try/catch over Throwable in place of runCatching, giving the same
        // Result shape.
        return try {
            val uid = requireUserId()
            // Stores the profile with clamped numbers. For example, sniperSensi 250 becomes 200
            // and fireButtonSize 10 becomes 30. A blank name becomes "Custom Profile".
            val map = mapOf(
                "userId" to uid,
                "profileName" to profile.profileName.trim().ifBlank { "Custom Profile" }.take(60),
                "playstyle" to profile.playstyle,
                "sourceLabel" to profile.sourceLabel.trim().take(40),
                "intensityLabel" to profile.intensityLabel.trim().take(30),
                "deviceModel" to profile.deviceModel.take(120),
                "hardwareScore" to profile.hardwareScore.coerceIn(0, 100),
                "generalSensi" to profile.generalSensi.coerceIn(0, 200),
                "redDotSensi" to profile.redDotSensi.coerceIn(0, 200),
                "scope2xSensi" to profile.scope2xSensi.coerceIn(0, 200),
                "scope4xSensi" to profile.scope4xSensi.coerceIn(0, 200),
                "sniperSensi" to profile.sniperSensi.coerceIn(0, 200),
                "freeLookSensi" to profile.freeLookSensi.coerceIn(0, 200),
                "fireButtonSize" to profile.fireButtonSize.coerceIn(30, 80),
                "recommendedDpi" to profile.recommendedDpi.coerceIn(300, 1200),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // A new auto-id document under the user's own profiles subcollection, so every save
            // adds a profile and none is overwritten.
            val docRef = db.collection(USER_COLLECTION)
                .document(uid)
                .collection(PROFILE_COLLECTION)
                .document()
            try {
                docRef.set(map).await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.CREATE, docRef.path, auth)
                throw e
            }
            // The returned id is what deleteSavedProfile expects later.
            Result.success(docRef.id)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * DELETE SAVED SENSI CODE
     */
    suspend fun deleteSavedProfile(profileId: String): Result<Unit> {
        // Deletes one of the signed-in user's profiles. The path uses the current uid, so only
        // that user's subcollection is touched.
        return try {
            val uid = requireUserId()
            // Blank ids are rejected before any path is built.
            if (profileId.isBlank()) throw IllegalArgumentException("Profile ID cannot be blank")
            val docRef = db.collection(USER_COLLECTION)
                .document(uid)
                .collection(PROFILE_COLLECTION)
                .document(profileId)
            try {
                docRef.delete().await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.DELETE, docRef.path, auth)
                throw e
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * ADMIN ROLE CHECK
     */
    suspend fun checkIsAdmin(uid: String, email: String?): Boolean {
        // Both OWNER and ADMIN_VIEWER count as admin, and only the email decides the role.
        val role = getStaffRole(email)
        return role != StaffRole.NONE
    }

    /**
     * STAFF ROLE LOOKUP
     * The fixed owner address always resolves to OWNER.
     */
    suspend fun getStaffRole(email: String?): StaffRole {
        val cleanEmail = email?.trim()?.lowercase() ?: ""
        // The owner check runs before any read, so the owner role does not depend on the admins
        // collection.
        if (cleanEmail == "owner@mail.example") {
            return StaffRole.OWNER
        }
        if (cleanEmail.isBlank()) {
            return StaffRole.NONE
        }
        return try {
            // An admin is found by a document whose id is the lowercased email, the same key
            // approveAdminEmail writes.
            val doc = db.collection(ADMIN_COLLECTION).document(cleanEmail).get().await()
            if (doc.exists()) {
                // Anyone else registered in the admins collection is an admin viewer
                StaffRole.ADMIN_VIEWER
            } else {
                StaffRole.NONE
            }
        } catch (e: Exception) {
            // Any error while reading the admins collection resolves to NONE
            StaffRole.NONE
        }
    }

    // --- Admins Observation ---
    fun observeAdmins(expectedOwnerUid: String): Flow<List<AdminUser>> {
        // Streams the whole admins collection through AdminsFlow. Errors are reported only for the
        // expected owner's uid.
        val path = "admins"
        val query: Query = db.collection(path)
        return AdminsFlow(query.snapshots(MetadataChanges.EXCLUDE)).catch { e ->
            // Look through the cause chain for a Firestore error
            val firestoreError = generateSequence(e) { it.cause }
                .filterIsInstance<FirebaseFirestoreException>().firstOrNull()
            // Cancellation without a Firestore cause is rethrown unreported.
            if (firestoreError == null && e is CancellationException) {
                throw e
            }
            val ex = firestoreError ?: (e as? Exception)
            if (ex != null) {
                if (auth.currentUser?.uid == expectedOwnerUid) {
                    handleFirestoreError(ex, OperationType.LIST, path, auth)
                }
            }
            throw e
        }
    }

    // --- Admin Management ---
    suspend fun approveAdminEmail(email: String): Result<Unit> = runCatching {
        requireUserId()
        val normalized = email.trim().lowercase()
        val gmailRegex = Regex("^[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,}\$")
        if (!gmailRegex.matches(normalized)) {
            throw IllegalArgumentException("Enter a valid Gmail address.")
        }
        // The owner email is refused here because getStaffRole already grants it OWNER.
        if (normalized == "owner@mail.example") {
            throw IllegalArgumentException("owner@mail.example is already the Owner with full access.")
        }

        // set overwrites an existing entry for the same email, so adding someone twice keeps one
        // document with a fresh createdAt.
        val docRef = db.collection("admins").document(normalized)
        val data = mapOf(
            "email" to normalized,
            "addedBy" to "owner@mail.example",
            "role" to "viewer",
            "createdAt" to FieldValue.serverTimestamp()
        )

        try {
            docRef.set(data).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docRef.path, auth)
            throw e
        }
    }

    /**
     * Deletes an admin entry by normalized email. A blank value and the owner literal are refused
     * with the same message.
     */
    suspend fun removeAdminEmail(email: String): Result<Unit> = runCatching {
        requireUserId()
        val normalized = email.trim().lowercase()
        if (normalized.isBlank() || normalized == "owner@mail.example") {
            throw IllegalArgumentException("Cannot remove Owner access.")
        }

        val docRef = db.collection("admins").document(normalized)

        try {
            // Deleting an id that does not exist still succeeds in Firestore, so removing an
            // unknown email returns success.
            docRef.delete().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, docRef.path, auth)
            throw e
        }
    }

    /**
     * Seeds default documents into the app_config, pro_calibration_matrix and pro_presets collections
     * in Firestore: those that do not exist yet, written in a single batch.
     */
    suspend fun seedDefaultsIfAdmin(): Result<Unit> {
        // Each existence check is a separate read made before the commit, outside any transaction.
        return runCatching {
            requireUserId()

            val batch = db.batch()
            // Tracks whether anything was queued, so an empty batch is never committed.
            var changed = false

            // 1. Payment Settings
            val pRef = db.collection("app_config").document("payment")
            // A payment document that already exists is left untouched, so admin edits survive
            // later seeding.
            if (!pRef.get().await().exists()) {
                changed = true
                val payData = mapOf(
                    "upiId" to "examplemerchant@upi",
                    "merchantName" to "Example Merchant",
                    "monthlyPriceInr" to 99L,
                    "quarterlyPriceInr" to 249L,
                    "lifetimePriceInr" to 499L,
                    "supportNote" to "Scan the UPI QR or pay via GPay/PhonePe/Paytm, then submit your 12-digit UTR linked to your Gmail.",
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                batch.set(pRef, payData)
            }

            // 2. Calibration Matrix
            val defaults = listOf(
                mapOf(
                    "tierId" to HardwareTier.BUDGET.id, "baseGeneral" to 194L, "baseRedDot" to 186L, "baseScope2x" to 174L, "baseScope4x" to 156L, "baseSniper" to 108L, "baseFreeLook" to 160L, "baseFireButtonPct" to 54L, "recommendedDpiDelta" to 65L, "pointerSpeedLevel" to 6L, "touchHoldMs" to "Short (250ms)", "animationScale" to "0.5x / Off", "updatedAt" to FieldValue.serverTimestamp()
                ),
                mapOf(
                    "tierId" to HardwareTier.MIDRANGE.id, "baseGeneral" to 184L, "baseRedDot" to 174L, "baseScope2x" to 158L, "baseScope4x" to 138L, "baseSniper" to 96L, "baseFreeLook" to 148L, "baseFireButtonPct" to 48L, "recommendedDpiDelta" to 95L, "pointerSpeedLevel" to 5L, "touchHoldMs" to "Short (250ms)", "animationScale" to "0.5x", "updatedAt" to FieldValue.serverTimestamp()
                ),
                mapOf(
                    "tierId" to HardwareTier.FLAGSHIP.id, "baseGeneral" to 176L, "baseRedDot" to 166L, "baseScope2x" to 150L, "baseScope4x" to 128L, "baseSniper" to 88L, "baseFreeLook" to 138L, "baseFireButtonPct" to 44L, "recommendedDpiDelta" to 125L, "pointerSpeedLevel" to 5L, "touchHoldMs" to "Short (200ms)", "animationScale" to "0.5x", "updatedAt" to FieldValue.serverTimestamp()
                ),
                mapOf(
                    "tierId" to HardwareTier.ESPORTS.id, "baseGeneral" to 168L, "baseRedDot" to 158L, "baseScope2x" to 142L, "baseScope4x" to 120L, "baseSniper" to 82L, "baseFreeLook" to 130L, "baseFireButtonPct" to 41L, "recommendedDpiDelta" to 145L, "pointerSpeedLevel" to 4L, "touchHoldMs" to "Ultra Short", "animationScale" to "0.5x", "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            // The tier id inside each default map names its document, one per HardwareTier listed
            // above.
            defaults.forEach { d ->
                val tId = d["tierId"] as String
                val mRef = db.collection("pro_calibration_matrix").document(tId)
                if (!mRef.get().await().exists()) {
                    changed = true
                    batch.set(mRef, d)
                }
            }

            // 3. Pro Target Presets Config
            for (opt in ViveXPresetOption.entries) {
                // Presets come from the same defaultFor used by getViveXPresetsOnce, so seeded and
                // fallback values agree.
                val preset = ViveXPreset.defaultFor(opt)
                val presetRef = db.collection("pro_presets").document(opt.id)
                if (!presetRef.get().await().exists()) {
                    changed = true
                    batch.set(presetRef, mapOf(
                        "presetId" to opt.id,
                        "label" to opt.label,
                        "general" to preset.general,
                        "redDot" to preset.redDot,
                        "scope2x" to preset.scope2x,
                        "scope4x" to preset.scope4x,
                        "sniperScope" to preset.sniperScope,
                        "freeLook" to preset.freeLook,
                        "fireButtonPercent" to preset.fireButtonPercent,
                        "recommendedDpi" to preset.recommendedDpi,
                        "updatedAt" to FieldValue.serverTimestamp()
                    ))
                }
            }

            // 4. App Settings
            val sRef = db.collection("app_config").document("app_settings")
            // The default settings start at version code 1 with the announcement turned off.
            if (!sRef.get().await().exists()) {
                changed = true
                batch.set(sRef, mapOf(
                    "latestVersionCode" to 1L,
                    "latestVersionName" to "1.0",
                    "updateNotes" to "",
                    "updateUrl" to "",
                    "announcementActive" to false,
                    "announcementText" to "",
                    "telegramUrl" to "",
                    "youtubeUrl" to "",
                    "instagramUrl" to "",
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
            }

            // Any commit failure is reported against the calibration collection path, whichever
            // document caused it.
            if (changed) {
                try {
                    batch.commit().await()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    handleFirestoreError(e, OperationType.WRITE, "pro_calibration_matrix", auth)
                    throw e
                }
            }
        }
    }

    /**
     * Fetch the app settings document once.
     * Returns Result.success(null) if it doesn't exist.
     */
    suspend fun getAppSettingsOnce(): Result<AppSettingsConfig?> = runCatching {
        // Requires sign-in, unlike getPaymentConfigOnce. toObject is called without ESTIMATE, so a
        // pending server timestamp maps to null.
        requireUserId()
        val docRef = db.collection(APP_CONFIG).document(APP_SETTINGS_DOC)
        try {
            val snapshot = docRef.get().await()
            if (snapshot.exists()) {
                snapshot.toObject(AppSettingsConfig::class.java)
            } else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, docRef.path, auth)
            throw e
        }
    }

    /**
     * Update the app settings document.
     */
    suspend fun updateAppSettings(config: AppSettingsConfig): Result<Unit> = runCatching {
        // Replaces the settings document. For example, version code 0 becomes 1, and a blank
        // version name becomes "1.0".
        requireUserId()
        val docRef = db.collection(APP_CONFIG).document(APP_SETTINGS_DOC)
        
        val cleanSettings = mapOf<String, Any>(
            "latestVersionCode" to config.latestVersionCode.coerceIn(1L, 100000L),
            "latestVersionName" to config.latestVersionName.trim().ifBlank { "1.0" }.take(20),
            "updateNotes" to config.updateNotes.trim().take(300),
            "updateUrl" to config.updateUrl.trim().take(300),
            "announcementActive" to config.announcementActive,
            "announcementText" to config.announcementText.trim().take(240),
            "telegramUrl" to config.telegramUrl.trim().take(300),
            "youtubeUrl" to config.youtubeUrl.trim().take(300),
            "instagramUrl" to config.instagramUrl.trim().take(300),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        
        try {
            docRef.set(cleanSettings).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docRef.path, auth)
            throw e
        }
    }

    // Reads the pro calibration config of every hardware tier, falling back to an empty config per tier
    suspend fun getAllCalibrationTiersForOwnerOnce(): Result<Map<HardwareTier, ProCalibrationTier>> = runCatching {
        // Reads each HardwareTier in turn. A missing document becomes a ProCalibrationTier built
        // from the tier id, so the map always has one value per tier on success.
        requireUserId()
        val matrixMap = mutableMapOf<HardwareTier, ProCalibrationTier>()
        for (tier in HardwareTier.entries) {
            val ref = db.collection("pro_calibration_matrix").document(tier.id)
            try {
                val snap = ref.get().await()
                val item = snap.takeIf { it.exists() }?.toObject(ProCalibrationTier::class.java)
                    ?: ProCalibrationTier(tier.id, tier.id)
                matrixMap[tier] = item
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.GET, ref.path, auth)
                // A failed read for any one tier aborts the whole result after it is reported.
                throw e
            }
        }
        matrixMap
    }

    suspend fun saveProCalibrationTier(tier: ProCalibrationTier): Result<Unit> = runCatching {
        requireUserId()
        // The stored id comes from HardwareTier.fromId, so the document id and the tierId field
        // always match.
        val safeTierId = HardwareTier.fromId(tier.tierId)
        val ref = db.collection("pro_calibration_matrix").document(safeTierId.id)
        // Clamps each value. For example, baseGeneral 230 becomes 200, pointerSpeedLevel 0 becomes
        // 1, and recommendedDpiDelta 500 becomes 400.
        val data = mapOf(
            "tierId" to safeTierId.id,
            "baseGeneral" to tier.baseGeneral.coerceIn(0, 200),
            "baseRedDot" to tier.baseRedDot.coerceIn(0, 200),
            "baseScope2x" to tier.baseScope2x.coerceIn(0, 200),
            "baseScope4x" to tier.baseScope4x.coerceIn(0, 200),
            "baseSniper" to tier.baseSniper.coerceIn(0, 200),
            "baseFreeLook" to tier.baseFreeLook.coerceIn(0, 200),
            "baseFireButtonPct" to tier.baseFireButtonPct.coerceIn(30, 80),
            "recommendedDpiDelta" to tier.recommendedDpiDelta.coerceIn(0, 400),
            "pointerSpeedLevel" to tier.pointerSpeedLevel.coerceIn(1, 7),
            "touchHoldMs" to tier.touchHoldMs.trim().ifBlank { "Short (250ms)" }.take(40),
            "animationScale" to tier.animationScale.trim().ifBlank { "0.5x" }.take(20),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        try {
            ref.set(data).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, ref.path, auth)
            throw e
        }
    }

    /** Loads the most recent redeem codes, newest first; the count is clamped to 1..100. */
    suspend fun listRedeemCodesOnce(limitCount: Long): Result<List<RedeemCode>> = runCatching {
        // Redeem codes without createdAt are left out of this ordered query.
        requireUserId()
        val col = db.collection("redeem_codes")
        try {
            val snap = col.orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(limitCount.coerceIn(1, 100))
                .get()
                .await()
            snap.toObjects(RedeemCode::class.java)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.LIST, col.path, auth)
            throw e
        }
    }

    /**
     * Creates a new redeem code document. Doc id = uppercase code.
     * Only callable when signed in.
     */
    suspend fun createRedeemCode(
        rawCode: String,
        isLifetime: Boolean,
        durationDays: Int?,
        maxUses: Int,
        note: String
    ): Result<RedeemCode> = runCatching {
        // Makes a new code document whose id is the normalized code. It refuses an id that already
        // exists and returns the stored values.
        requireUserId()
        // The code is trimmed and uppercased, so " ab12 " becomes "AB12". It must then be 4 to 24
        // letters or digits, or require throws.
        val code = rawCode.trim().uppercase()
        require(code.matches(Regex("^[A-Z0-9]{4,24}$"))) {
            "Code must be 4–24 letters/digits (A–Z, 0–9)."
        }
        val doc = db.collection("redeem_codes").document(code)
        // error() throws IllegalStateException when the code already exists, so a code cannot be
        // overwritten through this method.
        if (doc.get().await().exists()) {
            error("Code $code already exists. Pick a new code.")
        }
        val planId = if (isLifetime) PlanTier.LIFETIME_PRO.id else PlanTier.MONTHLY_PRO.id
        // Lifetime codes carry no duration. Other codes default to 7 days, and a value such as 0
        // is raised to 1.
        val days: Long? = if (isLifetime) null else (durationDays ?: 7).coerceIn(1, 3650).toLong()
        // maxUses is clamped, so 0 allows one use and 50,000 allows 10,000.
        val max = maxUses.coerceIn(1, 10_000)
        val safeNote = note.trim().take(120)

        val payload = hashMapOf<String, Any?>(
            "code" to code,
            "planId" to planId,
            "maxUses" to max.toLong(),
            "usedCount" to 0L,
            "active" to true,
            "note" to safeNote,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // The durationDays key is always written; it holds null for lifetime codes.
        if (days != null) payload["durationDays"] = days else payload["durationDays"] = null

        val path = doc.path
        try {
            doc.set(payload).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path, auth)
            throw e
        }

        // The result is built locally from the same values and carries no server timestamps.
        RedeemCode(
            id = code,
            code = code,
            planId = planId,
            durationDays = days,
            maxUses = max.toLong(),
            usedCount = 0L,
            active = true,
            note = safeNote
        )
    }

    /**
     * Pauses or resumes a code. Input is normalized the same way as in createRedeemCode, so " ab12
     * " reaches "AB12". update fails if the code does not exist.
     */
    suspend fun setRedeemCodeActive(code: String, active: Boolean): Result<Unit> = runCatching {
        requireUserId()
        val docId = code.trim().uppercase()
        val reference = db.collection("redeem_codes").document(docId)
        try {
            reference.update(
                mapOf(
                    "active" to active,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, reference.path, auth)
            throw e
        }
        Unit
    }

    /**
     * Removes the code document. Claims stored under its claims subcollection are not deleted by
     * this call.
     */
    suspend fun deleteRedeemCode(code: String): Result<Unit> = runCatching {
        requireUserId()
        val docId = code.trim().uppercase()
        val reference = db.collection("redeem_codes").document(docId)
        try {
            reference.delete().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, reference.path, auth)
            throw e
        }
        Unit
    }

    /**
     * Redeems a code for the signed-in user. Early checks give clear messages, then a transaction
     * repeats them while it adds a claim, bumps usedCount and activates the plan.
     */
    suspend fun redeemPromoCode(rawCode: String, currentMembership: UserMembership?): Result<RedeemCode> {
        return runCatching {
            val userId = requireUserId()
            val email = requireVerifiedEmail()

            // Uppercasing uses Locale.ROOT, so the document id does not depend on the device
            // language.
            val code = rawCode.trim().uppercase(Locale.ROOT)
            require(code.matches(Regex("^[A-Z0-9]{4,24}$"))) {
                "Invalid code format. Use 4–24 letters or numbers."
            }

            val codeRef = db.collection(REDEEM_CODES_COLLECTION).document(code)
            // One claim document per user id under the code enforces one redemption per user.
            val claimRef = codeRef.collection(REDEEM_CLAIMS_COLLECTION).document(userId)
            val globalRef = db.collection(USERS_COLLECTION).document(userId)

            val codeSnap = try {
                codeRef.get().await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.GET, codeRef.path, auth)
                throw e
            }
            // require throws IllegalArgumentException for an unknown code.
            require(codeSnap.exists()) { "Code '$code' does not exist." }

            val redeemCode = codeSnap.toObject(RedeemCode::class.java)
                ?: error("Invalid code record.")

            // These checks read a snapshot that may be stale. They only give early messages; the
            // transaction checks again.
            check(redeemCode.active) { "This promo code is currently paused by Owner." }
            check(redeemCode.usedCount < redeemCode.maxUses) {
                "Code '$code' has reached its max limit (${redeemCode.maxUses} uses)."
            }

            // This claim read happens outside the transaction, which repeats it below.
            val alreadyClaimed = claimRef.get().await().exists()

            check(!alreadyClaimed) { "You have already redeemed code '$code'." }

            // Uses the caller's membership when given, else reads the user document. A missing
            // user document fails with "User profile not initialized yet.".
            val membership = currentMembership
                ?: globalRef.get().await().toObject(UserMembership::class.java)
                ?: error("User profile not initialized yet.")

            // Any active user on the lifetime plan is stopped before any write.
            if (
                membership.membershipStatus == "active" &&
                membership.activePlanId == PlanTier.LIFETIME_PRO.id
            ) {
                error("You already have Lifetime Pro access!")
            }

            val now = System.currentTimeMillis()
            val oneDayMillis = 24L * 60 * 60 * 1000

            // Expiry is computed once, before the transaction, from the code read above. For
            // example, a 7-day code and an active user whose expiry is 3 days away give an expiry
            // 10 days from now.
            val newExpiry: Timestamp? = if (redeemCode.planId == PlanTier.LIFETIME_PRO.id) {
                null
            } else {
                // A stored durationDays of null means 7 days, and values are clamped to 1..3650.
                val days = (redeemCode.durationDays ?: 7L).coerceIn(1L, 3650L)
                val currentExpiryMillis = membership.expiresAt?.toDate()?.time

                // Extend from the current expiry while the membership is still running
                val startFrom = if (
                    membership.membershipStatus == "active" &&
                    currentExpiryMillis != null &&
                    currentExpiryMillis > now
                ) {
                    currentExpiryMillis
                } else {
                    now
                }

                Timestamp(Date(startFrom + days * oneDayMillis))
            }

            try {
                // All reads happen before any write, as Firestore transactions require. The
                // transaction fails if the code, claim or user document changed underneath it.
                db.runTransaction { tx ->
                    val latestCode = tx.get(codeRef).toObject(RedeemCode::class.java)
                        ?: error("Invalid code record.")

                    check(latestCode.active) { "This promo code is currently paused by Owner." }
                    // Checked against the latest count, so two users racing for the last use
                    // cannot both pass.
                    check(latestCode.usedCount < latestCode.maxUses) {
                        "Code '$code' has reached its max limit (${latestCode.maxUses} uses)."
                    }
                    // A second claim by the same user fails here even if the early check passed.
                    check(!tx.get(claimRef).exists()) { "You have already redeemed code '$code'." }

                    tx.set(
                        claimRef,
                        mapOf(
                            "userId" to userId,
                            "userEmail" to email,
                            "code" to code,
                            "claimedAt" to FieldValue.serverTimestamp()
                        )
                    )

                    // Incremented on the server, so concurrent redemptions add up correctly.
                    tx.update(
                        codeRef,
                        mapOf(
                            "usedCount" to FieldValue.increment(1L),
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    )

                    // Activates the plan from the earlier snapshot's planId. approvedBy records
                    // the code rather than an admin email.
                    tx.update(
                        globalRef,
                        mutableMapOf(
                            "membershipStatus" to "active",
                            "activePlanId" to redeemCode.planId,
                            "expiresAt" to newExpiry,
                            "adminNote" to "Redeemed code $code",
                            "approvedBy" to "redeem:$code",
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    )

                    // The value the transaction returns is discarded after await.
                    latestCode
                }.await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: IllegalStateException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.WRITE, globalRef.path, auth)
                throw e
            }

            // Returns the code as read before the transaction, so its usedCount does not include
            // this redemption.
            redeemCode
        }
    }
}
