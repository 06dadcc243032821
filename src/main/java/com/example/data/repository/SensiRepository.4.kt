package com.example.data.repository

import com.example.data.model.PaymentConfig
import com.example.data.model.UserMembership
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.MetadataChanges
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

    suspend fun findUserByEmail(email: String): Result<UserMembership?> = runCatching {
        requireUserId()
        // The equality query only finds users whose stored email is already trimmed and lowercase.
        val targetEmail = email.trim().lowercase()

        if (!targetEmail.contains("@")) {
            throw IllegalArgumentException("Enter a valid Gmail address.")
        }

        val result = db.collection("users")
            .whereEqualTo("email", targetEmail)
            .limit(1)
            .get()
            .await()

        // No match yields a successful null, not a failure.
        result.documents.firstOrNull()
            ?.toObject(UserMembership::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
    }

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

    fun observePaymentConfig(): Flow<PaymentConfig?> {
        val docRef = db.collection("app_config").document("payment")
        // EXCLUDE suppresses re-emission on metadata-only changes such as pending-write flags.
        return docRef.snapshots(MetadataChanges.EXCLUDE).map { snapshot ->
            if (snapshot.exists()) {
                // Unlike getPaymentConfigOnce, pending server timestamps map to null here.
                snapshot.toObject(PaymentConfig::class.java)
            } else {
                null
            }
        }.catch { error ->
            // Look through the cause chain for the underlying Firestore failure
            val firestoreError = generateSequence(error) { it.cause }
                .filterIsInstance<FirebaseFirestoreException>()
                .firstOrNull()

            // Cancellation is rethrown unlogged only when no Firestore error sits in its cause
            // chain; a wrapped Firestore failure is still logged.
            if (firestoreError == null && error is CancellationException) {
                throw error
            } else {
                val loggerError = when {
                    firestoreError != null -> firestoreError
                    error is Exception -> error
                    else -> null
                }
                if (loggerError != null) {
                    // Failures are logged only while a user is signed in; either way the error is
                    // rethrown and the flow ends.
                    if (auth.currentUser != null) {
                        handleFirestoreError(loggerError, OperationType.GET, docRef.path, auth)
                    }
                }
                throw error
            }
        }
    }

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

}
