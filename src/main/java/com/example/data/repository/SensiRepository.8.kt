package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// This file holds one part of SensiRepository: the payment-request rejection and the
// membership revocation, which write status changes to Firestore. It uses these members,
// declared in other parts of the class:
//   private fun requireUserId(): String
//   private fun requireVerifiedEmail(): String
//   suspend fun grantUserMembership_yxL6bBk(targetUser: UserMembership, planId: String, durationDays: Int?, note: String = "Granted by admin"): Result<Unit>
class SensiRepository {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    companion object

    suspend fun rejectPaymentRequest(request: PaymentRequest, reason: String) = runCatching {
        requireUserId()
        val reviewer = requireVerifiedEmail()
        // A blank ID cannot name a document.
        require(request.id.isNotBlank()) { "Payment request ID cannot be blank" }
        // A blank reason falls back to the default note; any note is capped at 300 characters.
        val note = reason.trim().ifBlank { "Payment verification failed" }.take(300)
        val requestReference = db.collection("payment_requests").document(request.id)
        val userReference = db.collection("users").document(request.userId)
        // Both writes go in one batch, so the request and the user's membership change together or
        // not at all; update() fails if either document is missing.
        val batch = db.batch().apply {
            update(requestReference, mapOf(
                "status" to "rejected",
                "adminNote" to note,
                "reviewedBy" to reviewer,
                "reviewedAt" to FieldValue.serverTimestamp()
            ))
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
            // Cancellation is rethrown before the generic handler, so it is never reported as a
            // write failure; runCatching still returns it as a failure.
            throw e
        } catch (e: Exception) {
            // Report the failed write against the payment request before failing the result
            handleFirestoreError(e, OperationType.UPDATE, requestReference.path, auth)
            // Rethrown so runCatching returns a failed Result rather than success.
            throw e
        }
        Unit
    }

    suspend fun revokeUserMembership(targetUserId: String, reason: String = "Access revoked by admin") = runCatching {
        requireUserId()
        val reviewer = requireVerifiedEmail()
        val userReference = db.collection("users").document(targetUserId)
        try {
            // update() fails when the user document does not exist; it never creates one.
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
}
