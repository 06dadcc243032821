package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.example.data.model.PlanTier
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    companion object {
        private const val USERS_COLLECTION = "users"
        private const val PAYMENT_REQUESTS_COLLECTION = "payment_requests"
    }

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
            // After trimming, the UTR must be 8 to 24 ASCII letters or digits; anything else fails
            // the Result before any write.
            if (!Regex("^[a-zA-Z0-9]{8,24}$").matches(utr)) {
                throw IllegalArgumentException("Enter a valid 8–24 character UPI UTR / reference number.")
            }

            val requestRef = db.collection(PAYMENT_REQUESTS_COLLECTION).document()
            val userRef = db.collection(USERS_COLLECTION).document(userId)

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

            // The request and the user update go in one batch, so both are written or neither is.
            val batch = db.batch()
            batch.set(requestRef, requestData)
            // Only users with no membership or a rejected one are moved to pending; active or
            // already-pending users keep their status.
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

            try {
                batch.commit().await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error is reported and then rethrown, so the returned Result is a failure.
                handleFirestoreError(e, OperationType.WRITE, requestRef.path, auth)
                throw e
            }

            // This ID was generated locally by document(), so it is known before the commit.
            requestRef.id
        }
    }

    suspend fun approvePaymentRequest(
        request: PaymentRequest,
        note: String = "Payment verified by admin"
    ): Result<Unit> {
        return runCatching {
            requireUserId()
            val adminEmail = requireVerifiedEmail()
            require(request.id.isNotBlank()) { "Payment request ID cannot be blank" }

            val tier = PlanTier.fromId(request.planId)
            // A tier with null durationDays gives a null expiresAt. Otherwise, 30 days adds 30 ×
            // 86,400,000 = 2,592,000,000 ms, computed as Long.
            val expiresAt = tier.durationDays?.let { days ->
                Timestamp(Date(System.currentTimeMillis() + days * 24L * 60L * 60L * 1000L))
            }
            // A blank note becomes the default text, and any note is cut to 300 characters.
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
            // Typed Any? so a null expiresAt can be stored.
            val userUpdate = mutableMapOf<String, Any?>(
                "membershipStatus" to "active",
                "activePlanId" to tier.id,
                "expiresAt" to expiresAt,
                "adminNote" to safeNote,
                "approvedBy" to adminEmail,
                "updatedAt" to FieldValue.serverTimestamp()
            )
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

}
