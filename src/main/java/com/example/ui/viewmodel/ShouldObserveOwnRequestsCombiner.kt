/*
 * Own requests are observed while the tab is active, or while a loaded membership is pending.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserMembership

fun SensiViewModel.shouldObserveOwnRequestsCombiner(
    tabActive: Boolean,
    result: UiResult<UserMembership>
): Boolean {
    // Results that are not a success, or have null data, count as not pending.
    val pendingMembership = (result as? UiResult.Success)?.data?.membershipStatus == "pending"
    return tabActive || pendingMembership
}
