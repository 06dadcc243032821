package com.example.ui.viewmodel

import com.example.data.model.UserMembership
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Wraps every membership as a successful result.
internal fun Flow<UserMembership>.successFlow(): Flow<UiResult<UserMembership>> =
    map { it.toSuccess() }
