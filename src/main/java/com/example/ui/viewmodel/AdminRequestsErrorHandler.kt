/*
 * Handles a failed payment request flow by reporting the error, then emitting an empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.PaymentRequest
import kotlinx.coroutines.flow.FlowCollector

private class AdminRequestsErrorHandler(
    private val viewModel: SensiViewModel,
) {
    suspend fun FlowCollector<List<PaymentRequest>>.invoke(err: Throwable) {
        viewModel.unwrapFirestoreErrorMessage(err, "Failed to load recent requests")
        // Collectors get an empty list instead of the error.
        emit(emptyList())
    }
}
