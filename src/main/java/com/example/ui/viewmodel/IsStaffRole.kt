/*
 * Any role other than NONE counts as staff, so OWNER does too.
 */
package com.example.ui.viewmodel

import com.example.data.model.StaffRole

internal fun StaffRole.isStaffRole(): Boolean =
    this != StaffRole.NONE
