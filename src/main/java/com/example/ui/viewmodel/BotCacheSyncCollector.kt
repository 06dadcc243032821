/*
 * Keeps the bot result cache in step with access and gate updates. With access, it loads presets
 * if needed and restores a cached result once. After access is lost and the gate is no longer
 * loading, it clears the cache and resets bot state.
 */
package com.example.ui.viewmodel

import com.example.data.local.BotResultCache
import kotlinx.coroutines.flow.FlowCollector

internal class BotCacheSyncCollector(
    private val viewModel: SensiViewModel,
) : FlowCollector<Pair<Boolean, MembershipGateState>> {
    override suspend fun emit(pair: Pair<Boolean, MembershipGateState>) {
        val hasAccess = pair.first
        val gate = pair.second

        if (hasAccess) {
            if (!viewModel.hasLoadedViveXPresets) {
                viewModel.ensureViveXPresetsLoaded(false)
            }
            // The flag is set before reading the cache, so the restore runs at most once even if
            // no result is cached.
            if (viewModel.hasCheckedBotCache) return

            viewModel.hasCheckedBotCache = true
            val cache: BotResultCache = viewModel.botCache
            val uid = viewModel.currentUserId
            val cached = cache.loadLastResult(uid)
            val current = viewModel._botState.value
            // Only fills an empty result on the start step, so a result already in progress is
            // kept.
            if (cached != null && current.step == SensiBotStep.CONFIRM_START && current.result == null) {
                viewModel._botState.value = current.copy(result = cached)
            }
        } else if (gate !is MembershipGateState.Loading) {
            val cache: BotResultCache = viewModel.botCache
            val uid = viewModel.currentUserId
            cache.clearLastResult(uid)
            if (
                viewModel._botState.value.result != null ||
                viewModel._botState.value.recoverableResult != null
            ) {
                viewModel._botState.value = SensiBotUiState()
            }
        }
    }
}
