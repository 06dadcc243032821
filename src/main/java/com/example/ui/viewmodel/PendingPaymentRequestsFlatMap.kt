package com.example.ui.viewmodel

import com.example.data.model.PaymentRequest

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf

/**
 * Non-admins get one empty list. Errors are handed to SensiViewModelAdminPendingRequestsCatch,
 * which emits the empty list.
 */
fun SensiViewModel.pendingPaymentRequestsFlatMap(isAdmin: Boolean): Flow<List<PaymentRequest>> =
    if (!isAdmin) flowOf(emptyList())
    else repository.observePendingPaymentRequests(currentUserId, 50L)
        .catch { err -> SensiViewModelAdminPendingRequestsCatch(this@pendingPaymentRequestsFlatMap).handle(this, err) }
