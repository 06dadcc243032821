package com.example.ui.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

// Follows the admin registry while managing is allowed, otherwise an empty list.
@OptIn(ExperimentalCoroutinesApi::class)
internal fun SensiViewModel.adminRegistryFlow(source: Flow<Boolean>) =
    source.flatMapLatest { canManage ->
        if (!canManage) flowOf(emptyList())
        else repository.observeAdmins(currentUserId).catch { emit(emptyList()) }
    }
