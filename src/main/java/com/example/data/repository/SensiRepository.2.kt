package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.example.data.model.UserMembership
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Reads and writes the signed-in user's Firestore document and payment requests, reporting
 * Firestore failures through handleFirestoreError.
 */
class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    companion object

    suspend fun createInitialUserDocument(displayName: String, deviceModel: String): Result<Unit> {
        return runCatching {
            val uid = requireUserId()
            val email = requireVerifiedEmail()
            val userDocRef = db.collection("users").document(uid)
            
            // emailVerified is written as true only after requireVerifiedEmail has returned.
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
                // set replaces any existing document at this path with these initial fields.
                userDocRef.set(initialData).await()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                handleFirestoreError(error, OperationType.CREATE, userDocRef.path, auth)
                // Rethrown after reporting so runCatching still returns a failed Result.
                throw error
            }
        }
    }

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
                // Unlike set, update fails if the user document does not exist yet.
                userDocRef.update(updates).await()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                handleFirestoreError(error, OperationType.UPDATE, userDocRef.path, auth)
                throw error
            }
        }
    }

    fun observeUserMembership(uid: String): Flow<UserMembership?> {
        val userDocRef = db.collection("users").document(uid)
        // EXCLUDE emits only on data changes, not on metadata-only changes such as pending writes
        // being confirmed.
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
                val exceptionToLog: Exception? = firestoreError ?: (error as? Exception)
                if (exceptionToLog != null) {
                    if (auth.currentUser?.uid == uid) {
                        handleFirestoreError(exceptionToLog, OperationType.GET, userDocRef.path, auth)
                    }
                }
                // Rethrown so collectors still see the original error after reporting.
                throw error
            }
    }

    fun observeOwnPaymentRequests(uid: String, limitCount: Long = 10): Flow<List<PaymentRequest>> {
        val collectionPath = "payment_requests"
        val requestsQuery = db.collection(collectionPath)
            .whereEqualTo("userId", uid)
            .limit(limitCount)
            
        return requestsQuery.snapshots(MetadataChanges.EXCLUDE)
            .map { snapshot -> snapshot.toObjects(PaymentRequest::class.java) }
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

}
