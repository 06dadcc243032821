/*
 * Holds one calibration preset per hardware tier as a Firestore document: base sensitivity values,
 * a fire button percentage, a DPI delta, a pointer speed level and two text hints. Every
 * constructor parameter has a default, so Firestore can build the object from a snapshot; the
 * document id is injected into id, unknown stored fields are ignored, and updatedAt is set by the
 * server when written as null. The companion supplies a hard-coded preset for each HardwareTier.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Numeric fields are Long because Firestore reads whole numbers as 64-bit values. The constructor
 * defaults name MIDRANGE but do not match the MIDRANGE preset below, e.g. baseGeneral is 178 here
 * versus 184 there.
 */
@IgnoreExtraProperties
data class ProCalibrationTier(
    @DocumentId
    val id: String = "",
    val tierId: String = HardwareTier.MIDRANGE.id,
    val baseGeneral: Long = 178,
    val baseRedDot: Long = 168,
    val baseScope2x: Long = 152,
    val baseScope4x: Long = 132,
    val baseSniper: Long = 90,
    val baseFreeLook: Long = 144,
    val baseFireButtonPct: Long = 48,
    val recommendedDpiDelta: Long = 90,
    val pointerSpeedLevel: Long = 5,
    val touchHoldMs: String = "Short (250ms)",
    val animationScale: String = "0.5x",
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    companion object {
        /**
         * The when covers every HardwareTier with no else branch, so a new tier needs a new branch
         * here. id and tierId both take the tier's id, and updatedAt stays null so the server
         * fills it on write.
         */
        fun defaultForHardwareTier(tier: HardwareTier): ProCalibrationTier {
            return when (tier) {
                // Values step down from BUDGET to ESPORTS: baseGeneral 194, 184, 176, 168 and
                // baseFireButtonPct 54, 48, 44, 41, while recommendedDpiDelta rises 65, 95, 125,
                // 145.
                HardwareTier.BUDGET -> ProCalibrationTier(
                    id = tier.id,
                    tierId = tier.id,
                    baseGeneral = 194,
                    baseRedDot = 186,
                    baseScope2x = 174,
                    baseScope4x = 156,
                    baseSniper = 108,
                    baseFreeLook = 160,
                    baseFireButtonPct = 54,
                    recommendedDpiDelta = 65,
                    pointerSpeedLevel = 6,
                    touchHoldMs = "Short (250ms)",
                    animationScale = "0.5x / Off",
                    updatedAt = null
                )
                HardwareTier.MIDRANGE -> ProCalibrationTier(
                    id = tier.id,
                    tierId = tier.id,
                    baseGeneral = 184,
                    baseRedDot = 174,
                    baseScope2x = 158,
                    baseScope4x = 138,
                    baseSniper = 96,
                    baseFreeLook = 148,
                    baseFireButtonPct = 48,
                    recommendedDpiDelta = 95,
                    pointerSpeedLevel = 5,
                    touchHoldMs = "Short (250ms)",
                    animationScale = "0.5x",
                    updatedAt = null
                )
                HardwareTier.FLAGSHIP -> ProCalibrationTier(
                    id = tier.id,
                    tierId = tier.id,
                    baseGeneral = 176,
                    baseRedDot = 166,
                    baseScope2x = 150,
                    baseScope4x = 128,
                    baseSniper = 88,
                    baseFreeLook = 138,
                    baseFireButtonPct = 44,
                    recommendedDpiDelta = 125,
                    pointerSpeedLevel = 5,
                    touchHoldMs = "Short (200ms)",
                    animationScale = "0.5x",
                    updatedAt = null
                )
                // ESPORTS is the only preset whose touchHoldMs gives no millisecond figure, and it
                // has the lowest pointer speed level, 4.
                HardwareTier.ESPORTS -> ProCalibrationTier(
                    id = tier.id,
                    tierId = tier.id,
                    baseGeneral = 168,
                    baseRedDot = 158,
                    baseScope2x = 142,
                    baseScope4x = 120,
                    baseSniper = 82,
                    baseFreeLook = 130,
                    baseFireButtonPct = 41,
                    recommendedDpiDelta = 145,
                    pointerSpeedLevel = 4,
                    touchHoldMs = "Ultra Short",
                    animationScale = "0.5x",
                    updatedAt = null
                )
            }
        }
    }
}
