/*
 * Syncs the user document with this device at most once per view model. It waits for email
 * verification, diagnostics and a successful membership load. Then it creates a missing document
 * or updates a changed device name or display name. Write failures are only checked for the quota
 * limit.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserMembership
import com.example.data.scanner.DeviceDiagnostics
import kotlinx.coroutines.flow.FlowCollector

internal class UserSyncCollector(
    private val viewModel: SensiViewModel,
) : FlowCollector<Pair<UiResult<UserMembership?>, DeviceDiagnostics?>> {
    override suspend fun emit(pair: Pair<UiResult<UserMembership?>, DeviceDiagnostics?>) {
        val result = pair.first
        val diag = pair.second
        if (
            !viewModel.isEmailVerified ||
            diag == null ||
            viewModel.hasAttemptedUserSync
        ) return

        // Loading or error results leave the flag unset, so a later success can still sync.
        if (result is UiResult.Success) {
            // Set before writing, so a failed write is not retried.
            viewModel.hasAttemptedUserSync = true
            // A blank display name falls back to the part of the email before the at sign.
            val name = viewModel.displayName.ifBlank { viewModel.userEmail.substringBefore("@") }
            val freshUser = result.data
            if (freshUser == null) {
                viewModel.repository.createInitialUserDocument(name, diag.fullDeviceName)
                    .onFailure { viewModel.markServerLimitIfQuotaExceeded(it) }
            } else if (freshUser.deviceModel != diag.fullDeviceName || freshUser.displayName != name) {
                viewModel.repository.updateUserDeviceInfo(name, diag.fullDeviceName, freshUser.membershipStatus)
                    .onFailure { viewModel.markServerLimitIfQuotaExceeded(it) }
            }
        }
    }
}
