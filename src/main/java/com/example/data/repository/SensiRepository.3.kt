package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.example.data.model.UserMembership
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {

    companion object

    // Live Admin Payment Queue Query
    fun observePendingPaymentRequests(expectedAdminUid: String, limitCount: Long = 100): Flow<List<com.example.data.model.PaymentRequest>> {
        val path = "payment_requests"
        // EXCLUDE skips emissions for metadata-only changes, such as a local write being
        // confirmed.
        return db.collection(path)
            .whereEqualTo("status", "pending")
            .limit(limitCount)
            .snapshots(MetadataChanges.EXCLUDE)
            .map { snapshot -> snapshot.toObjects(com.example.data.model.PaymentRequest::class.java) }
            .catch { e ->
                val firestoreErr = generateSequence<Throwable>(e) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()

                // Coroutine cancellation is rethrown unchanged so collectors stop normally. A
                // cancellation that wraps a Firestore error is still reported below.
                if (firestoreErr == null && e is CancellationException) {
                    throw e
                }

                // Throwables that are not Exceptions are never reported, only rethrown.
                val errorToReport = firestoreErr ?: if (e is Exception) e else null
                // Errors are reported only while the signed-in user is the expected admin. A
                // signed-out user has a null uid and never matches.
                if (errorToReport != null && auth.currentUser?.uid == expectedAdminUid) {
                    handleFirestoreError(errorToReport, OperationType.LIST, path, auth)
                }
                // This always rethrows, so collectors still see the failure after it is reported.
                throw e
            }
    }

    // One-shot fetch of pending payment requests (limit kept within 1..50), newest first
    suspend fun getPendingPaymentRequestsOnce(limitCount: Long = 30): Result<List<com.example.data.model.PaymentRequest>> = runCatching {
        val snapshot = db.collection("payment_requests")
            .whereEqualTo("status", "pending")
            .limit(limitCount.coerceIn(1, 50))
            .get()
            .await()
        // ESTIMATE gives pending server timestamps a local estimate instead of null, so the sort
        // has values to compare.
        val objects = snapshot.toObjects(
            com.example.data.model.PaymentRequest::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // Sorting runs after the limit, so only the fetched page is ordered.
        objects.sortedByDescending { it.createdAt }
    }

    // Live list of all payment requests, newest first
    fun observeAllPaymentRequests(expectedAdminUid: String, limitCount: Long = 50): Flow<List<com.example.data.model.PaymentRequest>> {
        val path = "payment_requests"
        return db.collection(path)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(limitCount)
            .snapshots(MetadataChanges.EXCLUDE)
            .map { snapshot -> snapshot.toObjects(com.example.data.model.PaymentRequest::class.java) }
            .catch { e ->
                val firestoreErr = generateSequence<Throwable>(e) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()

                // The cancellation, reporting and rethrow rules match the pending-queue listener.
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
        val path = "users"
        // Firestore leaves documents without updatedAt out of this ordered query.
        return db.collection(path)
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .limit(limitCount)
            .snapshots(MetadataChanges.EXCLUDE)
            .map { snapshot -> snapshot.toObjects(UserMembership::class.java) }
            .catch { e ->
                val firestoreErr = generateSequence<Throwable>(e) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()

                // The cancellation, reporting and rethrow rules match the pending-queue listener.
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

}
