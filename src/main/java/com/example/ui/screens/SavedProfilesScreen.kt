/*
 * Shows the user's saved sensitivity presets as cards, but only when the account is an admin or
 * has active Pro membership. SavedProfilesScreen chooses one of three views from its parameters: a
 * locked card that links to membership, an empty-state card, or a lazy list of SavedPresetCard
 * items. Each card builds a tag line from the profile's labels. It shows the six sensitivity
 * values through PresetStatCell in two rows of three, then the fire button size and DPI. Copy puts
 * the preset code on the system clipboard. Delete only hands the profile id to the caller, and the
 * caller must remove it from the list. The screen keeps no state of its own and redraws from
 * whatever it is given.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.model.Playstyle
import com.example.data.model.SavedSensitivityProfile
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
 * Stateless entry point for the screen. The membership gate and the admin flag decide access, the
 * profiles list decides what is shown, and the only side effect run here is the clipboard copy.
 * Deletion and navigation go out through the two callbacks.
 */
@Composable
fun SavedProfilesScreen(
    membershipGate: MembershipGateState,
    isAdmin: Boolean,
    profiles: List<SavedSensitivityProfile>,
    onDeleteProfile: (String) -> Unit,
    onNavigateToMembership: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read during composition because the copy lambda runs later from a click.
    // CompositionLocal values such as LocalContext.current can only be read inside a composable.
    val context = LocalContext.current
    // The admin flag overrides membership. Any gate state other than ActivePro locks the screen,
    // and then no profiles are shown even if the list is not empty.
    val isProUnlocked =
        isAdmin || membershipGate is MembershipGateState.ActivePro

    // TopCenter alignment together with the column's 680dp width cap keeps content centred on wide
    // screens. On a 1000dp-wide tablet the column stays 680dp wide, with the leftover space split
    // evenly on each side.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxSize()
        ) {
            Text(
                text = "Saved Presets",
                style = MaterialTheme.typography.titleMedium,
                color = textPrimary
            )
            Text(
                text = "Your saved ViveX & Sensi BOT configurations",
                style = MaterialTheme.typography.bodyMedium,
                color = textSecondary
            )
            Spacer(Modifier.height(12.dp))

            // The gate is checked before emptiness. A locked user who still has saved profiles
            // sees the lock card, not the list. The empty-state card can only appear for unlocked
            // users.
            if (!isProUnlocked) {
                // The fixed test tag lets UI tests assert that the locked view is showing.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profiles_locked_card"),
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(containerColor = obsidianSurface),
                    border = BorderStroke(1.dp, obsidianBorder)
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The lock icon is decorative, so it has no content description and screen
                        // readers skip it in favour of the title text below.
                        Icon(
                            imageVector = Icons.Default.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = crimsonPrimary
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "Pro Membership Required",
                            style = MaterialTheme.typography.titleLarge,
                            color = textPrimary
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "Saved sensitivity presets are available only for active Pro accounts.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(16.dp))
                        // The button only navigates. The screen switches to the list on its own
                        // once the caller passes an ActivePro gate and it recomposes.
                        Button(
                            onClick = onNavigateToMembership,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                        ) {
                            Text("Open Membership", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            } else if (profiles.isEmpty()) {
                // Empty-state card, shown only for unlocked users with zero profiles. It has no
                // test tag, unlike the locked card.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(containerColor = obsidianSurface),
                    border = BorderStroke(1.dp, obsidianBorder)
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "No saved presets yet",
                            style = MaterialTheme.typography.titleLarge,
                            color = textPrimary
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "Generate the Fast Sensitivity Code or ViveX Code, then tap Save this preset.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // LazyColumn composes only the cards currently on screen, so long preset lists
                // stay cheap. The 12dp spacing is placed between items only, not before the first
                // or after the last.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying by profile id keeps each item's composition tied to its profile when
                    // another profile is deleted or the list is reordered. Ids must be unique
                    // within the list, because Compose rejects a duplicate key in a lazy list.
                    // Every item shares one content type, so compositions can be reused across
                    // items.
                    items(
                        count = profiles.size,
                        key = { index -> profiles[index].id },
                        contentType = { "saved_preset_card" }
                    ) { index ->
                        val profile = profiles[index]
                        // onCopy fetches the ClipboardManager system service and sets a plain-text
                        // clip whose body is the profile's presetCode, then shows a short toast.
                        // onDelete forwards the id unchanged, and the card disappears only when
                        // the caller passes a new list without it.
                        SavedPresetCard(
                            profile = profile,
                            onCopy = {
                                val clipboard =
                                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(
                                    ClipData.newPlainText("Saved ViveX Preset", profile.presetCode)
                                )
                                Toast.makeText(
                                    context,
                                    "Preset copied successfully.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                            onDelete = { onDeleteProfile(profile.id) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one preset. The header has the name, device, score and tag line beside the copy and
 * delete buttons. Below a divider come the six sensitivity cells, then the fire button and DPI
 * pair. The card does no work for its buttons and just calls the lambdas it is given.
 */
@Composable
private fun SavedPresetCard(
    profile: SavedSensitivityProfile,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The stored playstyle id is turned into display text by Playstyle.displayLabelForId. Whatever
    // it returns becomes the middle part of the tag line, and a null result is dropped.
    val style = Playstyle.displayLabelForId(profile.playstyle)
    // Blank labels are mapped to null so that listOfNotNull drops them and no stray separator
    // appears. With source "A", style "B" and a blank intensity, combinedTags is "A • B". If every
    // part is missing, it is an empty string and the pill shows only its padding.
    val source = profile.sourceLabel.ifBlank { null }
    val intensity = profile.intensityLabel.ifBlank { null }
    val combinedTags = listOfNotNull(source, style, intensity).joinToString(" • ")

    // The test tag includes the profile id so tests can pick out one card among many.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("saved_preset_card_${profile.id}"),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = obsidianSurface),
        border = BorderStroke(1.dp, obsidianBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The weight makes the text column take all the width left after the two icon
                // buttons, which keeps the buttons pinned to the right edge even with long names.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = profile.profileName,
                        style = MaterialTheme.typography.titleMedium,
                        color = textPrimary
                    )
                    Spacer(Modifier.height(4.dp))
                    // The device model and hardware score are printed through their string forms,
                    // with no rounding or formatting applied here.
                    Text(
                        "${profile.deviceModel} • Score ${profile.hardwareScore}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = textSecondary
                    )
                    Spacer(Modifier.height(6.dp))
                    Surface(
                        color = crimsonPrimaryContainer,
                        shape = RoundedCornerShape(6.dp)
                    ) {
                        Text(
                            text = combinedTags,
                            color = crimsonGlow,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                }
                Row {
                    // Each button's test tag carries the profile id, matching the card's tag, so a
                    // test can press copy or delete on a specific preset.
                    IconButton(
                        onClick = onCopy,
                        modifier = Modifier.testTag("copy_saved_preset_${profile.id}")
                    ) {
                        Icon(
                            imageVector = Icons.Default.ContentCopy,
                            contentDescription = "Copy",
                            tint = crimsonGlow
                        )
                    }
                    IconButton(
                        onClick = onDelete,
                        modifier = Modifier.testTag("delete_saved_preset_${profile.id}")
                    ) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = "Delete",
                            tint = textSecondary
                        )
                    }
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = obsidianBorder)

            // The six values are split into two rows of three, and every cell has weight 1f so
            // they share the row equally. In a 300dp row the two 8dp gaps leave 284dp, so each
            // cell is about 94.7dp wide.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                PresetStatCell(
                    label = "General",
                    value = profile.generalSensi.toString(),
                    modifier = Modifier.weight(1f)
                )
                PresetStatCell(
                    label = "Red Dot",
                    value = profile.redDotSensi.toString(),
                    modifier = Modifier.weight(1f)
                )
                PresetStatCell(
                    label = "2x Scope",
                    value = profile.scope2xSensi.toString(),
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                PresetStatCell(
                    label = "4x Scope",
                    value = profile.scope4xSensi.toString(),
                    modifier = Modifier.weight(1f)
                )
                PresetStatCell(
                    label = "Sniper",
                    value = profile.sniperSensi.toString(),
                    modifier = Modifier.weight(1f)
                )
                PresetStatCell(
                    label = "Free Look",
                    value = profile.freeLookSensi.toString(),
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The fire button and DPI boxes each take half the row. The fire button box alone
                // has a crimson border at 45% alpha, which sets it apart from the DPI box with its
                // normal border.
                Surface(
                    color = obsidianSurfaceVariant,
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, crimsonPrimary.copy(alpha = 0.45f)),
                    modifier = Modifier.weight(1f)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text("Fire Button", style = MaterialTheme.typography.labelSmall, color = textSecondary)
                        Spacer(Modifier.width(4.dp))
                        // fireButtonSize is shown with a percent sign appended, so the stored
                        // value is expected to already be a percentage.
                        Text(
                            "${profile.fireButtonSize}%",
                            style = MaterialTheme.typography.titleMedium,
                            color = crimsonGlow,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Surface(
                    color = obsidianSurfaceVariant,
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, obsidianBorder),
                    modifier = Modifier.weight(1f)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text("DPI", style = MaterialTheme.typography.labelSmall, color = textSecondary)
                        Spacer(Modifier.width(4.dp))
                        // recommendedDpi is printed with a " dp" suffix exactly as stored, without
                        // any unit conversion.
                        Text(
                            "${profile.recommendedDpi} dp",
                            style = MaterialTheme.typography.titleMedium,
                            color = textPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * One labelled value with the label in muted text above the value. The caller passes the weight
 * through the modifier, so the parent row decides each cell's width.
 */
@Composable
private fun PresetStatCell(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Surface(
        color = obsidianSurfaceVariant,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, obsidianBorder),
        modifier = modifier
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = textMuted)
            Spacer(Modifier.height(2.dp))
            Text(value, style = MaterialTheme.typography.titleMedium, color = textPrimary, fontWeight = FontWeight.SemiBold)
        }
    }
}
