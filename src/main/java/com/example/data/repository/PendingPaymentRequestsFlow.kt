/*
 * Turns a flow of Firestore query snapshots into a flow of sorted payment request lists by
 * collecting upstream through a PendingPaymentRequestsCollector.
 */
package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingPaymentRequestsFlow(
    private val upstream: Flow<QuerySnapshot>,
) : Flow<List<PaymentRequest>> {
    override suspend fun collect(collector: FlowCollector<List<PaymentRequest>>) {
        // Each collect call wraps the caller's collector in a new collector instance.
        upstream.collect(PendingPaymentRequestsCollector(collector))
    }
}
