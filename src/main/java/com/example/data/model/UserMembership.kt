/*
 * Holds one user's membership as read from a Firestore document. Every field has a default, so the
 * mapper can build it with no arguments, and stored fields it doesn't know are ignored. The server
 * fills the null timestamps on write. Both methods judge membershipStatus, activePlanId and
 * expiresAt against a clock the caller can pass in.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class UserMembership(
    @DocumentId val id: String = "",
    val userId: String = "",
    val email: String = "",
    val emailVerified: Boolean = false,
    val displayName: String = "",
    val deviceModel: String = "",
    val membershipStatus: String = "none",
    val activePlanId: String = "",
    val expiresAt: Timestamp? = null,
    val adminNote: String = "",
    val approvedBy: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    fun isCurrentlyActive(nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (membershipStatus != "active") return false
        // A lifetime plan skips the expiry check; for any other plan a missing expiresAt counts as
        // inactive.
        if (activePlanId == PlanTier.LIFETIME_PRO.id) return true
        val expiry = expiresAt?.toDate()?.time ?: return false
        return expiry > nowMillis
    }

    fun remainingDays(nowMillis: Long = System.currentTimeMillis()): Int? {
        if (membershipStatus != "active") return null
        if (activePlanId == PlanTier.LIFETIME_PRO.id) return null
        val expiry = expiresAt?.toDate()?.time ?: return null
        val diff = expiry - nowMillis
        if (diff <= 0) return 0
        // Round partial days up
        val days = (diff + 24L * 60L * 60L * 1000L - 1L) / (24L * 60L * 60L * 1000L)
        return days.toInt()
    }
}
