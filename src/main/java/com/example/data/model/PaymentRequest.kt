/*
 * Records one user's UPI payment claim in Firestore, with the plan, amount, UTR, device details
 * and a review status that a reviewer later updates with a note and reviewer.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults describe a pending monthly claim at 99; createdAt is stamped by the server on write,
 * but reviewedAt has no such annotation and must be set explicitly.
 */
@IgnoreExtraProperties
data class PaymentRequest(
    @DocumentId val id: String = "",
    val userId: String = "",
    val userEmail: String = "",
    val planId: String = PlanTier.MONTHLY_PRO.id,
    val planLabel: String = PlanTier.MONTHLY_PRO.label,
    val amountInr: Long = 99L,
    val utrNumber: String = "",
    val upiApp: String = "GPay",
    val deviceModel: String = "",
    val ramGb: String = "",
    val status: String = "pending",
    val adminNote: String = "",
    val reviewedBy: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    val reviewedAt: Timestamp? = null
)
