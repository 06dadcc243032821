package com.example.ui.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

// Follows all payment requests of the instance while managing is allowed, otherwise an empty list.
@OptIn(ExperimentalCoroutinesApi::class)
internal fun SensiViewModel.adminPaymentRequestsFlow(source: Flow<Pair<Boolean, Long>>) =
    source
        .flatMapLatest { (canManage, instanceId) ->
            if (!canManage) flowOf(emptyList())
            else repository.observeAllPaymentRequests(currentUserId, instanceId).catch { e ->
                if (e.message?.contains("PERMISSION_DENIED") == true) {
                    // A PERMISSION_DENIED failure marks the user as outside any group, with no
                    // pending request and loading finished.
                    _instanceState.value = InstanceUiState(inGroup = false, pendingRequest = null, isLoading = false)
                }
                // Every error ends this stream with one empty list.
                emit(emptyList())
            }
        }
