/*
 * Holds Firestore-stored payment settings, meaning the UPI target, merchant name, per-plan INR
 * prices and a support note, and resolves the price for a chosen plan.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every property has a default so Firestore can build the object without arguments, and unknown
 * document fields are skipped; id is filled from the document id, while updatedAt stays null until
 * the server sets it on write.
 */
@IgnoreExtraProperties
data class PaymentConfig(
    @DocumentId val id: String = "",
    val upiId: String = "",
    val merchantName: String = "ViveX Sensi",
    val monthlyPriceInr: Long = 99L,
    val quarterlyPriceInr: Long = 249L,
    val lifetimePriceInr: Long = 499L,
    val supportNote: String = "Pay via UPI QR or App, then enter your 12-digit UTR to unlock Pro on your Gmail.",
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    /**
     * The exhaustive when over PlanTier fails to compile if a tier is added without a price, e.g.
     * QUARTERLY_PRO returns 249 by default.
     */
    fun priceFor(plan: PlanTier): Long = when (plan) {
        PlanTier.MONTHLY_PRO -> monthlyPriceInr
        PlanTier.QUARTERLY_PRO -> quarterlyPriceInr
        PlanTier.LIFETIME_PRO -> lifetimePriceInr
    }
}
