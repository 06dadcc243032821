/*
 * Provides two owner-only admin panels built in Compose: a tab that creates, lists, pauses,
 * resumes and deletes redeem codes, and a card that edits a single app settings object. Neither
 * composable reads or writes data itself. Each keeps its form text in local remembered state and
 * reports every action through the callbacks it receives, so the caller owns loading, saving and
 * the isLoading/isBusy flags. Input is filtered per keystroke and clamped again when a button is
 * pressed, so the callbacks only receive values inside fixed ranges. The caller must send fresh
 * codes or appSettings back in for either panel to show the result.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.model.AppSettingsConfig
import com.example.data.model.PlanTier
import com.example.data.model.RedeemCode
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.crimsonPrimaryContainer
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.obsidianSurfaceVariant
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Redeem code manager: a creation form followed by the list of existing codes. onCreateCode
 * receives, in order, the code, the lifetime flag, the duration in days (null for lifetime), the
 * clamped max uses and the note.
 */
@Composable
fun OwnerRedeemCodesTab(
    codes: List<RedeemCode>,
    isLoading: Boolean,
    isBusy: Boolean,
    onLoadCodes: (Boolean) -> Unit,
    onCreateCode: (String, Boolean, Int?, Int, String) -> Unit,
    onToggleCode: (String, Boolean) -> Unit,
    onDeleteCode: (String) -> Unit
) {
    // Captured for the Copy button, which needs a Context to reach the clipboard service and to
    // show a Toast.
    val context = LocalContext.current
    // Keyed on Unit, so it runs only on the first composition of this tab and not on later
    // recompositions; the refresh icon below is the only other trigger.
    LaunchedEffect(Unit) {
        // The initial load passes false, while the manual refresh passes true, so the caller can
        // tell the two apart.
        onLoadCodes(false)
    }

    // Cleared after each create, so the button stays disabled until a new valid code is typed.
    var createCodeInput by remember { mutableStateOf("") }
    var planModeIndex by remember { mutableIntStateOf(0) } // 0=7D,1=30D,2=Custom,3=Lifetime
    // Used only when the Custom chip is selected, but the value is kept while other chips are
    // chosen.
    var customDaysInput by remember { mutableStateOf("14") }
    var maxUsesInput by remember { mutableStateOf("10") }
    var noteInput by remember { mutableStateOf("Giveaway") }

    // Gates the create button. The field already strips everything but letters and digits, yet
    // isLetterOrDigit also accepts non-Latin letters, which this ASCII-only pattern rejects. For
    // example, "AB-12" is entered as "AB12" and passes, while "ABC" is too short.
    val codeValid = createCodeInput.trim().matches(Regex("^[A-Za-z0-9]{4,24}$"))
    // Blank or zero input falls back to 1. The field allows at most 5 digits, so "99999" is
    // clamped down to 10000.
    val usesValue = (maxUsesInput.toIntOrNull() ?: 1).coerceIn(1, 10000)

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = obsidianSurface),
            border = BorderStroke(1.dp, obsidianBorder)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Create Giveaway / Redeem Code", style = MaterialTheme.typography.titleMedium, color = textPrimary)
                    // Disabled while a load is running, so a second load cannot be started on top
                    // of one that is in progress.
                    IconButton(
                        onClick = { onLoadCodes(true) },
                        enabled = !isLoading
                    ) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh Codes", tint = crimsonGlow)
                    }
                }
                Text(
                    "Each player can claim a code once. Loaded only on demand (zero DB listeners).",
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary
                )
                Spacer(modifier = Modifier.height(10.dp))

                OutlinedTextField(
                    value = createCodeInput,
                    onValueChange = { createCodeInput = it.filter { ch -> ch.isLetterOrDigit() }.uppercase().take(24) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("owner_create_code_input"),
                    label = { Text("Redeem code (e.g. AMBE300)") },
                    placeholder = { Text("4-24 letters or digits") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters
                    )
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The list index is the value stored in planModeIndex, so the order of these
                    // labels must match the when branches in the create button.
                    listOf("7 Days", "30 Days", "Custom", "Lifetime").forEachIndexed { index, label ->
                        FilterChip(
                            selected = planModeIndex == index,
                            onClick = { planModeIndex = index },
                            label = {
                                Text(
                                    label,
                                    modifier = Modifier.fillMaxWidth(),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            },
                            modifier = Modifier.weight(1f),
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = obsidianSurfaceVariant,
                                labelColor = textSecondary,
                                selectedContainerColor = crimsonPrimary,
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The Days field appears only for Custom. Max redeems and Note then share the
                    // row three ways instead of two.
                    if (planModeIndex == 2) {
                        OutlinedTextField(
                            value = customDaysInput,
                            onValueChange = { customDaysInput = it.filter { ch -> ch.isDigit() }.take(4) },
                            modifier = Modifier.weight(1f),
                            label = { Text("Days") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }
                    OutlinedTextField(
                        value = maxUsesInput,
                        onValueChange = { maxUsesInput = it.filter { ch -> ch.isDigit() }.take(5) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Max redeems") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    OutlinedTextField(
                        value = noteInput,
                        onValueChange = { noteInput = it.take(120) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Note") },
                        singleLine = true
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Builds the plan from the selected chip. Lifetime sends true with null days, and
                // every other mode sends false with a day count.
                Button(
                    onClick = {
                        val lifetime = planModeIndex == 3
                        val durationDays = when (planModeIndex) {
                            0 -> 7
                            1 -> 30
                            // Blank Custom input becomes 7 and "0" becomes 1. For example, "5000"
                            // is clamped to 3650.
                            2 -> (customDaysInput.toIntOrNull() ?: 7).coerceIn(1, 3650)
                            else -> null
                        }
                        onCreateCode(
                            createCodeInput,
                            lifetime,
                            durationDays,
                            usesValue,
                            noteInput
                        )
                        createCodeInput = ""
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("owner_create_code_button"),
                    enabled = !isBusy && codeValid,
                    colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.size(8.dp))
                    Text("Create Redeem Code")
                }
            }
        }

        // While loading, the spinner replaces the whole list even when codes already holds earlier
        // results.
        if (isLoading) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = crimsonPrimary)
            }
        } else if (codes.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = obsidianSurface),
                border = BorderStroke(1.dp, obsidianBorder)
            ) {
                Text(
                    "No redeem codes yet. Create one above and share it with users for free Pro.",
                    modifier = Modifier.padding(14.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = textMuted
                )
            }
        } else {
            // Every code gets its own card composed inside the Column, with no lazy list. Each
            // row's test tag embeds the code text.
            codes.forEach { codeRow ->
                val planDesc = if (codeRow.planId == PlanTier.LIFETIME_PRO.id) {
                    "Lifetime Pro"
                } else {
                    "${codeRow.durationDays ?: 7}-Day Pro"
                }
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("redeem_code_row_${codeRow.code}"),
                    shape = MaterialTheme.shapes.medium,
                    colors = CardDefaults.cardColors(containerColor = obsidianSurface),
                    border = BorderStroke(1.dp, if (codeRow.active) crimsonPrimary.copy(alpha = 0.5f) else obsidianBorder)
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(codeRow.code, style = MaterialTheme.typography.titleMedium, color = textPrimary)
                                Text(
                                    "$planDesc • Used ${codeRow.usedCount}/${codeRow.maxUses} • ${codeRow.note.ifBlank { "Giveaway" }}",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = textSecondary
                                )
                            }
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = if (codeRow.active) crimsonPrimaryContainer else obsidianSurfaceVariant
                            ) {
                                Text(
                                    if (codeRow.active) "ACTIVE" else "PAUSED",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (codeRow.active) crimsonGlow else textMuted,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Copy is not gated by isBusy. It only places the code on the system
                            // clipboard under the label "Promo Code" and confirms with a short
                            // Toast.
                            OutlinedButton(
                                onClick = {
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clipboard.setPrimaryClip(ClipData.newPlainText("Promo Code", codeRow.code))
                                    Toast.makeText(context, "Copied ${codeRow.code}", Toast.LENGTH_SHORT).show()
                                },
                                modifier = Modifier.weight(1f).height(48.dp),
                                border = BorderStroke(1.dp, obsidianBorder)
                            ) { Text("Copy") }
                            OutlinedButton(
                                onClick = { onToggleCode(codeRow.code, !codeRow.active) },
                                modifier = Modifier.weight(1f).height(48.dp),
                                enabled = !isBusy,
                                border = BorderStroke(1.dp, obsidianBorder)
                            ) { Text(if (codeRow.active) "Pause" else "Resume", style = MaterialTheme.typography.labelSmall, color = crimsonGlow) }
                            IconButton(
                                onClick = { onDeleteCode(codeRow.code) },
                                enabled = !isBusy
                            ) {
                                Icon(Icons.Filled.Delete, contentDescription = "Delete Code", tint = crimsonGlow)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Form for the single app settings object. Each field starts from appSettings, or from a default
 * AppSettingsConfig when none is loaded yet. Save sends a complete replacement object to
 * onSaveAppSettings.
 */
@Composable
fun OwnerAppSettingsCard(
    appSettings: AppSettingsConfig?,
    isBusy: Boolean,
    onSaveAppSettings: (AppSettingsConfig) -> Unit
) {
    // A null appSettings falls back to the constructor defaults, so the form always has values to
    // show.
    val config = appSettings ?: AppSettingsConfig()
    // Every field below is keyed on config. When a config that is not equal to the previous one
    // arrives, such as after a save or a reload, all fields reset to it and any unsaved edits are
    // lost.
    var latestVersionCodeInput by remember(config) { mutableStateOf(config.latestVersionCode.toString()) }
    var latestVersionNameInput by remember(config) { mutableStateOf(config.latestVersionName) }
    var updateNotesInput by remember(config) { mutableStateOf(config.updateNotes) }
    var updateUrlInput by remember(config) { mutableStateOf(config.updateUrl) }
    var announcementActiveInput by remember(config) { mutableStateOf(config.announcementActive) }
    var announcementInput by remember(config) { mutableStateOf(config.announcementText) }
    var telegramInput by remember(config) { mutableStateOf(config.telegramUrl) }
    var youtubeInput by remember(config) { mutableStateOf(config.youtubeUrl) }
    var instagramInput by remember(config) { mutableStateOf(config.instagramUrl) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("owner_app_settings_card"),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = obsidianSurface),
        border = BorderStroke(1.dp, obsidianBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("App Update, Banner & Community Links", style = MaterialTheme.typography.titleMedium, color = textPrimary)
            Text(
                "Stored in 1 document (app_config/app_settings), fetched once per open (lowest DB load).",
                style = MaterialTheme.typography.bodyMedium,
                color = textSecondary
            )

            Spacer(modifier = Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = latestVersionCodeInput,
                    onValueChange = { latestVersionCodeInput = it.filter { ch -> ch.isDigit() }.take(5) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Version Code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(
                    value = latestVersionNameInput,
                    onValueChange = { latestVersionNameInput = it.take(20) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Version Name") },
                    singleLine = true
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Like most other text fields, this one is capped at 300 characters. On save it is
            // trimmed, and an empty result is stored as an empty string.
            OutlinedTextField(
                value = updateNotesInput,
                onValueChange = { updateNotesInput = it.take(300) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Update Notes") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = updateUrlInput,
                onValueChange = { updateUrlInput = it.take(300) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Update Download URL") },
                placeholder = { Text("https://downloads.example/app.apk") },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Show Announcement Banner on Home", style = MaterialTheme.typography.bodyMedium, color = textPrimary)
                // The toggle is independent of the text below, so the banner can be switched on
                // while its text is empty.
                Switch(
                    checked = announcementActiveInput,
                    onCheckedChange = { announcementActiveInput = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = crimsonPrimary
                    )
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Not single-line, unlike the other fields, so line breaks can be entered. Input is
            // capped at 240 characters.
            OutlinedTextField(
                value = announcementInput,
                onValueChange = { announcementInput = it.take(240) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Announcement Text") },
                placeholder = { Text("Shown as a banner on the home screen") }
            )

            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = telegramInput,
                onValueChange = { telegramInput = it.take(300) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Telegram URL") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = youtubeInput,
                onValueChange = { youtubeInput = it.take(300) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("YouTube URL") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = instagramInput,
                onValueChange = { instagramInput = it.take(300) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Instagram URL") },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))
            // Builds a fresh AppSettingsConfig from the form rather than copying appSettings, so
            // any property not set here takes its constructor default. The form is not cleared
            // afterwards; it reloads only when a new config arrives.
            Button(
                onClick = {
                    onSaveAppSettings(
                        AppSettingsConfig(
                            latestVersionCode = (latestVersionCodeInput.toLongOrNull() ?: 1L).coerceIn(1L, 100000L),
                            latestVersionName = latestVersionNameInput.trim().ifBlank { "1.0" },
                            updateNotes = updateNotesInput.trim(),
                            updateUrl = updateUrlInput.trim(),
                            announcementActive = announcementActiveInput,
                            announcementText = announcementInput.trim(),
                            telegramUrl = telegramInput.trim(),
                            youtubeUrl = youtubeInput.trim(),
                            instagramUrl = instagramInput.trim()
                        )
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("owner_save_app_settings_button"),
                enabled = !isBusy,
                colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
            ) {
                Text("Save App Settings")
            }
        }
    }
}
