/*
 * Firestore model of app-wide settings: version data for update prompts, an announcement, and
 * social links.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class AppSettingsConfig(
    @DocumentId
    val id: String = "app_settings",
    val latestVersionCode: Long = 1L,
    val latestVersionName: String = "1.0",
    val updateNotes: String = "",
    val updateUrl: String = "",
    val announcementActive: Boolean = false,
    val announcementText: String = "",
    val telegramUrl: String = "",
    val youtubeUrl: String = "",
    val instagramUrl: String = "",
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    /**
     * Both conditions must hold: for example, latest 5 against current 4 with an http URL gives
     * false.
     */
    fun hasUpdateAvailable(currentVersionCode: Int): Boolean =
        latestVersionCode > currentVersionCode && updateUrl.startsWith("https://")

    fun hasAnySocialLinks(): Boolean =
        telegramUrl.startsWith("https://") || youtubeUrl.startsWith("https://") || instagramUrl.startsWith("https://")
}
