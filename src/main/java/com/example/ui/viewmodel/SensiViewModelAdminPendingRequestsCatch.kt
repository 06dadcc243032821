/*
 * Handles a failed flow of pending payment requests. It passes the error and a fallback message to
 * the model's Firestore error unwrapper, then emits an empty list so collectors still get a value.
 */
package com.example.ui.viewmodel

import com.example.data.model.PaymentRequest
import kotlinx.coroutines.flow.FlowCollector

internal class SensiViewModelAdminPendingRequestsCatch(private val model: SensiViewModel) {
    suspend fun handle(collector: FlowCollector<List<PaymentRequest>>, error: Throwable) {
        model.unwrapFirestoreErrorMessage(error, "Failed to load pending requests")
        collector.emit(emptyList())
    }
}
