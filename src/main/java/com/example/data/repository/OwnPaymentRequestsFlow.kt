/*
 * Turns a flow of Firestore query snapshots into a flow of payment request lists by collecting
 * upstream through an OwnPaymentRequestsCollector.
 */
package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OwnPaymentRequestsFlow(
    private val upstream: Flow<QuerySnapshot>,
) : Flow<List<PaymentRequest>> {
    override suspend fun collect(collector: FlowCollector<List<PaymentRequest>>) {
        // Each collect call wraps the caller's collector in a new OwnPaymentRequestsCollector and
        // collects upstream anew.
        upstream.collect(OwnPaymentRequestsCollector(collector))
    }
}
