/*
 * Maps each Firestore query snapshot from the source into a PaymentRequest list, keeping the
 * snapshot's document order with no sorting.
 */
package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllPaymentRequestsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<PaymentRequest>> {
    override suspend fun collect(collector: FlowCollector<List<PaymentRequest>>) {
        // ESTIMATE gives server timestamps that are not yet committed a local estimate instead of
        // null.
        source.collect { snap ->
            val list = snap.toObjects(PaymentRequest::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            collector.emit(list)
        }
    }
}
