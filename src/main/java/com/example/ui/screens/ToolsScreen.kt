/*
 * Renders the Pro Tools tab: a header, then either a locked card or a row of sub-tab chips above
 * the one selected tool. The weapon guide and DPI tools get their numbers from SensiToolsEngine,
 * fed by the diagnostics, preset and calibrated settings passed in. The drag pad reads raw touch
 * input through trackTouchDrag and touchDragGesture, which write the trail, label, rating and tip
 * into state holders owned by DragPadTool. ToolChip, ToolValueRow and ToolCard give all three
 * tools the same chip, row and card styling. Each tool keeps its own remembered state, and that
 * state is dropped when another sub-tab is selected and the tool leaves composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.model.ViveXPreset
import com.example.data.scanner.CalibratedSettings
import com.example.data.scanner.DeviceDiagnostics
import com.example.data.scanner.DpiConversionResult
import com.example.data.scanner.SensiToolsEngine
import com.example.ui.theme.AmberWarning
import com.example.ui.theme.AmberWarningContainer
import com.example.ui.theme.CrimsonGlow
import com.example.ui.theme.CrimsonPrimaryContainer
import com.example.ui.theme.CyberMint
import com.example.ui.theme.CyberMintContainer
import com.example.ui.theme.ObsidianSurfaceVariant
import com.example.ui.theme.TextMuted
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.obsidianSurfaceVariant
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.viewmodel.MembershipGateState
import kotlin.math.abs

/**
 * Visible only in this file; the label is the tab's display text.
 */
private enum class ToolSubTab(val label: String) {
    /**
     * Entry order sets the left-to-right order of the sub-tab chips.
     */
    WEAPONS("Weapons"),
    DPI_CONVERTER("DPI Tool"),
    DRAG_TESTER("Drag Pad")
}

/**
 * Visible only in this file. Each rating pairs its label with a text colour and a darker container
 * colour drawn from the same palette family.
 */
private enum class DragRating(val label: String, val textColor: Color, val containerColor: Color) {
    /**
     * IDLE is both the starting value and the rating given to a drag too short to measure.
     */
    IDLE("Ready", TextMuted, ObsidianSurfaceVariant),
    TOO_SLOW("Too Slow", AmberWarning, AmberWarningContainer),
    GOOD_CONTROL("Good Control", CyberMint, CyberMintContainer),
    PRO_ONE_TAP("Pro One-Tap", CrimsonGlow, CrimsonPrimaryContainer)
}

/**
 * Stateless Tools tab for Pro users: weapon drag guides, the DPI sensitivity converter and the
 * drag pad. Users without Pro access see the locked card instead.
 */
@Composable
fun ToolsScreen(
    diagnostics: DeviceDiagnostics?,
    activeViveXPreset: ViveXPreset?,
    calibratedSettings: CalibratedSettings?,
    membershipGate: MembershipGateState,
    isOwnerDevice: Boolean,
    onNavigateToMembership: () -> Unit,
    modifier: Modifier = Modifier
) {
    // An owner device gets the tools whatever its membership. Otherwise only the ActivePro gate
    // state opens them, and every other gate state shows the locked card.
    val hasProAccess = isOwnerDevice || membershipGate is MembershipGateState.ActivePro
    // The chosen sub-tab starts at WEAPONS and survives recomposition, but not leaving
    // composition.
    var selectedTab by remember { mutableStateOf(ToolSubTab.WEAPONS) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // This column scrolls vertically and is capped at 680dp wide; the outer box centres it at
        // the top.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column {
                Text("Pro Tools", style = MaterialTheme.typography.titleMedium, color = textPrimary)
                Text(
                    "Weapon drag guides, DPI converter and drag practice",
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary
                )
            }
            if (!hasProAccess) {
                ProLockedCard(
                    tag = "tools_locked_card",
                    message = "Weapon guides, the DPI converter and the drag pad are available only for active Pro accounts.",
                    onNavigateToMembership = onNavigateToMembership
                )
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // weight(1f) splits the row equally among the three chips. Each test tag uses
                    // the lower-cased enum name, e.g. DPI_CONVERTER gives
                    // tools_subtab_dpi_converter.
                    ToolSubTab.entries.forEach { tab ->
                        ToolChip(
                            label = tab.label,
                            selected = tab == selectedTab,
                            onClick = { selectedTab = tab },
                            modifier = Modifier.weight(1f).testTag("tools_subtab_${tab.name.lowercase()}")
                        )
                    }
                }
                // Only the selected tool is composed, so switching away discards that tool's typed
                // inputs, result or drag trail.
                when (selectedTab) {
                    ToolSubTab.WEAPONS -> WeaponGuidesTool(diagnostics)
                    ToolSubTab.DPI_CONVERTER -> DpiConverterTool(diagnostics, activeViveXPreset, calibratedSettings)
                    ToolSubTab.DRAG_TESTER -> DragPadTool()
                }
            }
        }
    }
}

