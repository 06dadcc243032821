/*
 * Suspend contract keyed by UID for saving, loading and clearing the last bot result; loading may
 * return null.
 */
package com.example.data.local

import com.example.ui.viewmodel.SensiBotResult

/**
 * Per-UID cache of the last [com.example.ui.viewmodel.SensiBotResult].
 */
interface BotResultCache {
    suspend fun loadLastResult(uid: String): SensiBotResult?
    suspend fun saveLastResult(uid: String, result: SensiBotResult)
    suspend fun clearLastResult(uid: String)
}
