package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.google.firebase.Timestamp

/**
 * Orders pending payment requests newest-first; a missing creation time counts as the epoch.
 */
object PendingRequestsNewestFirst : Comparator<PaymentRequest> {
    /**
     * Swapped arguments reverse the order; equal or both-null times compare as zero.
     */
    override fun compare(a: PaymentRequest, b: PaymentRequest): Int =
        compareValues(b.createdAt ?: Timestamp(0, 0), a.createdAt ?: Timestamp(0, 0))
}
