package com.example.data.repository

import com.example.data.model.PlanTier
import com.example.data.model.UserMembership
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// Admin membership grant and payment configuration write.
//
// Members used here but declared in other parts of this class:
//   private fun requireUserId(): String
//   private fun requireVerifiedEmail(): String
class SensiRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
) {

    companion object

    suspend fun grantUserMembership(
        targetUser: UserMembership,
        planId: String,
        durationDays: Int?,
        note: String
    ): Result<Unit> = runCatching {
        requireUserId() // Require a signed-in user
        val adminEmail = requireVerifiedEmail()

        // Falls back to id when userId is blank.
        val userId = targetUser.userId.ifBlank { targetUser.id }
        if (userId.isBlank()) throw IllegalArgumentException("Target user ID cannot be blank")

        if (planId != PlanTier.MONTHLY_PRO.id && planId != PlanTier.LIFETIME_PRO.id) {
            throw IllegalArgumentException("Unsupported plan ID for manual grant: $planId")
        }

        val now = System.currentTimeMillis()
        val isLifetime = planId == PlanTier.LIFETIME_PRO.id
        // Lifetime plans, or a missing duration, write a null expiresAt rather than leaving the
        // old value.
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
            // Days are widened to Long before multiplying, because 3650 days in milliseconds
            // overflows Int. For example, 30 days adds 2,592,000,000 ms.
            Timestamp(Date(baseTime + boundedDuration.toLong() * 24L * 60L * 60L * 1000L))
        }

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

        try {
            // update() fails if the user document does not exist, so a grant never creates a user.
            userRef.update(updateMap).await()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, userRef.path, auth)
            // Rethrown so runCatching returns a failure after the error is reported.
            throw e
        }
    }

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
            // set() without merge replaces the whole document, so any fields not in this map are
            // dropped.
            ref.set(data).await()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, ref.path, auth)
            throw e
        }
    }

}
