package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.screens.ScannerScreen
import com.example.ui.screens.ToolsScreen
import com.example.ui.viewmodel.MembershipGateState
import com.example.ui.viewmodel.SensiViewModel

/**
 * The membership gate and owner flag come from the caller, not the view model; this route only
 * forwards them.
 */
@Composable
private fun ScannerRoute(
    membershipGate: MembershipGateState,
    isOwner: Boolean,
    viewModel: SensiViewModel,
    onNavigateToMembership: () -> Unit
) {
    // Each collectAsStateWithLifecycle observes a separate view model flow.
    val diagnostics by viewModel.diagnostics.collectAsStateWithLifecycle()
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value, so
    // a screen in the background stops observing scan progress.
    val isScanning by viewModel.isScanning.collectAsStateWithLifecycle()
    val selectedOption by viewModel.selectedViveXOption.collectAsStateWithLifecycle()
    val activePreset by viewModel.activeViveXPreset.collectAsStateWithLifecycle()
    val appConfig by viewModel.appSettings.collectAsStateWithLifecycle()
    val checklistDone by viewModel.manualChecklistDone.collectAsStateWithLifecycle()

    // remember(viewModel) keeps the same method references as long as the view model instance
    // stays the same, so no new function objects are created on every recomposition.
    val runHardwareScan = remember(viewModel) { viewModel::runHardwareScan }
    // All four references are keyed on the same viewModel, so a new instance replaces them
    // together.
    val selectViveXOption = remember(viewModel) { viewModel::selectViveXOption }
    val saveViveXPresetToVault = remember(viewModel) { viewModel::saveViveXPresetToVault }
    val togglePreGameCheck = remember(viewModel) { viewModel::togglePreGameCheck }

    // ScannerScreen receives the collected state together with its callbacks.
    ScannerScreen(
        diagnostics = diagnostics,
        isScanning = isScanning,
        selectedViveXOption = selectedOption,
        activeViveXPreset = activePreset,
        membershipGate = membershipGate,
        isOwnerDevice = isOwner,
        onRunHardwareScan = runHardwareScan,
        onSelectViveX = selectViveXOption,
        onNavigateToMembership = onNavigateToMembership,
        onSaveToVault = saveViveXPresetToVault,
        currentConfig = appConfig,
        manualChecklistDone = checklistDone,
        onToggleCheck = togglePreGameCheck
    )
}

/**
 * Membership navigation is the only action this route hands to ToolsScreen.
 */
@Composable
private fun ToolsRoute(
    membershipGate: MembershipGateState,
    isOwner: Boolean,
    viewModel: SensiViewModel,
    onNavigateToMembership: () -> Unit
) {
    // Values are collected the same way as the scanner route, then handed to the Tools screen.
    val diagnostics by viewModel.diagnostics.collectAsStateWithLifecycle()
    val activePreset by viewModel.activeViveXPreset.collectAsStateWithLifecycle()
    // The whole bot state is observed, so any change to it recomposes this route even when the
    // settings passed on stay the same.
    val botState by viewModel.botState.collectAsStateWithLifecycle()

    // ToolsScreen receives plain data plus the gate state; the bot settings are null until a result exists.
    ToolsScreen(
        diagnostics = diagnostics,
        activeViveXPreset = activePreset,
        currentAppSettings = botState.result?.settings,
        membershipGate = membershipGate,
        isOwnerDevice = isOwner,
        onNavigateToMembership = onNavigateToMembership
    )
}
