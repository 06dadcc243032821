package com.example.data.repository

import com.example.data.model.PlanTier
import com.example.data.model.RedeemCode
import com.example.data.model.UserMembership
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class SensiRepository(private val db: FirebaseFirestore, private val auth: FirebaseAuth) {
    companion object {
        private const val USERS_COLLECTION = "users"
        private const val REDEEM_CODES_COLLECTION = "redeem_codes"
        private const val REDEEM_CLAIMS_COLLECTION = "claims"
    }

    suspend fun redeemPromoCode(rawCode: String, currentMembership: UserMembership?): Result<RedeemCode> {
        return runCatching {
            val userId = requireUserId()
            val email = requireVerifiedEmail()

            val code = rawCode.trim().uppercase(Locale.ROOT)
            require(code.matches(Regex("^[A-Z0-9]{4,24}$"))) {
                "Invalid code format. Use 4–24 letters or numbers."
            }

            val codeRef = db.collection(REDEEM_CODES_COLLECTION).document(code)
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
            require(codeSnap.exists()) { "Code '$code' does not exist." }

            val redeemCode = codeSnap.toObject(RedeemCode::class.java)
                ?: error("Invalid code record.")

            check(redeemCode.active) { "This promo code is currently paused by Owner." }
            check(redeemCode.usedCount < redeemCode.maxUses) {
                "Code '$code' has reached its max limit (${redeemCode.maxUses} uses)."
            }

            val alreadyClaimed = claimRef.get().await().exists()

            check(!alreadyClaimed) { "You have already redeemed code '$code'." }

            val membership = currentMembership
                ?: globalRef.get().await().toObject(UserMembership::class.java)
                ?: error("User profile not initialized yet.")

            if (
                membership.membershipStatus == "active" &&
                membership.activePlanId == PlanTier.LIFETIME_PRO.id
            ) {
                error("You already have Lifetime Pro access!")
            }

            val now = System.currentTimeMillis()
            val oneDayMillis = 24L * 60 * 60 * 1000

            val newExpiry: Timestamp? = if (redeemCode.planId == PlanTier.LIFETIME_PRO.id) {
                null
            } else {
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
                db.runTransaction { tx ->
                    val latestCode = tx.get(codeRef).toObject(RedeemCode::class.java)
                        ?: error("Invalid code record.")

                    check(latestCode.active) { "This promo code is currently paused by Owner." }
                    check(latestCode.usedCount < latestCode.maxUses) {
                        "Code '$code' has reached its max limit (${latestCode.maxUses} uses)."
                    }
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

                    tx.update(
                        codeRef,
                        mapOf(
                            "usedCount" to FieldValue.increment(1L),
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    )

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

            redeemCode
        }
    }
}
