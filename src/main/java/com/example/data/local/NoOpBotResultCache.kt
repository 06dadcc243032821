package com.example.data.local

import com.example.ui.viewmodel.SensiBotResult

/** Cache that stores nothing and always loads null. */
object NoOpBotResultCache : BotResultCache {
    override suspend fun loadLastResult(uid: String): SensiBotResult? = null
    /**
     * Saves are dropped, so a later load for the same uid still returns null.
     */
    override suspend fun saveLastResult(uid: String, result: SensiBotResult) = Unit
    override suspend fun clearLastResult(uid: String) = Unit
}
