package com.example

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.screens.MembershipScreen
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.viewmodel.MembershipGateState
import com.example.ui.viewmodel.SensiViewModel

/**
 * This takes the state holders rather than plain values, so clicks can write back to the caller's
 * tab and membership flags.
 */
@Composable
private fun ColumnScope.NavigationRailTabs(
    visibleTabs: List<AppTab>,
    showMembershipScreenState: androidx.compose.runtime.MutableState<Boolean>,
    currentTabState: androidx.compose.runtime.MutableState<AppTab>,
    isOwnerState: androidx.compose.runtime.State<Boolean>
) {
    Spacer(modifier = Modifier.size(12.dp))
    visibleTabs.forEach { tab ->
        val isSelected = !showMembershipScreenState.value && currentTabState.value == tab
        // Owners see the ADMIN tab labelled "Owner". The same label serves as the icon's content
        // description.
        val label = if (tab == AppTab.ADMIN && isOwnerState.value) "Owner" else tab.label

        // Clicking any tab, including the current one, first hides the membership screen and then
        // switches the tab. Each item's test tag is "rail_tab_" plus the lowercased enum name, for
        // example ADMIN gives "rail_tab_admin".
        NavigationRailItem(
            selected = isSelected,
            onClick = {
                showMembershipScreenState.value = false
                currentTabState.value = tab
            },
            icon = {
                Icon(
                    imageVector = if (isSelected) tab.selectedIcon else tab.unselectedIcon,
                    contentDescription = label
                )
            },
            label = {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall
                )
            },
            modifier = Modifier.testTag("rail_tab_${tab.name.lowercase()}"),
            colors = NavigationRailItemDefaults.colors(
                selectedIconColor = androidx.compose.ui.graphics.Color.White,
                selectedTextColor = crimsonGlow,
                indicatorColor = crimsonPrimary,
                unselectedIconColor = textSecondary,
                unselectedTextColor = textSecondary
            )
        )
    }
}

@Composable
private fun MembershipRoute(
    email: String,
    isEmailVerified: Boolean,
    membershipGate: MembershipGateState,
    viewModel: SensiViewModel,
    onBack: () -> Unit
) {
    // These flows are collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the screen.
    val selectedPlan by viewModel.selectedPlan.collectAsStateWithLifecycle()
    val paymentConfig by viewModel.paymentConfig.collectAsStateWithLifecycle()
    val ownPaymentRequests by viewModel.ownPaymentRequests.collectAsStateWithLifecycle()
    val isSubmittingPayment by viewModel.isSubmittingPayment.collectAsStateWithLifecycle()
    val isRedeemingCode by viewModel.isRedeemingCode.collectAsStateWithLifecycle()

    MembershipScreen(
        email = email,
        isEmailVerified = isEmailVerified,
        membershipGate = membershipGate,
        selectedPlan = selectedPlan,
        paymentConfig = paymentConfig,
        paymentRequests = ownPaymentRequests,
        isSubmittingPayment = isSubmittingPayment,
        isRedeemingPromo = isRedeemingCode,
        onSelectPlan = viewModel::selectPlan,
        onSubmitUpiPayment = viewModel::submitUpiPayment,
        onRedeemPromoCode = viewModel::redeemPromoCode,
        onBack = onBack
    )
}
