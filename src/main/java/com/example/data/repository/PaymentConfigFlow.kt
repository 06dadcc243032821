/*
 * Turns a flow of document snapshots into a flow of nullable PaymentConfig values by collecting
 * upstream through a PaymentConfigCollector.
 */
package com.example.data.repository

import com.example.data.model.PaymentConfig
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PaymentConfigFlow(
    private val upstream: Flow<DocumentSnapshot>,
) : Flow<PaymentConfig?> {
    override suspend fun collect(collector: FlowCollector<PaymentConfig?>) {
        // Each collect call builds a new PaymentConfigCollector around the given collector.
        upstream.collect(PaymentConfigCollector(collector))
    }
}
