/*
 * Maps each emitted staff role to true unless it is NONE.
 */
package com.example.ui.viewmodel

import com.example.data.model.StaffRole
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<StaffRole>.isStaffFlow(): Flow<Boolean> =
    map { it.isStaffRole() }
