package com.example.data.repository

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    companion object

    suspend fun setRedeemCodeActive(code: String, active: Boolean): Result<Unit> = runCatching {
        requireUserId()
        // Codes are normalized so " abc1 " and "ABC1" address the same document.
        val docId = code.trim().uppercase()
        val reference = db.collection("redeem_codes").document(docId)
        try {
            // update() fails on a missing document rather than creating one.
            reference.update(
                mapOf(
                    "active" to active,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler so a cancelled coroutine is not
            // reported as a Firestore failure.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, reference.path, auth)
            // Rethrown so runCatching returns a failure after reporting.
            throw e
        }
        Unit
    }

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
}
