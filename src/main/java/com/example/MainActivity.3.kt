package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ui.theme.obsidianBackground
import com.example.ui.viewmodel.MembershipGateState
import com.example.ui.viewmodel.SensiViewModel

@Composable
private fun TabLabelText(tabLabel: String) {
    Text(text = tabLabel, style = MaterialTheme.typography.labelSmall)
}

/**
 * Lays out the signed-in shell: an optional navigation rail beside one content area. The content
 * area shows the membership screen or the route for the current tab.
 */
@Composable
private fun AuthenticatedShellContent(
    useNavRail: Boolean,
    visibleTabs: List<AppTab>,
    showMembershipScreen: MutableState<Boolean>,
    currentTab: MutableState<AppTab>,
    isOwner: State<Boolean>,
    email: String,
    isEmailVerified: Boolean,
    viewModel: SensiViewModel,
    membershipGate: State<MembershipGateState>,
    isAdmin: State<Boolean>,
    innerPadding: PaddingValues
) {
    // Insets the whole row with innerPadding, so the rail and the content both stay clear of the
    // surrounding scaffold's bars.
    Row(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Side navigation rail, shown only when useNavRail is set.
        if (useNavRail) {
            NavigationRail(modifier = Modifier.fillMaxHeight(), containerColor = obsidianBackground) {
                navigationRailTabs(
                    visibleTabs = visibleTabs,
                    showMembershipScreen = showMembershipScreen,
                    currentTab = currentTab,
                    isOwner = isOwner
                )
            }
        }
        // weight(1f) gives the content whatever width the rail leaves. Without the rail it spans
        // the full row.
        Box(modifier = Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                // This branch comes first, so an open membership screen hides every tab's content
                // until it is closed, whatever currentTab holds.
                showMembershipScreen.value -> {
                    val membershipState = membershipGate.value
                    MembershipRoute(
                        email = email,
                        isEmailVerified = isEmailVerified,
                        membershipGate = membershipState,
                        viewModel = viewModel,
                        onBack = { closeMembershipScreen(showMembershipScreen) }
                    )
                }

                currentTab.value == AppTab.SCANNER -> {
                    // States are read inside the active branch, so only that route's inputs are
                    // read during this composition.
                    val membershipState = membershipGate.value
                    val ownerNow = isOwner.value
                    ScannerRoute(
                        membershipGate = membershipState,
                        isOwner = ownerNow,
                        viewModel = viewModel,
                        onNavigateToMembership = { openMembershipFromScanner(showMembershipScreen) }
                    )
                }

                currentTab.value == AppTab.SENSI_BOT -> {
                    val membershipState = membershipGate.value
                    val ownerNow = isOwner.value
                    SensiBotRoute(
                        membershipGate = membershipState,
                        isOwner = ownerNow,
                        viewModel = viewModel,
                        onNavigateToMembership = { openMembershipFromSensiBot(showMembershipScreen) }
                    )
                }

                currentTab.value == AppTab.TOOLS -> {
                    val membershipState = membershipGate.value
                    val ownerNow = isOwner.value
                    ToolsRoute(
                        membershipGate = membershipState,
                        isOwner = ownerNow,
                        viewModel = viewModel,
                        onNavigateToMembership = { openMembershipFromTools(showMembershipScreen) }
                    )
                }

                currentTab.value == AppTab.PROFILES -> {
                    val membershipState = membershipGate.value
                    val ownerNow = isOwner.value
                    SavedProfilesRoute(
                        membershipGate = membershipState,
                        isOwner = ownerNow,
                        viewModel = viewModel,
                        onNavigateToMembership = { openMembershipFromProfiles(showMembershipScreen) }
                    )
                }

                // For a non-admin on this tab, nothing renders and the content area stays empty.
                // currentTab is left unchanged here.
                currentTab.value == AppTab.ADMIN -> {
                    // The admin screen is shown only to admins.
                    if (isAdmin.value) AdminRoute(viewModel = viewModel)
                }
            }
        }
    }
}
