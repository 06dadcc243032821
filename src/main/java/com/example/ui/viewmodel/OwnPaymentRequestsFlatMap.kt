/*
 * When active, streams the current user's payment requests from the repository; when inactive,
 * emits a single empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.PaymentRequest

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf

fun SensiViewModel.ownPaymentRequestsFlatMap(active: Boolean): Flow<List<PaymentRequest>> =
    if (!active) flowOf(emptyList())
    else repository.observeOwnPaymentRequests(currentUserId, 10L)
        .catch { err ->
            unwrapFirestoreErrorMessage(err, "Failed to observe payment requests")
            // On any error the flow ends with one empty list.
            emit(emptyList())
        }
