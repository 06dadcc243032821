/*
 * Declares a Preferences DataStore on Context backed by "vivex_bot_cache"; the delegate gives one
 * instance per process.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.botCacheDataStore: DataStore<Preferences> by preferencesDataStore(name = "vivex_bot_cache")
