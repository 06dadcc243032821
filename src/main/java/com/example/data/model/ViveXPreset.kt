/*
 * Describes a preset of named numeric settings stored as a Firestore document; the server fills
 * updatedAt on write and unknown stored fields are ignored. The constructor defaults repeat the
 * FREESTYLE values, so a stored document that lacks some fields takes the FREESTYLE numbers for
 * them. defaultFor builds the built-in preset for each ViveXPresetOption and sets both id and
 * presetId to that option's id.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class ViveXPreset(
    @DocumentId val id: String = "",
    val presetId: String = ViveXPresetOption.FREESTYLE.id,
    val label: String = ViveXPresetOption.FREESTYLE.label,
    val general: Long = 196,
    val redDot: Long = 186,
    val scope2x: Long = 168,
    val scope4x: Long = 148,
    val sniperScope: Long = 98,
    val freeLook: Long = 164,
    val fireButtonPercent: Long = 44,
    val recommendedDpi: Long = 540,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    companion object {
        fun defaultFor(option: ViveXPresetOption): ViveXPreset {
            // The when is an expression over every enum constant, so adding a new option won't
            // compile until it gets a branch here.
            return when (option) {
                ViveXPresetOption.FREESTYLE -> ViveXPreset(
                    id = option.id,
                    presetId = option.id,
                    label = option.label,
                    general = 196,
                    redDot = 186,
                    scope2x = 168,
                    scope4x = 148,
                    sniperScope = 98,
                    freeLook = 164,
                    fireButtonPercent = 44,
                    recommendedDpi = 540
                )
                // DEFAULT differs from the constructor defaults in every numeric field.
                ViveXPresetOption.DEFAULT -> ViveXPreset(
                    id = option.id,
                    presetId = option.id,
                    label = option.label,
                    general = 182,
                    redDot = 172,
                    scope2x = 156,
                    scope4x = 136,
                    sniperScope = 92,
                    freeLook = 144,
                    fireButtonPercent = 48,
                    recommendedDpi = 480
                )
            }
        }
    }
}
