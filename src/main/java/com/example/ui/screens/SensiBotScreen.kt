/*
 * Draws the Sensi BOT tab with Jetpack Compose. Users without Pro see a locked card; admins and
 * active Pro users see a chat list, the reply buttons for the current step, and the result cards
 * once settings exist. Bot progress is held outside this screen in SensiBotUiState: the screen
 * reads it, sends every choice back through a callback, and redraws from the next state. The step
 * picks the extra list items and the reply panel, and a keyed effect scrolls to the newest item.
 * Only the save dialog's visibility and its name text are held here, filled by the result cards
 * and sent out through onSaveBotResult.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.BotClawStyle
import com.example.data.model.BotIntensity
import com.example.data.model.BotPlaystyle
import com.example.data.scanner.DeviceDiagnostics
import com.example.data.scanner.SensitivityEngine
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.crimsonPrimaryContainer
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.util.SensiCardShareHelper
import com.example.ui.util.SensiShareCardData
import com.example.ui.viewmodel.BotChatMessage
import com.example.ui.viewmodel.MembershipGateState
import com.example.ui.viewmodel.SensiBotResult
import com.example.ui.viewmodel.SensiBotStep
import com.example.ui.viewmodel.SensiBotUiState

/**
 * Entry composable for the tab. It holds no bot logic: each button calls one of the callbacks, and
 * the caller must supply a new botState for anything to change. onRecoverOldSettings defaults to a
 * no-op, so callers that never offer recovery can leave it out. The Recover button still appears
 * whenever botState.recoverableResult is non-null.
 */
