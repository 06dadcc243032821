package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CrimsonGlow
import com.example.ui.theme.CrimsonPrimary
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorder
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * The badge turns crimson while the membership screen is shown, matching how the tabs drop their
 * selection in that state.
 */
@Composable
private fun PlansBadge(
    isHighlighted: Boolean,
    plansBadgeText: String,
    showMembershipScreen: MutableState<Boolean>
) {
    Row(
        Modifier
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start, // Align text and icon to the start
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.WorkspacePremium,
            contentDescription = "Open membership plans",
            modifier = Modifier.size(16.dp),
            tint = if (isHighlighted || showMembershipScreen.value) {
                CrimsonGlow
            } else {
                TextPrimary
            }
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = plansBadgeText,
            color = if (isHighlighted || showMembershipScreen.value) {
                CrimsonGlow
            } else {
                TextPrimary
            },
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
private fun TabBar(
    useNavRail: Boolean,
    visibleTabs: List<AppTab>,
    showMembershipScreen: MutableState<Boolean>,
    currentTab: MutableState<AppTab>,
    isOwner: State<Boolean>
) {
    // With a navigation rail in use, this bar draws nothing at all.
    if (!useNavRail) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The divider sits above the bar to separate it from the content.
            HorizontalDivider(
                color = ObsidianBorder
            )
            NavigationBar(
                containerColor = ObsidianBackground,
                contentColor = TextPrimary
            ) {
                NavigationTabs(
                    visibleTabs = visibleTabs,
                    showMembershipScreen = showMembershipScreen,
                    currentTab = currentTab,
                    isOwner = isOwner
                )
            }
        }
    }
}

@Composable
private fun RowScope.NavigationTabs(
    visibleTabs: List<AppTab>,
    showMembershipScreen: MutableState<Boolean>,
    currentTab: MutableState<AppTab>,
    isOwner: State<Boolean>
) {
    visibleTabs.forEach { tab ->
        val selected = !showMembershipScreen.value && currentTab.value == tab
        // The admin tab reads "Owner" for owners. This label also feeds the icon's content
        // description, but the test tag below uses the enum name, so tests find it either way.
        val tabLabel = if (tab == AppTab.ADMIN && isOwner.value) "Owner" else tab.label
        NavigationBarItem(
            selected = selected,
            onClick = { selectTab(tab, showMembershipScreen, currentTab) },
            icon = { TabIcon(selected, tab, tabLabel) },
            modifier = Modifier.testTag("nav_tab_${tab.name.lowercase()}"),
            label = { TabLabel(tabLabel) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = Color.White,
                selectedTextColor = CrimsonGlow,
                indicatorColor = CrimsonPrimary,
                unselectedIconColor = TextSecondary,
                unselectedTextColor = TextSecondary
            )
        )
    }
}

private fun selectTab(
    tab: AppTab,
    showMembershipScreen: MutableState<Boolean>,
    currentTab: MutableState<AppTab>
) {
    // Clearing the membership flag is what makes tapping the already-current tab still close that
    // screen. Setting currentTab to the same value alone would change nothing.
    showMembershipScreen.value = false
    currentTab.value = tab
}

@Composable
private fun TabIcon(selected: Boolean, tab: AppTab, tabLabel: String) {
    // The content description uses the shown label, so screen readers say "Owner" for owners too.
    Icon(
        imageVector = if (selected) tab.selectedIcon else tab.unselectedIcon,
        contentDescription = tabLabel
    )
}