@Composable
private fun WeaponGuidesTool(diagnostics: DeviceDiagnostics?) {
    // The guides are recomputed only when diagnostics changes.
    val guides = remember(diagnostics) { SensiToolsEngine.generateWeaponGuides(diagnostics) }
    // selectedId is not keyed on diagnostics, so after the guides are regenerated it may name an
    // id that no longer exists. The lookup below then falls back to the first guide.
    var selectedId by remember { mutableStateOf(guides.first().id) }
    val guide = guides.firstOrNull { it.id == selectedId } ?: guides.first()

    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        guides.forEach { entry ->
            ToolChip(
                label = entry.shortTabName,
                selected = entry.id == guide.id,
                onClick = { selectedId = entry.id },
                modifier = Modifier.testTag("weapon_chip_${entry.id}")
            )
        }
    }
    ToolCard(tag = "weapon_guide_card") {
        Text(guide.weaponName, style = MaterialTheme.typography.titleMedium, color = textPrimary)
        Text("${guide.category} • ${guide.rangeLabel}", style = MaterialTheme.typography.labelSmall, color = crimsonGlow)
        Spacer(Modifier.height(8.dp))
        // Each pair becomes one label-value row, and the third row always shows the guide's fire
        // button value.
        listOf(
            guide.primaryLabel to guide.primaryValue,
            guide.secondaryLabel to guide.secondaryValue,
            "Fire Button" to guide.fireButtonValue
        ).forEach { (label, value) -> ToolValueRow(label, value) }
        Spacer(Modifier.height(8.dp))
        Text(guide.dragMove, style = MaterialTheme.typography.bodyMedium, color = textPrimary)
        Text(guide.proTip, style = MaterialTheme.typography.bodyMedium, color = textSecondary)
    }
}

