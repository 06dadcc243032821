package com.example

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.AdminUser
import com.example.data.model.AppSettingsConfig
import com.example.data.model.PaymentConfig
import com.example.data.model.PaymentRequest
import com.example.data.model.RedeemCode
import com.example.data.model.StaffRole
import com.example.data.model.UserMembership
import com.example.data.model.ViveXPreset
import com.example.data.model.ViveXPresetOption
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.obsidianBackground
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Each of these helpers returns State.value. Called inside a composable, that read subscribes the
 * caller to recomposition whenever the state changes.
 */
private fun staffRole(staffRole: State<StaffRole>): StaffRole {
    return staffRole.value
}

private fun adminPendingRequests(adminPendingRequests: State<List<PaymentRequest>>): List<PaymentRequest> {
    return adminPendingRequests.value
}

private fun adminRequests(adminRequests: State<List<PaymentRequest>>): List<PaymentRequest> {
    return adminRequests.value
}

private fun adminUsers(adminUsers: State<List<UserMembership>>): List<UserMembership> {
    return adminUsers.value
}

private fun adminRegistry(adminRegistry: State<List<AdminUser>>): List<AdminUser> {
    return adminRegistry.value
}

private fun searchedUser(searchedUser: State<UserMembership?>): UserMembership? {
    return searchedUser.value
}

private fun hasSearchedUser(hasSearchedUser: State<Boolean>): Boolean {
    return hasSearchedUser.value
}

private fun isSearchingUser(isSearchingUser: State<Boolean>): Boolean {
    return isSearchingUser.value
}

private fun paymentConfig(paymentConfig: State<PaymentConfig>): PaymentConfig {
    return paymentConfig.value
}

private fun viveXPresets(viveXPresets: State<Map<ViveXPresetOption, ViveXPreset>>): Map<ViveXPresetOption, ViveXPreset> {
    return viveXPresets.value
}

private fun isAdminBusy(isAdminBusy: State<Boolean>): Boolean {
    return isAdminBusy.value
}

private fun ownerRedeemCodes(ownerRedeemCodes: State<List<RedeemCode>>): List<RedeemCode> {
    return ownerRedeemCodes.value
}

private fun isLoadingRedeemCodes(isLoadingRedeemCodes: State<Boolean>): Boolean {
    return isLoadingRedeemCodes.value
}

private fun appSettings(appSettings: State<AppSettingsConfig>): AppSettingsConfig {
    return appSettings.value
}

/**
 * Full-screen blocker shown when the server limit is reached. The dialog cannot be dismissed;
 * both the back gesture and the exit button close the whole task.
 */
@Composable
private fun ServerLimitReachedBlocker() {
    val context = LocalContext.current
    // Keyed on context so the same lambda is reused across recompositions. If the context is not
    // an Activity, the safe cast yields null and exiting does nothing.
    val exitApp: () -> Unit = remember(context) {
        { (context as? Activity)?.finishAffinity() }
    }
    // Without this handler, the system back would pop the screen underneath and leave the blocker.
    BackHandler(enabled = true, onBack = exitApp)
    // The opaque background hides whatever is behind the dialog. The test tag lets UI tests find
    // the blocker.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(obsidianBackground)
            .testTag("server_limit_blocker_screen"),
        contentAlignment = Alignment.Center
    ) {
        // The no-op onDismissRequest and both DialogProperties flags set to false together keep
        // the dialog on screen. Leaving it is possible only through exitApp.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(
                    onClick = exitApp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("server_limit_exit_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                ) {
                    Text("Exit")
                }
            },
            icon = {
                Icon(imageVector = Icons.Filled.Warning, contentDescription = null)
            },
            title = {
                Text("Server limit reached")
            },
            text = {
                Text("The server has reached its limit. Please try again later.")
            },
            containerColor = obsidianSurface,
            iconContentColor = crimsonGlow,
            titleContentColor = textPrimary,
            textContentColor = textSecondary,
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    }
}
