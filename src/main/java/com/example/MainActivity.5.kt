package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.screens.SavedProfilesScreen
import com.example.ui.screens.SensiBotScreen
import com.example.ui.viewmodel.MembershipGateState
import com.example.ui.viewmodel.SensiViewModel

// ---------------- ROUTES ----------------

@Composable
private fun SensiBotRoute(
    membershipGate: MembershipGateState,
    isOwner: Boolean,
    viewModel: SensiViewModel,
    onNavigateToMembership: () -> Unit
) {
    // Collection pauses while the lifecycle is below STARTED, so state is not read in the
    // background and the latest value shows on return.
    val botState by viewModel.botState.collectAsStateWithLifecycle()
    val diagnostics by viewModel.diagnostics.collectAsStateWithLifecycle()
    SensiBotScreen(
        state = botState,
        diagnostics = diagnostics,
        membershipGate = membershipGate,
        isOwner = isOwner,
        onAnswerStart = viewModel::botAnswerStart,
        onRecoverOldSettings = viewModel::botRecoverOldSettings,
        onChooseIntensity = viewModel::botChooseIntensity,
        onChoosePlaystyle = viewModel::botChoosePlaystyle,
        onChooseClawStyle = viewModel::botChooseClawStyle,
        onConfirmScanAndGenerate = viewModel::botConfirmScanAndGenerate,
        onRestart = viewModel::botRestart,
        onSaveResult = viewModel::saveBotResultToVault,
        onNavigateToMembership = onNavigateToMembership
    )
}

/**
 * Like SensiBotRoute, this route owns flow collection and passes the screen plain values and view
 * model callbacks.
 */
@Composable
private fun SavedProfilesRoute(
    membershipGate: MembershipGateState,
    isOwner: Boolean,
    viewModel: SensiViewModel,
    onNavigateToMembership: () -> Unit
) {
    val profiles by viewModel.savedProfiles.collectAsStateWithLifecycle()
    // Membership gate and owner flag pass through unchanged; no gating happens here.
    SavedProfilesScreen(
        membershipGate = membershipGate,
        isOwner = isOwner,
        profiles = profiles,
        onDeleteProfile = viewModel::deleteSavedProfile,
        onNavigateToMembership = onNavigateToMembership
    )
}
