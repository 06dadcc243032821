package com.example.data.repository

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
) {
    /**
     * Opens the Firestore database whose id is stored in string resources, not the default
     * database.
     */
    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(
            context.applicationContext.getString(com.example.R.string.firestore_database_id)
        )
    )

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
        const val OWNER_ADMIN_EMAIL = "owner@mail.example"
        const val SUBCOLLECTION_CLAIMS = "claims"
        const val SUBCOLLECTION_PROFILES = "profiles"
    }

    private fun requireUserId(): String =
        auth.currentUser?.uid ?: throw IllegalStateException(
            "User must be signed in with Google before accessing Firestore.",
        )

    private fun requireVerifiedEmail(): String {
        val user = auth.currentUser ?: throw IllegalStateException("User must be signed in with Google.")
        return user.email?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Verified Gmail address is required.")
    }

    /**
     * Returns a failure when nobody is signed in, the email is blank, or a Firestore call throws.
     * Creates the user document only if it is absent; otherwise it rewrites the name and device
     * only when either has changed.
     */
    suspend fun ensureUserInitialized(displayName: String, deviceModel: String): Result<Unit> = runCatching {
        val uid = requireUserId()
        val email = requireVerifiedEmail()
        
        val userRef = db.collection(COLLECTION_USERS).document(uid)
        val docSnap = try {
            userRef.get().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, userRef.path, auth)
            throw e
        }

        if (!docSnap.exists()) {
            // Name and device are cut to 100 and 120 characters. Plan, note and approver start as
            // empty strings, not null.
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
            val currentName = docSnap.getString("displayName") ?: ""
            // The current value, or "none" if the field is missing, is written back unchanged. A
            // document without the field therefore gains "none" on its first update.
            val membershipStatus = docSnap.getString("membershipStatus") ?: "none"
            if (currentDevice != deviceModel || currentName != displayName) {
                val updates = mapOf(
                    "displayName" to displayName.take(100),
                    "deviceModel" to deviceModel.take(120),
                    "membershipStatus" to membershipStatus,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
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
}
