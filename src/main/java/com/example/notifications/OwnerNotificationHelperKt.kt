package com.example.notifications

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process; no other DataStore may use this file name.
 */
private val Context.ownerNotifDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "owner_request_notifications"
)
