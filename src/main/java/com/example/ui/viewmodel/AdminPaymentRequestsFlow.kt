package com.example.ui.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

// Follows all payment requests, up to the limit, while managing is allowed, otherwise an empty list.
@OptIn(ExperimentalCoroutinesApi::class)
internal fun SensiViewModel.adminPaymentRequestsFlow(source: Flow<Pair<Boolean, Long>>) =
    source
        .flatMapLatest { (canManage, limitCount) ->
            if (!canManage) flowOf(emptyList())
            else repository.observeAllPaymentRequests(currentUserId, limitCount).catch {
                // Every error ends this stream with one empty list.
                emit(emptyList())
            }
        }
