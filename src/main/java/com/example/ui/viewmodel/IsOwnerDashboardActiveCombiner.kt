/*
 * Yields true only when the owner and tab flags both hold.
 */
package com.example.ui.viewmodel

fun SensiViewModel.isOwnerDashboardActiveCombiner(owner: Boolean, tabActive: Boolean) =
    owner && tabActive
