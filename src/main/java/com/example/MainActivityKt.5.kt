package com.example

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.screens.AdminScreen
import com.example.ui.viewmodel.SensiViewModel

/**
 * Reads every admin flow from the view model and passes AdminScreen plain values and callbacks, so
 * the screen itself never receives the view model.
 */
@Composable
private fun AdminRoute(viewModel: SensiViewModel) {
    // Each flow is collected only while the lifecycle is at least STARTED and resumes with its
    // latest value. Because every .value is read here, a change in any one flow recomposes this
    // whole function.
    AdminScreen(
        staffRole = viewModel.staffRole.collectAsStateWithLifecycle().value,
        pendingRequests = viewModel.adminPendingRequests.collectAsStateWithLifecycle().value,
        paymentRequests = viewModel.adminPaymentRequests.collectAsStateWithLifecycle().value,
        users = viewModel.adminUsers.collectAsStateWithLifecycle().value,
        adminRegistry = viewModel.adminRegistry.collectAsStateWithLifecycle().value,
        searchedUser = viewModel.searchedUser.collectAsStateWithLifecycle().value,
        hasSearchedUser = viewModel.hasSearchedUser.collectAsStateWithLifecycle().value,
        isSearchingUser = viewModel.isSearchingUser.collectAsStateWithLifecycle().value,
        paymentConfig = viewModel.paymentConfig.collectAsStateWithLifecycle().value,
        viveXPresets = viewModel.viveXPresets.collectAsStateWithLifecycle().value,
        isBusy = viewModel.isAdminBusy.collectAsStateWithLifecycle().value,
        onApproveRequest = viewModel::adminApproveRequest,
        onRejectRequest = viewModel::adminRejectRequest,
        onDeleteRequest = viewModel::adminDeleteRequest,
        onGrantMembership = viewModel::adminGrantMembership,
        onRevokeUser = viewModel::adminRevokeUser,
        onSearchUserByEmail = viewModel::searchUserByEmail,
        onClearUserSearch = viewModel::clearUserSearch,
        onLoadMoreRequests = viewModel::loadMoreRequests,
        onLoadMoreUsers = viewModel::loadMoreUsers,
        onSavePaymentConfig = viewModel::adminSavePaymentConfig,
        onSaveViveXPreset = viewModel::adminSaveViveXPreset,
        onApproveViewerAdmin = viewModel::ownerApproveViewerAdmin,
        onRemoveViewerAdmin = viewModel::ownerRemoveViewerAdmin,
        ownerRedeemCodes = viewModel.ownerRedeemCodes.collectAsStateWithLifecycle().value,
        redeemRequestPending = viewModel.isLoadingRedeemCodes.collectAsStateWithLifecycle().value,
        appSettings = viewModel.appSettings.collectAsStateWithLifecycle().value,
        onLoadRedeemCodes = viewModel::loadRedeemCodesForOwner,
        onCreateRedeemCode = viewModel::ownerCreateRedeemCode,
        onToggleRedeemCode = viewModel::ownerToggleRedeemCode,
        onDeleteRedeemCode = viewModel::ownerDeleteRedeemCode,
        onSaveAppSettings = viewModel::ownerSaveAppSettings
    )
}
