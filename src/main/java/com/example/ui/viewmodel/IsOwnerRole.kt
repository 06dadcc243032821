/*
 * True only for OWNER; every other role, including NONE, gives false.
 */
package com.example.ui.viewmodel

import com.example.data.model.StaffRole

internal fun StaffRole.isOwnerRole(): Boolean =
    this == StaffRole.OWNER