@Composable
fun SensiBotScreen(
    botState: SensiBotUiState,
    diagnostics: DeviceDiagnostics?,
    membershipGate: MembershipGateState,
    isAdmin: Boolean,
    onAnswerStart: (Boolean) -> Unit,
    onRecoverOldSettings: () -> Unit = {},
    onChooseIntensity: (BotIntensity) -> Unit,
    onChoosePlaystyle: (BotPlaystyle) -> Unit,
    onChooseClawStyle: (BotClawStyle) -> Unit,
    onConfirmScan: () -> Unit,
    onRestart: () -> Unit,
    onSaveBotResult: (String) -> Unit,
    onNavigateToMembership: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once here and captured by the copy action below, which needs it for the clipboard
    // service and the Toast.
    val context = LocalContext.current
    // Admins bypass the membership check entirely. For everyone else only
    // MembershipGateState.ActivePro opens the bot, so Loading, PendingReview and every other gate
    // state show the locked card.
    val isProUnlocked = isAdmin || membershipGate is MembershipGateState.ActivePro

    // Remembered so the scroll position survives recomposition. The LazyColumn and the scroll
    // effect below both use this same state object.
    val listState = rememberLazyListState()
    // Plain remember keeps these two values across recompositions only while this screen stays in
    // composition.
    var showSaveDialog by remember { mutableStateOf(false) }
    // Overwritten with a suggested name every time the save dialog is opened, so edits from an
    // earlier opening are not kept.
    var profileNameInput by remember { mutableStateOf("") }

    // Counts the list items that carry content: every message, plus one progress card while
    // SCANNING or GENERATING, plus one result item in RESULT when a result exists. The trailing
    // spacer item is left out on purpose, so the last index is the newest real content. For
    // example, 5 messages during SCANNING give 6, and the scroll target is index 5, the progress
    // card.
    val totalListItems = botState.messages.size +
            (if (botState.step == SensiBotStep.SCANNING || botState.step == SensiBotStep.GENERATING) 1 else 0) +
            (if (botState.step == SensiBotStep.RESULT && botState.result != null) 1 else 0)

    // The effect restarts only when one of these three values changes. A new message, entering or
    // leaving SCANNING, or entering or leaving RESULT each triggers a scroll. Moving from SCANNING
    // to GENERATING also counts, because the scanning flag flips. Progress-percentage updates do
    // not change the key, so they never scroll.
    val scrollKey = Triple(botState.messages.size, botState.step == SensiBotStep.SCANNING, botState.step == SensiBotStep.RESULT)
    LaunchedEffect(scrollKey) {
        // Follows new content only if the user is not scrolling by hand at that moment. With a
        // single message outside SCANNING and RESULT the list stays where it is, so the opening
        // bot message is not scrolled away.
        val shouldFollowLatestContent =
            totalListItems > 0 &&
                !listState.isScrollInProgress &&
                (
                    botState.messages.size > 1 ||
                        botState.step == SensiBotStep.SCANNING ||
                        botState.step == SensiBotStep.RESULT
                    )
        if (shouldFollowLatestContent) {
            // Jumps without animation to the last content item; the bottom spacer after it may
            // remain below the viewport.
            listState.scrollToItem(totalListItems - 1)
        }
    }

    // The content column is capped at 680dp and centred, so on wide screens the chat does not
    // stretch edge to edge.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Locked view: only the header and the membership card are drawn, and no chat state or
        // callbacks are used.
        if (!isProUnlocked) {
            Column(
                modifier = Modifier.widthIn(max = 680.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A null step selects the header's generic subtitle, and the Restart button is
                // hidden.
                SensiBotHeader(step = null, showRestart = false, onRestart = {})
                Spacer(modifier = Modifier.height(14.dp))
                MinimalLockedCard(
                    diagnostics = diagnostics,
                    membershipGate = membershipGate,
                    onNavigateToMembership = onNavigateToMembership,
                    featureName = "Sensi BOT"
                )
            }
        } else {
            // fillMaxSize gives the column a bounded height. The LazyColumn's weight below needs
            // that height to share it with the reply panel.
            Column(
                modifier = Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Restart is hidden before the user has answered the first question, and while a
                // scan or generation is running. It shows on every other step, including DECLINED
                // and RESULT.
                SensiBotHeader(
                    step = botState.step,
                    showRestart = botState.step != SensiBotStep.CONFIRM_START &&
                        botState.step != SensiBotStep.SCANNING &&
                        botState.step != SensiBotStep.GENERATING,
                    onRestart = onRestart
                )

                Spacer(modifier = Modifier.height(10.dp))

            // weight(1f) gives the list all height left after the header and the reply panel, so
            // the panel stays pinned at the bottom while the messages scroll.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keyed by message.id, so ids must be unique within the list; LazyColumn rejects a
                // repeated key. The two content types let bot and user bubbles be reused
                // separately.
                items(
                    items = botState.messages,
                    key = { message -> message.id },
                    contentType = { message -> if (message.isFromBot) "bot_msg" else "user_msg" }
                ) { message ->
                    BotMessageItem(message)
                }

                // A fixed key keeps the same progress card in place while SCANNING changes to
                // GENERATING, rather than creating a new one.
                if (botState.step == SensiBotStep.SCANNING || botState.step == SensiBotStep.GENERATING) {
                    item(key = "bot_working_progress", contentType = "bot_progress") {
                        BotWorkingProgressCard(
                            step = botState.step,
                            progress = botState.scanProgress,
                            text = botState.scanStatusText
                        )
                    }
                }

                // Copied into a local val so the null check below smart-casts it, and the click
                // lambdas capture this exact non-null result.
                val botResult = botState.result
                if (botState.step == SensiBotStep.RESULT && botResult != null) {
                    // Holds all the result cards in one list item. The Save action pre-fills the
                    // dialog with "playstyle label (claw label) • device model" before showing it,
                    // and the Save button in the dialog can then edit that name.
                    item(key = "bot_result_cards", contentType = "bot_result") {
                        BotResultCards(
                            result = botResult,
                            isRestoredFromCache = botState.isRestoredFromCache,
                            onCopyAll = {
                                val s = botResult.settings
                                val textToCopy = buildString {
                                    // The copied text is one header line, four lines of mode and
                                    // values, and then one line per external tweak. It goes to the
                                    // clipboard as plain text, and a short Toast confirms the
                                    // copy.
                                    append("ViveX SENSI BOT — ${botResult.diagnostics.fullDeviceName}\n")
                                    append("Mode: ${botResult.intensity.label} | Playstyle: ${botResult.playstyle.label} | Claw: ${botResult.clawStyle.label}\n")
                                    append("General: ${s.general} | Red Dot: ${s.redDot}\n")
                                    append("2x Scope: ${s.scope2x} | 4x Scope: ${s.scope4x}\n")
                                    append("Sniper: ${s.sniperScope} | Free Look: ${s.freeLook}\n")
                                    // Fire size is written as a percentage, and the DPI value
                                    // carries a "dp" suffix, matching how the result cards show
                                    // them.
                                    append("Fire Button: ${s.fireButtonPercent}% | DPI: ${s.recommendedDpi} dp\n")
                                    // An empty tweak list simply adds no lines after the fixed
                                    // ones.
                                    for (tweak in s.externalTweaks) {
                                        append("${tweak.title}: ${tweak.value}\n")
                                    }
                                }
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("ViveX Sensi BOT Config", textToCopy))
                                Toast.makeText(context, "All settings copied", Toast.LENGTH_SHORT).show()
                            },
                            onOpenSaveDialog = {
                                profileNameInput = "${botResult.playstyle.label} (${botResult.clawStyle.label}) • ${botResult.diagnostics.model}"
                                showSaveDialog = true
                            },
                            onRestart = onRestart
                        )
                    }
                }

                // Always the last item, so the final card is not flush with the list edge. It is
                // excluded from totalListItems, so the scroll effect never targets it.
                item(key = "bottom_spacer", contentType = "spacer") {
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }

                // The reply panel appears only on steps that wait for the user: CONFIRM_START,
                // DECLINED, the three choice steps and CONFIRM_SCAN. While scanning, generating or
                // showing results the list takes the whole height.
                if (botState.step != SensiBotStep.RESULT && botState.step != SensiBotStep.SCANNING && botState.step != SensiBotStep.GENERATING) {
                    // This gap is part of the conditional block, so it vanishes together with the
                    // panel.
                    Spacer(modifier = Modifier.height(8.dp))
                    BotReplyOptionsPanel(
                        step = botState.step,
                        recoverableResult = botState.recoverableResult,
                        onAnswerStart = onAnswerStart,
                        onRecoverOldSettings = onRecoverOldSettings,
                        onChooseIntensity = onChooseIntensity,
                        onChoosePlaystyle = onChoosePlaystyle,
                        onChooseClawStyle = onChooseClawStyle,
                        onConfirmScan = onConfirmScan,
                        onRestart = onRestart
                    )
                }
            }
        }
    }

    // Save dialog
    if (showSaveDialog) {
        // Drawn outside the Box, but an AlertDialog opens in its own window, so its position in
        // this tree does not affect where it appears.
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        onSaveBotResult(profileNameInput)
                        showSaveDialog = false
                    },
                    modifier = Modifier.testTag("bot_confirm_save_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                ) {
                    // Passes the name exactly as typed, with no trimming or emptiness check here,
                    // and then closes the dialog.
                    Text("Save", color = Color.White)
                }
            },
            dismissButton = {
                TextButton(onClick = { showSaveDialog = false }) {
                    // Cancel and a tap outside both just hide the dialog; nothing is saved.
                    Text("Cancel", color = textMuted)
                }
            },
            title = { Text("Save Settings", color = textPrimary, style = MaterialTheme.typography.titleLarge) },
            text = {
                OutlinedTextField(
                    value = profileNameInput,
                    onValueChange = { profileNameInput = it },
                    modifier = Modifier.fillMaxWidth().testTag("bot_save_name_input"),
                    singleLine = true,
                    label = { Text("Profile name") }
                )
            },
            containerColor = obsidianSurface
        )
    }
}

