/*
 * Renders the scanner tab with Jetpack Compose. A public ScannerScreen lays out a width-capped
 * scrolling column of cards and hands each section to private composables. All data and every
 * action arrive from the caller as parameters or callbacks. The only state kept here is the preset
 * name being typed and values remembered from the package manager and the checklist builder. Pro
 * access comes from the owner flag or an active Pro membership, and it decides whether preset
 * values or a locked card appear. ProLockedCard is internal, so other screens in the module can
 * show the same gate.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import com.example.data.model.AppSettingsConfig
import com.example.data.model.ViveXPreset
import com.example.data.model.ViveXPresetOption
import com.example.data.scanner.DeviceDiagnostics
import com.example.data.scanner.SensiToolsEngine
import com.example.ui.theme.AmberWarning
import com.example.ui.theme.CyberMint
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.crimsonPrimaryContainer
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.obsidianSurfaceVariant
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.viewmodel.MembershipGateState

/**
 * Stateless scanner tab: the device scan, the ViveX presets, the pre-game checklist and the app
 * notices. The caller owns every value and callback.
 */
@Composable
fun ScannerScreen(
    diagnostics: DeviceDiagnostics?,
    isScanning: Boolean,
    selectedViveXOption: ViveXPresetOption,
    activeViveXPreset: ViveXPreset?,
    membershipGate: MembershipGateState,
    isOwnerDevice: Boolean,
    onRunHardwareScan: () -> Unit,
    onSelectViveX: (ViveXPresetOption) -> Unit,
    onNavigateToMembership: () -> Unit,
    onSaveToVault: (String) -> Unit,
    currentConfig: AppSettingsConfig?,
    manualChecklistDone: Set<String>,
    onToggleCheck: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Owner devices count as Pro whatever the membership state. Any gate state other than
    // ActivePro denies access on other devices.
    val hasProAccess = isOwnerDevice || membershipGate is MembershipGateState.ActivePro
    val context = LocalContext.current
    // getLongVersionCode packs versionCodeMajor into the upper 32 bits and versionCode into the
    // lower 32, so toInt keeps only the plain versionCode, which is later given to
    // hasUpdateAvailable. Keying remember on the Context keeps the package manager lookup out of
    // every recomposition.
    val versionCode = remember(context) {
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        ).toInt()
    }

    // The Box fills the screen and centres its child at the top, so on wide screens the
    // 680dp-capped column sits in the middle with margins on both sides.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn comes before fillMaxSize, so the column stretches only up to 680dp. The scroll
        // state is remembered, so the scroll position survives recomposition. spacedBy puts 12dp
        // between the top-level cards.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column {
                Text("Device Scanner", style = MaterialTheme.typography.titleMedium, color = textPrimary)
                Text(
                    "Scan your phone, pick a ViveX preset and check it before each match",
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary
                )
            }

            // Notices appear only once the config has loaded; while it is null this section is
            // skipped.
            if (currentConfig != null) {
                AppNoticeCards(config = currentConfig, versionCode = versionCode)
            }

            ScannerCard(tag = "device_scan_card") {
                Text("Hardware Scan", style = MaterialTheme.typography.titleMedium, color = textPrimary)
                Spacer(Modifier.height(10.dp))
                // The button is disabled while a scan runs, so it cannot start a second scan on
                // top of one in progress.
                Button(
                    onClick = onRunHardwareScan,
                    enabled = !isScanning,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("run_scan_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                ) {
                    Text(
                        when {
                            isScanning -> "Scanning…"
                            diagnostics == null -> "Run Hardware Scan"
                            else -> "Scan Again"
                        },
                        fontWeight = FontWeight.Bold
                    )
                }
                // No progress value is passed, so the bar is indeterminate, and it is shown only
                // while isScanning is true.
                if (isScanning) {
                    Spacer(Modifier.height(10.dp))
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("scan_progress"),
                        color = crimsonPrimary,
                        trackColor = obsidianSurfaceVariant
                    )
                }
                // Results are shown independently of isScanning, so the previous result stays
                // visible under the progress bar during a rescan.
                if (diagnostics != null) {
                    DeviceScanResult(diagnostics)
                }
            }

            ScannerCard(tag = "vivex_preset_card") {
                Text("ViveX Presets", style = MaterialTheme.typography.titleMedium, color = textPrimary)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip has weight 1f, so every preset option gets an equal share of the
                    // row. Selection is not stored here but derived from selectedViveXOption, so a
                    // tap has no visible effect until the caller passes the new option back.
                    ViveXPresetOption.entries.forEach { option ->
                        val isSelected = option == selectedViveXOption
                        FilterChip(
                            selected = isSelected,
                            onClick = { onSelectViveX(option) },
                            label = { Text(option.label, style = MaterialTheme.typography.labelSmall) },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("vivex_option_${option.id}"),
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = obsidianSurfaceVariant,
                                labelColor = textSecondary,
                                selectedContainerColor = crimsonPrimary,
                                selectedLabelColor = Color.White
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                selected = isSelected,
                                borderColor = obsidianBorder,
                                selectedBorderColor = crimsonPrimary
                            )
                        )
                    }
                }
                // The subtitle describes the selected option and is shown whether or not the user
                // has Pro access.
                Text(selectedViveXOption.subtitle, style = MaterialTheme.typography.labelSmall, color = textMuted)
                Spacer(Modifier.height(10.dp))
                // The lock takes precedence: without Pro access the locked card replaces the
                // values even when a preset is available. With access but a null preset, nothing
                // is drawn below the subtitle.
                if (!hasProAccess) {
                    ProLockedCard(
                        tag = "vivex_locked_card",
                        message = "ViveX preset values and the vault are available only for active Pro accounts.",
                        onNavigateToMembership = onNavigateToMembership
                    )
                } else if (activeViveXPreset != null) {
                    ViveXPresetValues(preset = activeViveXPreset, onSaveToVault = onSaveToVault)
                }
            }

            ScannerCard(tag = "checklist_card") {
                Text("Pre-Game Checklist", style = MaterialTheme.typography.titleMedium, color = textPrimary)
                // The checklist is keyed on diagnostics, so it is rebuilt only when a scan result
                // that is not equal to the last one arrives. It is not rebuilt on other
                // recompositions, such as a checkbox toggle.
                val checklist = remember(diagnostics) { SensiToolsEngine.buildAutoChecklist(diagnostics) }
                // An empty checklist shows this hint instead of rows.
                if (checklist.isEmpty()) {
                    Text("Run a hardware scan to build your checklist.", style = MaterialTheme.typography.bodyMedium, color = textMuted)
                }
                checklist.forEach { item ->
                    val isDone = item.id in manualChecklistDone
                    // toggleable on the whole row makes the row a single clickable target
                    // announced as a checkbox. It reports the item id rather than the new value,
                    // so the caller flips membership in the set itself.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(value = isDone, role = Role.Checkbox, onValueChange = { onToggleCheck(item.id) })
                            .padding(vertical = 6.dp)
                            .testTag("checklist_item_${item.id}"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onCheckedChange is null, so the Checkbox only displays state and does
                        // not take clicks or semantics away from the row's toggleable.
                        Checkbox(
                            checked = isDone,
                            onCheckedChange = null,
                            colors = CheckboxDefaults.colors(checkedColor = crimsonPrimary, uncheckedColor = textMuted)
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.label, style = MaterialTheme.typography.bodyMedium, color = textPrimary)
                            // The detail text is mint when the automatic check passed and amber
                            // otherwise, regardless of the manual tick.
                            Text(
                                item.detail,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (item.isPassed) CyberMint else AmberWarning
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws up to three independent notices from the config: an announcement, an update card when the
 * config reports a newer version than versionCode, and a row of social link buttons. Each block
 * checks its own condition, so any combination can appear, or none.
 */
@Composable
private fun AppNoticeCards(config: AppSettingsConfig, versionCode: Int) {
    val uriHandler = LocalUriHandler.current
    // The announcement card depends only on announcementActive, and its text is shown as given.
    if (config.announcementActive) {
        ScannerCard(tag = "announcement_card") {
            Text("Announcement", style = MaterialTheme.typography.labelSmall, color = crimsonGlow)
            Text(config.announcementText, style = MaterialTheme.typography.bodyMedium, color = textPrimary)
        }
    }
    // hasUpdateAvailable receives the installed versionCode read in ScannerScreen; the comparison
    // itself belongs to AppSettingsConfig.
    if (config.hasUpdateAvailable(versionCode)) {
        ScannerCard(tag = "update_card") {
            Text("Update ${config.latestVersionName} available", style = MaterialTheme.typography.titleMedium, color = textPrimary)
            // Blank notes are left out rather than drawn as an empty line.
            if (config.updateNotes.isNotBlank()) {
                Text(config.updateNotes, style = MaterialTheme.typography.bodyMedium, color = textSecondary)
            }
            Spacer(Modifier.height(8.dp))
            // The button opens updateUrl through the platform URI handler, which leaves the
            // download to whatever app handles the link.
            Button(
                onClick = { uriHandler.openUri(config.updateUrl) },
                modifier = Modifier.fillMaxWidth().testTag("update_button"),
                colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
            ) {
                Text("Update Now", fontWeight = FontWeight.Bold)
            }
        }
    }
    if (config.hasAnySocialLinks()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                Triple("telegram", "Telegram", config.telegramUrl),
                Triple("youtube", "YouTube", config.youtubeUrl),
                Triple("instagram", "Instagram", config.instagramUrl)
            ).filter { it.third.startsWith("https://") }.forEach { (id, label, url) ->
                OutlinedButton(
                    onClick = { uriHandler.openUri(url) },
                    modifier = Modifier.weight(1f).testTag("social_link_$id"),
                    border = BorderStroke(1.dp, obsidianBorder)
                ) {
                    Text(label, color = textPrimary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Lists the scan result as label/value rows, followed by the condition alerts. Each value becomes
 * a display string here, mixing raw diagnostics fields with labels that DeviceDiagnostics and its
 * systemSettings already provide.
 */
@Composable
private fun DeviceScanResult(diag: DeviceDiagnostics) {
    val settings = diag.systemSettings
    Column(modifier = Modifier.testTag("scan_result")) {
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = obsidianBorder)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                diag.fullDeviceName,
                style = MaterialTheme.typography.titleMedium,
                color = textPrimary,
                modifier = Modifier.weight(1f).testTag("scan_device_name")
            )
            // The score is printed against a fixed denominator of 100.
            Text("Score ${diag.conditionScore}/100", style = MaterialTheme.typography.labelSmall, color = crimsonGlow)
        }
        Text(diag.hardwareTier.displayName, style = MaterialTheme.typography.labelSmall, color = textSecondary)
        Spacer(Modifier.height(8.dp))
        // The order of this list is the order of the rows on screen. The Display entry joins
        // width, height, density and smallest width, so a 1080 by 2400 panel starts its value with
        // 1080×2400. The Battery entry inserts the Charging segment only while charging; otherwise
        // the percentage is followed directly by the temperature.
        listOf(
            "Android" to diag.androidVersion,
            "SoC" to "${diag.socModel} • ${diag.cpuCores} cores",
            "RAM" to diag.ramSummary,
            "Storage" to diag.getStorageSummary(),
            "Display" to "${diag.widthPx}×${diag.heightPx} • ${diag.exactPpi} PPI • ${diag.smallestWidthDp}dp",
            "Refresh Rate" to "${diag.activeRefreshHz}Hz (Max ${diag.maxRefreshHz}Hz)",
            "Battery" to "${diag.batteryPercent}%${if (diag.isCharging) " • Charging" else ""} • ${diag.batteryTempC}°C",
            "Thermal" to diag.thermalStatusLabel,
            "Pointer Speed" to settings.pointerSpeedLabel,
            "Touch & Hold Delay" to settings.touchHoldDelayLabel,
            "Screen Refresh Setting" to settings.refreshRateLabel,
            "Animation Scale" to settings.animationScaleLabel,
            "Background Processes" to settings.backgroundProcessLabel,
            "Battery Saver" to if (settings.powerSaverEnabled) "On" else "Off"
        ).forEach { (label, value) ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                // The label has weight 1f, which pushes each value to the right edge.
                Text(label, style = MaterialTheme.typography.labelSmall, color = textMuted, modifier = Modifier.weight(1f))
                Text(value, style = MaterialTheme.typography.labelSmall, color = textPrimary)
            }
        }
        // Each alert becomes its own amber bullet line after the rows; an empty alert list adds
        // nothing.
        diag.conditionAlerts.forEach { alert ->
            Spacer(Modifier.height(4.dp))
            Text("• $alert", style = MaterialTheme.typography.labelSmall, color = AmberWarning)
        }
    }
}

/**
 * Shows the preset's eight values as a grid, plus a name field and a button for saving the preset
 * to the vault.
 */
@Composable
private fun ViveXPresetValues(preset: ViveXPreset, onSaveToVault: (String) -> Unit) {
    // remember has no key, so the typed name survives a change of preset while this composable
    // stays on screen. It is lost when the composable leaves composition, for example when Pro
    // access ends or the preset becomes null. The name starts empty.
    var vaultName by remember { mutableStateOf("") }
    Column(modifier = Modifier.testTag("vivex_preset_values")) {
        // There are three fixed rows holding three, three and two values. Every card has weight
        // 1f, so the two cards in the last row are each half the width, while the cards above are
        // each a third.
        listOf(
            listOf("General" to preset.general, "Red Dot" to preset.redDot, "2x Scope" to preset.scope2x),
            listOf("4x Scope" to preset.scope4x, "Sniper" to preset.sniperScope, "Free Look" to preset.freeLook),
            listOf("Fire Button %" to preset.fireButtonPercent, "DPI" to preset.recommendedDpi)
        ).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                row.forEach { (label, value) ->
                    Card(
                        modifier = Modifier.weight(1f),
                        colors = CardDefaults.cardColors(containerColor = obsidianSurfaceVariant),
                        border = BorderStroke(1.dp, obsidianBorder)
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(label, style = MaterialTheme.typography.labelSmall, color = textMuted)
                            // toString lets each value be drawn as text whatever its type.
                            Text(value.toString(), style = MaterialTheme.typography.titleMedium, color = textPrimary, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = vaultName,
            onValueChange = { vaultName = it },
            modifier = Modifier.fillMaxWidth().testTag("save_to_vault_name"),
            singleLine = true,
            label = { Text("Preset name") }
        )
        Spacer(Modifier.height(8.dp))
        // The name is passed up exactly as typed, including an empty or blank string. The field is
        // not cleared after saving, and any check on the name is left to the caller.
        Button(
            onClick = { onSaveToVault(vaultName) },
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("save_to_vault_button"),
            colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
        ) {
            Text("Save to Vault", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shared card shell for the scanner sections: full width, tagged for tests, with 16dp padding
 * around the content.
 */
@Composable
private fun ScannerCard(tag: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = obsidianSurface),
        border = BorderStroke(1.dp, obsidianBorder)
    ) {
        // The content lambda runs with ColumnScope as its receiver, so section children stack
        // vertically and can use Column-only modifiers such as weight.
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}

/**
 * The card shown in place of a Pro feature to users without Pro access; its button opens the
 * membership screen.
 */
@Composable
internal fun ProLockedCard(tag: String, message: String, onNavigateToMembership: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = crimsonPrimaryContainer),
        border = BorderStroke(1.dp, obsidianBorder)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // contentDescription is null because the title text below already states what the lock
            // means for accessibility.
            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(28.dp), tint = crimsonPrimary)
            Spacer(Modifier.height(8.dp))
            Text("Pro Membership Required", style = MaterialTheme.typography.titleMedium, color = textPrimary)
            Spacer(Modifier.height(4.dp))
            Text(message, style = MaterialTheme.typography.bodyMedium, color = textSecondary, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            // The button's test tag is built from the card tag, for example
            // vivex_locked_card_open_membership, so several locked cards stay distinguishable in
            // tests.
            Button(
                onClick = onNavigateToMembership,
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("${tag}_open_membership"),
                colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
            ) {
                Text("Open Membership", fontWeight = FontWeight.Bold)
            }
        }
    }
}
