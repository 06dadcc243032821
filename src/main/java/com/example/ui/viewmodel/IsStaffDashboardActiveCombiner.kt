/*
 * Yields true only when the staff and tab flags both hold.
 */
package com.example.ui.viewmodel

fun SensiViewModel.isStaffDashboardActiveCombiner(staff: Boolean, tabActive: Boolean) =
    staff && tabActive
