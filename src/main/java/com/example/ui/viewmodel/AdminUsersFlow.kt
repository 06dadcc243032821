package com.example.ui.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

// Follows all users, up to the limit, while managing is allowed, otherwise an empty list.
@OptIn(ExperimentalCoroutinesApi::class)
internal fun SensiViewModel.adminUsersFlow(source: Flow<Pair<Boolean, Long>>) =
    source
        .flatMapLatest { (canManage, limitCount) ->
            if (!canManage) flowOf(emptyList())
            else repository.observeAllUsers(currentUserId, limitCount).catch {
                // Any failure ends with one empty list, not an error.
                emit(emptyList())
            }
        }
