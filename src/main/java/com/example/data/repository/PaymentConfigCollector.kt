/*
 * Converts each Firestore document snapshot into a PaymentConfig and passes it downstream, or
 * emits null when the document does not exist.
 */
package com.example.data.repository

import com.example.data.model.PaymentConfig
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class PaymentConfigCollector(
    private val downstream: FlowCollector<PaymentConfig?>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        downstream.emit(
            if (value.exists()) {
                // ESTIMATE fills pending server timestamps with a local estimate instead of null.
                value.toObject(PaymentConfig::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            } else {
                null
            }
        )
    }
}
