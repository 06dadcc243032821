package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.google.firebase.Timestamp
import kotlin.comparisons.compareValues

/**
 * Passing b before a reverses the order, so the latest createdAt sorts first.
 */
class PendingPaymentRequestsNewestFirst : Comparator<PaymentRequest> {
    // Requests without a creation time are ordered as if created at the epoch.
    override fun compare(a: PaymentRequest, b: PaymentRequest): Int =
        compareValues(b.createdAt ?: Timestamp(0L, 0), a.createdAt ?: Timestamp(0L, 0))
}