@Composable
private fun DpiConverterTool(
    diagnostics: DeviceDiagnostics?,
    activeViveXPreset: ViveXPreset?,
    calibratedSettings: CalibratedSettings?
) {
    // This is keyed on all three inputs, so new inputs rebuild the field texts and replace
    // anything the user typed. Each field prefers the calibrated value, then the preset or
    // diagnostics value, and starts blank when both are null.
    val fields = remember(diagnostics, activeViveXPreset, calibratedSettings) {
        listOf(
            Triple("dpi_general_input", "General", calibratedSettings?.general ?: activeViveXPreset?.general),
            Triple("dpi_red_dot_input", "Red Dot", calibratedSettings?.redDot ?: activeViveXPreset?.redDot),
            Triple("dpi_scope2x_input", "2x Scope", calibratedSettings?.scope2x ?: activeViveXPreset?.scope2x),
            Triple("dpi_scope4x_input", "4x Scope", calibratedSettings?.scope4x ?: activeViveXPreset?.scope4x),
            Triple("dpi_current_input", "Current DPI", calibratedSettings?.stockSmallestWidthDp ?: diagnostics?.smallestWidthDp),
            Triple("dpi_target_input", "Target DPI", calibratedSettings?.recommendedDpi ?: activeViveXPreset?.recommendedDpi)
        ).map { (tag, label, value) -> Triple(tag, label, mutableStateOf(value?.toString().orEmpty())) }
    }
    // result and error are remembered separately from the fields, so a shown result stays up
    // through later edits until Convert is pressed again.
    var result by remember { mutableStateOf<DpiConversionResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    ToolCard(tag = "dpi_converter_card") {
        Text("DPI Sensitivity Converter", style = MaterialTheme.typography.titleMedium, color = textPrimary)
        Spacer(Modifier.height(8.dp))
        // chunked(2) lays the six fields out as three rows of two, in list order.
        fields.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pair.forEach { (tag, label, text) ->
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        modifier = Modifier.weight(1f).testTag(tag),
                        singleLine = true,
                        label = { Text(label) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Values are parsed in field order, and the indices passed to the engine depend on that
        // order: 0 General, 1 Red Dot, 2 2x, 3 4x, 4 current, 5 target. A single blank or
        // non-integer field, such as "1.5", shows the error instead of calling the engine.
        Button(
            onClick = {
                val values = fields.map { it.third.value.trim().toIntOrNull() }
                if (values.any { it == null }) {
                    // result and error are always set as a pair, so at most one of them is shown.
                    result = null
                    error = "Enter a whole number in every field."
                } else {
                    error = null
                    // The !! assertions hold because this branch is reached only when no parsed
                    // value is null.
                    result = SensiToolsEngine.convertSensitivityForDpi(
                        currentGeneral = values[0]!!,
                        currentRedDot = values[1]!!,
                        current2x = values[2]!!,
                        current4x = values[3]!!,
                        currentDpi = values[4]!!,
                        targetDpi = values[5]!!
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("dpi_convert_button"),
            colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
        ) {
            Text("Convert", fontWeight = FontWeight.Bold)
        }
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium, color = crimsonGlow, modifier = Modifier.testTag("dpi_error"))
        }
    }
    result?.let { converted ->
        ToolCard(tag = "dpi_result") {
            // A plus sign is added only for zero or positive changes, because a negative number
            // already prints its own minus; a change of 0 shows as +0%.
            Text(
                "${converted.stockDpi} → ${converted.targetDpi} DPI (${if (converted.speedChangePercent >= 0) "+" else ""}${converted.speedChangePercent}% speed)",
                style = MaterialTheme.typography.titleMedium,
                color = textPrimary
            )
            Spacer(Modifier.height(6.dp))
            listOf(
                "General" to converted.adjustedGeneral,
                "Red Dot" to converted.adjustedRedDot,
                "2x Scope" to converted.adjustedScope2x,
                "4x Scope" to converted.adjustedScope4x
            ).forEach { (label, value) -> ToolValueRow(label, value.toString()) }
            Spacer(Modifier.height(6.dp))
            // isCaution switches the status text from mint to amber.
            Text(
                converted.safetyStatus,
                style = MaterialTheme.typography.labelSmall,
                color = if (converted.isCaution) AmberWarning else CyberMint
            )
            Text(converted.warningNote, style = MaterialTheme.typography.bodyMedium, color = textSecondary)
        }
    }
}

@Composable
private fun DragPadTool() {
    // These holders are passed to the pointer handler as state objects, not as values, because
    // that handler is started once and must keep writing into the same state on every drag.
    val trailPoints = remember { mutableStateListOf<Offset>() }
    val pathLabel = remember { mutableStateOf("No drag yet") }
    val rating = remember { mutableStateOf(DragRating.IDLE) }
    val dragTip = remember { mutableStateOf("Drag your thumb across the pad the way you swipe in a fight.") }
    // This drives the pad's border colour, which turns crimson while a drag is in progress.
    var isDragging by remember { mutableStateOf(false) }
    val padShape = RoundedCornerShape(12.dp)

    ToolCard(tag = "drag_pad_card") {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .clip(padShape)
                .background(obsidianSurfaceVariant)
                .border(1.dp, if (isDragging) crimsonPrimary else obsidianBorder, padShape)
                .pointerInput(Unit) {
                    // pointerInput is keyed on Unit, so this handler starts once and is not
                    // restarted on recomposition. It runs until the pad leaves composition.
                    trackTouchDrag(
                        onDragStateChanged = { isDragging = it },
                        trailPoints = trailPoints,
                        pathLabel = pathLabel,
                        rating = rating,
                        dragTip = dragTip
                    )
                }
                .testTag("drag_pad")
        ) {
            // The canvas reads the snapshot list while drawing, so each point added during a drag
            // redraws the trail. With a single point, as after a plain tap, the loop draws
            // nothing.
            Canvas(modifier = Modifier.fillMaxSize()) {
                for (i in 1 until trailPoints.size) {
                    drawLine(crimsonGlow, trailPoints[i - 1], trailPoints[i], strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
                }
            }
            // The hint shows only before the first drag. The trail is cleared when a new drag
            // starts, not when one ends, so the last trail stays drawn.
            if (trailPoints.isEmpty()) {
                Text("Drag here", color = textMuted, modifier = Modifier.align(Alignment.Center))
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                pathLabel.value,
                style = MaterialTheme.typography.titleMedium,
                color = textPrimary,
                modifier = Modifier.weight(1f).testTag("drag_path_label")
            )
            // The badge takes both of its colours from the current rating entry.
            Surface(color = rating.value.containerColor, shape = RoundedCornerShape(6.dp)) {
                Text(
                    rating.value.label,
                    color = rating.value.textColor,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp).testTag("drag_rating")
                )
            }
        }
        Text(dragTip.value, style = MaterialTheme.typography.bodyMedium, color = textSecondary, modifier = Modifier.testTag("drag_tip"))
    }
}

/**
 * Forwards the same state holders to every gesture, so all drags write into one shared set of
 * state.
 */
private suspend fun PointerInputScope.trackTouchDrag(
    onDragStateChanged: (Boolean) -> Unit,
    trailPoints: SnapshotStateList<Offset>,
    pathLabel: MutableState<String>,
    rating: MutableState<DragRating>,
    dragTip: MutableState<String>
) {
    // Reruns the block for each new gesture once all pointers lift, so this call suspends until
    // the pointer input is cancelled.
    awaitEachGesture {
        touchDragGesture(
            onDragStateChanged = onDragStateChanged,
            trailPoints = trailPoints,
            pathLabel = pathLabel,
            rating = rating,
            dragTip = dragTip
        )
    }
}

/**
 * One drag on the pad: records the finger's points from down to lift, then names the path's shape,
 * rates its speed in dp per second and gives the matching tip.
 */
private suspend fun AwaitPointerEventScope.touchDragGesture(
    onDragStateChanged: (Boolean) -> Unit,
    trailPoints: SnapshotStateList<Offset>,
    pathLabel: MutableState<String>,
    rating: MutableState<DragRating>,
    dragTip: MutableState<String>
) {
    // Consuming the down event marks it as handled for any other pointer handlers that check
    // consumption.
    val down = awaitFirstDown()
    down.consume()
    // A new press wipes the previous trail before recording starts.
    trailPoints.clear()
    trailPoints.add(down.position)
    onDragStateChanged(true)
    // endTime starts at the press time, so a drag with no later events measures zero time.
    var endTime = down.uptimeMillis
    while (true) {
        // Only the first finger is followed, matched by pointer id. If an event lacks that
        // pointer, the loop ends as if the finger had lifted.
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        // Points are added only when the pointer moves, so repeated events at the same spot add no
        // zero-length segments.
        if (change.positionChanged()) trailPoints.add(change.position)
        endTime = change.uptimeMillis
        change.consume()
        // The lift event's position and time are recorded before the loop exits.
        if (!change.pressed) break
    }
    onDragStateChanged(false)

    // trailPoints always holds at least the down position, so first() and last() cannot fail. For
    // a tap they are the same point.
    val start = trailPoints.first()
    val end = trailPoints.last()
    var length = 0f
    // Path length adds up every segment in pixels, not the straight start-to-end distance, so a
    // curve counts its full travel.
    for (i in 1 until trailPoints.size) length += (trailPoints[i] - trailPoints[i - 1]).getDistance()
    // toDp uses the density of the pointer scope, so the speed and Tap thresholds below are in dp
    // and do not depend on screen density.
    val lengthDp = length.toDp().value
    // Example: 300dp travelled in 250ms gives 300 * 1000 / 250 = 1200 dp/s. The duration has a
    // floor of 1ms, so a zero-time drag does not divide by zero.
    val dpPerSecond = lengthDp * 1000f / (endTime - down.uptimeMillis).coerceAtLeast(1L)

    val chord = end - start
    val chordLength = chord.getDistance()
    // Screen y grows downward, so maxDip is how far the path went below its start. The start point
    // is in the list, so maxDip is never negative.
    val maxDip = trailPoints.maxOf { it.y - start.y }
    // A point's distance from the start-to-end line is the absolute cross product divided by the
    // chord length, and the largest distance is kept. The divisor has a floor of 1px, so a path
    // that ends where it began does not divide by zero.
    val maxDeviation = trailPoints.maxOf { abs(chord.x * (it.y - start.y) - chord.y * (it.x - start.x)) } / chordLength.coerceAtLeast(1f)
    // Checks run top to bottom and the first match wins; maxDip and the chord are in pixels. A
    // J-Drag dips over 12dp below the start, then ends higher above the start than the dip was
    // deep: a 40px dip ending 100px up gives chord.y = -100 < -40. A C-Curve bulges by more than
    // 20% of the chord: a 200px chord with a 50px bulge passes, since 50 > 40. Otherwise the
    // larger chord axis decides, and equal axes count as vertical.
    pathLabel.value = when {
        lengthDp < 12f -> "Tap"
        maxDip > 12.dp.toPx() && chord.y < -maxDip -> "J-Drag"
        maxDeviation > chordLength * 0.2f -> "C-Curve"
        abs(chord.y) >= abs(chord.x) -> if (chord.y < 0) "Straight Up" else "Straight Down"
        else -> if (chord.x > 0) "Side Swipe Right" else "Side Swipe Left"
    }
    // Drags under 12dp rate IDLE whatever their speed. The limits of 500 and 1500 dp/s split the
    // rest, so 1200 dp/s is GOOD_CONTROL and exactly 1500 is PRO_ONE_TAP.
    rating.value = when {
        lengthDp < 12f -> DragRating.IDLE
        dpPerSecond < 500f -> DragRating.TOO_SLOW
        dpPerSecond < 1500f -> DragRating.GOOD_CONTROL
        else -> DragRating.PRO_ONE_TAP
    }
    // The tip follows the rating just set, not the path label.
    dragTip.value = when (rating.value) {
        DragRating.IDLE -> "Too short to read. Swipe across the pad instead of tapping."
        DragRating.TOO_SLOW -> "Swipe faster: a slow drag lets the crosshair settle below the head."
        DragRating.GOOD_CONTROL -> "Steady and controlled: good for SMG sprays and mid-range taps."
        DragRating.PRO_ONE_TAP -> "Fast flick: the speed for M1887 and Deagle one-taps."
    }
}

/**
 * When selected is true, both the chip's fill and its border switch to crimsonPrimary.
 */
@Composable
private fun ToolChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
        modifier = modifier,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = obsidianSurfaceVariant,
            labelColor = textSecondary,
            selectedContainerColor = crimsonPrimary,
            selectedLabelColor = Color.White
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = obsidianBorder,
            selectedBorderColor = crimsonPrimary
        )
    )
}

@Composable
private fun ToolValueRow(label: String, value: String) {
    // weight(1f) on the label pushes the value to the row's right edge.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = textMuted, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium, color = textPrimary, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * content is placed in a Column, so its children stack vertically inside 16dp of padding. The tag
 * lets tests find each card.
 */
@Composable
private fun ToolCard(tag: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = obsidianSurface),
        border = BorderStroke(1.dp, obsidianBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp)) { content() }
    }
}
