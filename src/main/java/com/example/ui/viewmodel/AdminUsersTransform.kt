package com.example.ui.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

// Follows all users of the instance while managing is allowed, otherwise an empty list.
@OptIn(ExperimentalCoroutinesApi::class)
internal fun SensiViewModel.adminUsersFlow(source: Flow<Pair<Boolean, Long>>) =
    source
        .flatMapLatest { (canManage, instanceId) ->
            if (!canManage) flowOf(emptyList())
            else repository.observeAllUsers(currentUserId, instanceId).catch {
                // Only a message containing PERMISSION_DENIED calls createInstance with the
                // seeder's reference name.
                if (it.message?.contains("PERMISSION_DENIED") == true) {
                    createInstance(com.example.data.remote.FirestoreSeeder.REF_INSTANCE_NAME)
                }
                // Any failure still ends with one empty list, not an error.
                emit(emptyList())
            }
        }
