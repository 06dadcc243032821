/*
 * Defines the fixed set of app tabs: each one pairs a display label with a filled icon for the
 * selected state and an outlined icon for the unselected state.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.outlined.AdminPanelSettings as OutlinedAdminPanelSettings
import androidx.compose.material.icons.outlined.Bookmarks as OutlinedBookmarks
import androidx.compose.material.icons.outlined.Build as OutlinedBuild
import androidx.compose.material.icons.outlined.Radar as OutlinedRadar
import androidx.compose.material.icons.outlined.SmartToy as OutlinedSmartToy
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and the order of entries, so reordering the
 * constants changes what iteration or ordinal lookups return.
 */
enum class AppTab(
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    SCANNER("Scanner", Icons.Filled.Radar, Icons.Outlined.OutlinedRadar),
    SENSI_BOT("Sensi BOT", Icons.Filled.SmartToy, Icons.Outlined.OutlinedSmartToy),
    TOOLS("Tools", Icons.Filled.Build, Icons.Outlined.OutlinedBuild),
    /**
     * The label shown here is "Saved", not a form of the constant name.
     */
    PROFILES("Saved", Icons.Filled.Bookmarks, Icons.Outlined.OutlinedBookmarks),
    ADMIN("Admin", Icons.Filled.AdminPanelSettings, Icons.Outlined.OutlinedAdminPanelSettings)
}
