package com.example.ui.viewmodel

import com.example.data.model.PaymentRequest

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf

/**
 * Non-admins get one empty list. Errors are handed to adminPendingRequestsError, with no empty
 * list emitted here.
 */
fun SensiViewModel.pendingPaymentRequestsFlatMap(isAdmin: Boolean): Flow<List<PaymentRequest>> =
    if (!isAdmin) flowOf(emptyList())
    else repository.observePendingPaymentRequests(getCurrentUserId(), 50L)
        .catch { err -> adminPendingRequestsError(err) }
