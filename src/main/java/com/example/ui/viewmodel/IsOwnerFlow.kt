/*
 * Maps each emitted staff role to whether it is exactly OWNER.
 */
package com.example.ui.viewmodel

import com.example.data.model.StaffRole
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<StaffRole>.isOwnerFlow(): Flow<Boolean> =
    map { it.isOwnerRole() }
