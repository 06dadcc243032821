/*
 * Holds one saved sensitivity preset as a Firestore document that the class mapper reads and
 * writes. Every field has a default, so Kotlin emits the no-argument constructor that
 * deserialization needs, and presetCode joins the stored values into one shareable text block.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * When reading a document, fields it has that this class lacks are skipped without warnings. The
 * null timestamps are filled by the server on write, and id is taken from the document path.
 */
@IgnoreExtraProperties
data class SavedSensitivityProfile(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val profileName: String = "",
    val playstyle: String = Playstyle.ONE_TAP.id,
    val sourceLabel: String = "",
    val intensityLabel: String = "",
    val deviceModel: String = "",
    val hardwareScore: Long = 0L,
    val generalSensi: Long = 0L,
    val redDotSensi: Long = 0L,
    val scope2xSensi: Long = 0L,
    val scope4xSensi: Long = 0L,
    val sniperSensi: Long = 0L,
    val freeLookSensi: Long = 0L,
    val fireButtonSize: Long = 48L,
    val recommendedDpi: Long = 480L,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    /** The text a user pastes to share this preset. */
    val presetCode: String
        get() = "$profileName\nGeneral $generalSensi • Red Dot $redDotSensi • 2x Scope $scope2xSensi • 4x Scope $scope4xSensi • " +
            "Sniper $sniperSensi • Free Look $freeLookSensi • Fire Button $fireButtonSize% • DPI $recommendedDpi"
}
