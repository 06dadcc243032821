/*
 * One recommended setting with its reason; the detected value defaults to empty and the target to
 * GENERAL.
 */
package com.example.data.scanner

data class ExternalSettingItem(
    val title: String,
    val currentDetected: String = "",
    val value: String,
    val reason: String,
    val settingsTarget: SettingsTarget = SettingsTarget.GENERAL
)
