/*
 * Converts each QuerySnapshot into a PaymentRequest list with the newest createdAt first, then
 * forwards it to the downstream collector.
 */
package com.example.data.repository

import com.example.data.model.PaymentRequest
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class OwnPaymentRequestsCollector(
    private val downstream: FlowCollector<List<PaymentRequest>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // A null createdAt counts as the epoch, so undated requests go last: createdAt values of
        // 10s, null and 5s come out as 10s, 5s, null.
        val list = value.toObjects(PaymentRequest::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            .sortedByDescending { it.createdAt ?: Timestamp(0, 0) }
        downstream.emit(list)
    }
}