/**
 * Lays out a whole result in fixed order: device summary, the six sensitivity bars with
 * copy/save/share, the fire-size and DPI cards, the phone-settings checklist, and a New Scan
 * button. It keeps no state. Copy and Save are delegated to the caller, while Share is handled
 * here directly from the result values.
 */
@Composable
private fun BotResultCards(
    result: SensiBotResult,
    isRestoredFromCache: Boolean,
    onCopyAll: () -> Unit,
    onOpenSaveDialog: () -> Unit,
    onRestart: () -> Unit
) {
    // Short aliases; every card below reads only from these two objects plus the three labels on
    // result.
    val settings = result.settings
    val diag = result.diagnostics

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Card 1: Diagnostic summary
        Card(
            modifier = Modifier.fillMaxWidth().testTag("bot_scan_summary_card"),
            colors = CardDefaults.cardColors(containerColor = obsidianSurface),
            border = BorderStroke(1.dp, obsidianBorder),
            shape = MaterialTheme.shapes.medium
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Scanned Phone Info", color = textPrimary, style = MaterialTheme.typography.titleMedium)
                        // Shown only when the caller marks the result as restored from cache
                        // rather than freshly computed.
                        if (isRestoredFromCache) {
                            Text("Restored from device storage", color = crimsonGlow, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // The "/100" is fixed text; conditionScore is shown as given, without
                    // clamping.
                    Text(
                        "Score ${diag.conditionScore}/100",
                        color = crimsonGlow,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "${diag.fullDeviceName} • ${diag.androidVersion}",
                    color = textPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Mixes the active and maximum refresh rate with smallestWidthDp, which is
                // labelled DPI here, as in the DPI card below.
                Text(
                    "RAM: ${diag.ramSummary} • Screen: ${diag.activeRefreshHz}Hz (Max ${diag.maxRefreshHz}Hz) • DPI: ${diag.smallestWidthDp}dp",
                    color = textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
                // The gyroscope flag is shown as a plain Yes or No.
                Text(
                    "Temp: ${diag.batteryTempC}°C (${diag.thermalStatusLabel}) • Gyroscope: ${if (diag.hasGyroscope) "Yes" else "No"}",
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // Card 2: Key sensitivity settings + actions
        Card(
            modifier = Modifier.fillMaxWidth().testTag("bot_sensitivity_result_card"),
            colors = CardDefaults.cardColors(containerColor = obsidianSurface),
            border = BorderStroke(1.dp, crimsonPrimary.copy(alpha = 0.6f)),
            shape = MaterialTheme.shapes.large
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Sensitivity Settings", color = textPrimary, style = MaterialTheme.typography.titleMedium)
                    // The chip repeats the three chosen options, so a copied or screenshotted card
                    // shows which answers produced these values.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = crimsonPrimaryContainer
                    ) {
                        Text(
                            text = "${result.intensity.label} • ${result.playstyle.label} • ${result.clawStyle.label}",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = crimsonGlow,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Six label/value pairs in a fixed order, each drawn as a bar on the 0..200 scale.
                // Fire size and DPI are shown separately further down.
                listOf(
                    "General" to settings.general,
                    "Red Dot" to settings.redDot,
                    "2x Scope" to settings.scope2x,
                    "4x Scope" to settings.scope4x,
                    "Sniper Scope" to settings.sniperScope,
                    "Free Look" to settings.freeLook
                ).forEach { (label, value) ->
                    MinimalSensiBar(label = label, value = value)
                }

                Spacer(modifier = Modifier.height(14.dp))

                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Copy and Save split the row equally through weight(1f).
                    Button(
                        onClick = onCopyAll,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .testTag("bot_copy_all_button"),
                        colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary),
                        shape = MaterialTheme.shapes.small
                    ) {
                        Text("Copy Settings", color = Color.White, style = MaterialTheme.typography.labelSmall)
                    }
                    OutlinedButton(
                        onClick = onOpenSaveDialog,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .testTag("bot_save_preset_button"),
                        border = BorderStroke(1.dp, obsidianBorder),
                        shape = MaterialTheme.shapes.small
                    ) {
                        Text("Save", color = textPrimary, style = MaterialTheme.typography.labelSmall)
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                // Read inside this composable because the share click below needs a Context, and
                // BotResultCards gets none from its caller.
                val context = LocalContext.current
                // Sends the helper the mode, profile line, device name, the six values, fire size
                // and DPI. The external tweaks and the diagnostics details are not included,
                // unlike in the copied text.
                OutlinedButton(
                    onClick = {
                        SensiCardShareHelper.shareSensiCardPng(
                            context,
                            SensiShareCardData(
                                modeTitle = "Sensi BOT • ${result.playstyle.label}",
                                profileName = "${result.intensity.label} • ${result.clawStyle.label}",
                                deviceName = diag.fullDeviceName,
                                general = settings.general,
                                redDot = settings.redDot,
                                scope2x = settings.scope2x,
                                scope4x = settings.scope4x,
                                sniper = settings.sniperScope,
                                freeLook = settings.freeLook,
                                fireSize = settings.fireButtonPercent,
                                dpi = settings.recommendedDpi
                            )
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("bot_share_card_button"),
                    border = BorderStroke(1.dp, crimsonPrimary.copy(alpha = 0.6f)),
                    shape = MaterialTheme.shapes.small
                ) {
                    Text("Share WhatsApp Card", color = textPrimary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // Fire size + DPI row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The two cards share the row equally through weight(1f).
            Card(
                modifier = Modifier.weight(1f),
                colors = CardDefaults.cardColors(containerColor = obsidianSurface),
                border = BorderStroke(1.dp, obsidianBorder),
                shape = MaterialTheme.shapes.medium
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("Fire Button Size", color = textMuted, style = MaterialTheme.typography.labelSmall)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "${settings.fireButtonPercent}%",
                        color = crimsonGlow,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Text(
                        "${result.playstyle.label} • ${result.clawStyle.label}",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            Card(
                modifier = Modifier.weight(1f),
                colors = CardDefaults.cardColors(containerColor = obsidianSurface),
                border = BorderStroke(1.dp, obsidianBorder),
                shape = MaterialTheme.shapes.medium
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("Recommended DPI", color = textMuted, style = MaterialTheme.typography.labelSmall)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("${settings.recommendedDpi} dp", color = textPrimary, style = MaterialTheme.typography.headlineMedium)
                    // The engine works out the percentage from the stock smallest width and the
                    // recommended value; how it rounds or signs the result is decided there.
                    val percent = SensitivityEngine.computeDpiDeltaPercent(
                        settings.stockSmallestWidthDp,
                        settings.recommendedDpi
                    )
                    // The "+" is literal text placed before whatever number the engine returns.
                    Text("Stock ${settings.stockSmallestWidthDp} (+$percent%)", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Card 4: External settings checklist
        Card(
            modifier = Modifier.fillMaxWidth().testTag("bot_phone_settings_card"),
            colors = CardDefaults.cardColors(containerColor = obsidianSurface),
            border = BorderStroke(1.dp, obsidianBorder),
            shape = MaterialTheme.shapes.large
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    "Phone Settings (${diag.model})",
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Checked from your device settings & hardware",
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall
                )

                Spacer(modifier = Modifier.height(10.dp))

                // A divider goes before every tweak except the first, so dividers appear only
                // between rows. An empty list leaves just the title and the subtitle.
                settings.externalTweaks.forEachIndexed { index, tweak ->
                    if (index > 0) {
                        HorizontalDivider(
                            color = obsidianBorder,
                            modifier = Modifier.padding(vertical = 10.dp)
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(tweak.title, color = textPrimary, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        Spacer(modifier = Modifier.width(8.dp))
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = crimsonPrimaryContainer
                        ) {
                            Text(
                                text = tweak.value,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = crimsonGlow,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    // The detected current value appears only when it is non-blank.
                    if (tweak.currentDetected.isNotBlank()) {
                        Spacer(modifier = Modifier.height(3.dp))
                        Text("Current on phone: ${tweak.currentDetected}", color = textMuted, style = MaterialTheme.typography.labelSmall)
                    }
                    Spacer(modifier = Modifier.height(3.dp))
                    // The reason line is always drawn, even when it is blank.
                    Text(tweak.reason, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Scan again button
        OutlinedButton(
            onClick = onRestart,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .testTag("bot_new_scan_button"),
            border = BorderStroke(1.dp, obsidianBorder),
            shape = MaterialTheme.shapes.medium
        ) {
            // Calls the same onRestart as the header's Restart button.
            Text("New Scan", color = textPrimary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Title row of the bot tab. The step line is left out when step is null (the locked view).
 */
@Composable
private fun SensiBotHeader(step: SensiBotStep?, showRestart: Boolean, onRestart: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Sensi BOT", color = textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(
                text = when (step) {
                    null -> "Custom sensitivity built from your phone's hardware"
                    SensiBotStep.CONFIRM_START, SensiBotStep.DECLINED -> "Chat with the bot to start"
                    SensiBotStep.CHOOSE_INTENSITY -> "Step 1 of 4 • Intensity"
                    SensiBotStep.CHOOSE_PLAYSTYLE -> "Step 2 of 4 • Playstyle"
                    SensiBotStep.CHOOSE_CLAW -> "Step 3 of 4 • Claw style"
                    SensiBotStep.CONFIRM_SCAN -> "Step 4 of 4 • Confirm scan"
                    SensiBotStep.SCANNING -> "Scanning your phone..."
                    SensiBotStep.GENERATING -> "Generating settings..."
                    SensiBotStep.RESULT -> "Your calibrated settings"
                },
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The caller decides visibility; the locked view always passes false.
        if (showRestart) {
            TextButton(onClick = onRestart, modifier = Modifier.testTag("bot_restart")) {
                Text("Restart", color = crimsonGlow, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Shown instead of the bot when the user has no Pro access. Tells the gate state and opens the
 * membership screen.
 */
@Composable
private fun MinimalLockedCard(
    diagnostics: DeviceDiagnostics?,
    membershipGate: MembershipGateState,
    onNavigateToMembership: () -> Unit,
    featureName: String
) {
    // Picks the title and message from the gate state. PendingReview quotes the UTR only when a
    // request exists and its UTR is non-blank; otherwise it falls back to the generic waiting
    // text. Rejected and Revoked show their reason as given. Every state not listed here gets the
    // generic Pro-required text.
    val (title, message) = when (membershipGate) {
        is MembershipGateState.UnverifiedEmail ->
            "Verify Your Email" to "$featureName needs a verified Google account before Pro can be activated."
        is MembershipGateState.PendingReview ->
            "Payment Under Review" to (membershipGate.request?.utrNumber?.takeIf { it.isNotBlank() }
                ?.let { "Your payment (UTR $it) is waiting for admin approval. $featureName unlocks once it is approved." }
                ?: "Your payment is waiting for admin approval. $featureName unlocks once it is approved.")
        is MembershipGateState.Rejected -> "Request Rejected" to membershipGate.reason
        is MembershipGateState.Revoked -> "Pro Access Revoked" to membershipGate.reason
        is MembershipGateState.Loading -> "Checking Membership" to "Loading your membership status..."
        else -> "Pro Membership Required" to "$featureName is available only for active Pro accounts."
    }
    Card(
        modifier = Modifier.fillMaxWidth().testTag("bot_locked_card"),
        colors = CardDefaults.cardColors(containerColor = obsidianSurface),
        border = BorderStroke(1.dp, obsidianBorder),
        shape = MaterialTheme.shapes.large
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(title, color = textPrimary, style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(6.dp))
            Text(message, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            // Diagnostics may still be null in the locked view, and then the device line is left
            // out.
            if (diagnostics != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "Device: ${diagnostics.fullDeviceName} • RAM: ${diagnostics.ramSummary}",
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The only action in the locked view; it just calls onNavigateToMembership.
            Button(
                onClick = onNavigateToMembership,
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("bot_open_membership_button"),
                colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary),
                shape = MaterialTheme.shapes.small
            ) {
                Text("Open Membership", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * One chat bubble: the bot's on the left, the user's on the right.
 */
@Composable
private fun BotMessageItem(message: BotChatMessage) {
    // Alignment comes from isFromBot alone: bot bubbles sit at the start, user bubbles at the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.isFromBot) Arrangement.Start else Arrangement.End
    ) {
        // Bubbles are capped at 300dp, so long text wraps inside the bubble. The test tag includes
        // the message id, so each bubble can be found on its own.
        Surface(
            modifier = Modifier.widthIn(max = 300.dp).testTag("bot_msg_${message.id}"),
            shape = RoundedCornerShape(12.dp),
            color = if (message.isFromBot) obsidianSurface else crimsonPrimaryContainer,
            border = BorderStroke(1.dp, if (message.isFromBot) obsidianBorder else crimsonPrimary.copy(alpha = 0.6f))
        ) {
            Text(
                text = message.text,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = textPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Progress card shown while SCANNING and GENERATING.
 */
@Composable
private fun BotWorkingProgressCard(step: SensiBotStep, progress: Float, text: String) {
    // Both working steps share this card; only the title changes between scanning and generating.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("bot_progress_card"),
        colors = CardDefaults.cardColors(containerColor = obsidianSurface),
        border = BorderStroke(1.dp, obsidianBorder),
        shape = MaterialTheme.shapes.medium
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    if (step == SensiBotStep.GENERATING) "Generating Settings" else "Scanning Device",
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                // Clamped before it is scaled, and toInt truncates. For example 0.427 shows 42%,
                // 1.3 shows 100% and −0.2 shows 0%.
                Text("${(progress.coerceIn(0f, 1f) * 100).toInt()}%", color = crimsonGlow, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The lambda form reads the clamped value when drawing, matching the percentage text.
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = crimsonPrimary,
                trackColor = obsidianBorder
            )
            // A blank status text hides the extra line rather than leaving an empty gap.
            if (text.isNotBlank()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(text, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * The replies the current step accepts.
 */
@Composable
private fun BotReplyOptionsPanel(
    step: SensiBotStep,
    recoverableResult: SensiBotResult?,
    onAnswerStart: (Boolean) -> Unit,
    onRecoverOldSettings: () -> Unit,
    onChooseIntensity: (BotIntensity) -> Unit,
    onChoosePlaystyle: (BotPlaystyle) -> Unit,
    onChooseClawStyle: (BotClawStyle) -> Unit,
    onConfirmScan: () -> Unit,
    onRestart: () -> Unit
) {
    // Buttons stack with 8dp gaps. The choice steps list one full-width button per enum entry.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("bot_reply_panel"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The else branch covers SCANNING, GENERATING and RESULT, which the caller never passes. A
        // new step added to SensiBotStep would fall into it and show no buttons, with no compile
        // error.
        when (step) {
            SensiBotStep.CONFIRM_START -> {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Yes and No split the row equally; only Yes uses the filled primary style.
                    BotReplyButton("Yes", "bot_reply_yes", Modifier.weight(1f), primary = true) { onAnswerStart(true) }
                    BotReplyButton("No", "bot_reply_no", Modifier.weight(1f)) { onAnswerStart(false) }
                }
                // The recover button depends only on whether a recoverable result exists. The
                // callback takes no argument, so the caller decides what to restore.
                if (recoverableResult != null) {
                    BotReplyButton("Recover old settings", "bot_recover_old", Modifier.fillMaxWidth(), onClick = onRecoverOldSettings)
                }
            }
            // One button per BotIntensity entry, in declaration order. The test tag uses
            // intensity.id here, while the other two choice steps use the enum name.
            SensiBotStep.CHOOSE_INTENSITY -> BotIntensity.entries.forEach { intensity ->
                BotReplyButton(intensity.label, "bot_intensity_${intensity.id}", Modifier.fillMaxWidth()) { onChooseIntensity(intensity) }
            }
            // The description is joined to the label in the button text, so long descriptions make
            // the button text longer.
            SensiBotStep.CHOOSE_PLAYSTYLE -> BotPlaystyle.entries.forEach { playstyle ->
                BotReplyButton("${playstyle.label} • ${playstyle.description}", "bot_playstyle_${playstyle.name}", Modifier.fillMaxWidth()) {
                    onChoosePlaystyle(playstyle)
                }
            }
            // Built the same way as playstyle, using the claw subtitle.
            SensiBotStep.CHOOSE_CLAW -> BotClawStyle.entries.forEach { claw ->
                BotReplyButton("${claw.label} • ${claw.subtitle}", "bot_claw_${claw.name}", Modifier.fillMaxWidth()) {
                    onChooseClawStyle(claw)
                }
            }
            // The last confirmation before the scan begins; onConfirmScan is expected to move the
            // state into SCANNING.
            SensiBotStep.CONFIRM_SCAN ->
                BotReplyButton("Yes, scan my phone", "bot_confirm_scan", Modifier.fillMaxWidth(), primary = true, onClick = onConfirmScan)
            // After the user says No, this single button calls onRestart, the same action as the
            // header's Restart.
            SensiBotStep.DECLINED ->
                BotReplyButton("Start Again", "bot_start_again", Modifier.fillMaxWidth(), primary = true, onClick = onRestart)
            else -> Unit
        }
    }
}

/**
 * Shared 48dp reply button. The caller's modifier sets the width or weight, and the height and
 * test tag are added after it.
 */
@Composable
private fun BotReplyButton(
    text: String,
    tag: String,
    modifier: Modifier,
    primary: Boolean = false,
    onClick: () -> Unit
) {
    // Primary buttons are filled crimson with white text; the rest are outlined with the neutral
    // border.
    if (primary) {
        Button(
            onClick = onClick,
            modifier = modifier.height(48.dp).testTag(tag),
            colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary),
            shape = MaterialTheme.shapes.small
        ) {
            Text(text, color = Color.White, style = MaterialTheme.typography.labelSmall)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(48.dp).testTag(tag),
            border = BorderStroke(1.dp, obsidianBorder),
            shape = MaterialTheme.shapes.small
        ) {
            Text(text, color = textPrimary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * One labelled sensitivity value with a bar on the 0..200 scale.
 */
@Composable
private fun MinimalSensiBar(label: String, value: Int) {
    // Label and number sit on one row, with the bar underneath.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(label, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            Text("$value", color = textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Divides by 200 and clamps, so 150 fills 0.75 of the bar. Values above 200 fill it
        // completely and negatives leave it empty, while the text above still shows the raw
        // number.
        LinearProgressIndicator(
            progress = { (value / 200f).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = crimsonPrimary,
            trackColor = obsidianBorder
        )
    }
}
