/*
 * Maps each query snapshot to PaymentRequest objects and emits them downstream as one list, sorted
 * newest first by creation time.
 */
package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class PendingPaymentRequestsCollector(
    private val downstream: FlowCollector<List<PaymentRequest>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE fills pending server timestamps with a local estimate, so fresh writes still
        // carry a time.
        val all = value.toObjects(PaymentRequest::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // Requests without createdAt are compared as the epoch, so they come after later-dated
        // requests.
        downstream.emit(all.sortedWith(PendingPaymentRequestsNewestFirst()))
    }
}
