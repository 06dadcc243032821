/*
 * Maps a redeem code document to the plan it grants, an optional duration, a use limit with a
 * running count, an active flag and a note, with both timestamps set by the server.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * The defaults describe an active single-use MONTHLY_PRO code of 7 days, even though that plan's
 * own durationDays is 30.
 */
@IgnoreExtraProperties
data class RedeemCode(
    @DocumentId
    val id: String = "",
    val code: String = "",
    val planId: String = PlanTier.MONTHLY_PRO.id,
    val durationDays: Long? = 7,
    val maxUses: Long = 1,
    val usedCount: Long = 0,
    val active: Boolean = true,
    val note: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
