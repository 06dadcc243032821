package com.example.data.repository

import com.example.data.model.HardwareTier
import com.example.data.model.ProCalibrationTier
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    companion object

    // Reads the pro calibration config of every hardware tier, falling back to an empty config per tier
    suspend fun getAllCalibrationTiersForOwnerOnce(): Result<Map<HardwareTier, ProCalibrationTier>> = runCatching {
        requireUserId()
        val matrixMap = mutableMapOf<HardwareTier, ProCalibrationTier>()
        for (tier in HardwareTier.entries) {
            val ref = db.collection("pro_calibration_matrix").document(tier.id)
            try {
                val snap = ref.get().await()
                // A missing document yields a default tier built from the tier id.
                val item = snap.takeIf { it.exists() }?.toObject(ProCalibrationTier::class.java)
                    ?: ProCalibrationTier(tier.id, tier.id)
                matrixMap[tier] = item
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error is reported, then rethrown so runCatching turns it into a failure; one
                // failed tier fails the whole map, never a partial one.
                handleFirestoreError(e, OperationType.GET, ref.path, auth)
                throw e
            }
        }
        matrixMap
    }

    suspend fun saveProCalibrationTier(tier: ProCalibrationTier): Result<Unit> = runCatching {
        requireUserId()
        // Document id and stored tierId both come from the resolved HardwareTier, so they always
        // match.
        val safeTierId = HardwareTier.fromId(tier.tierId)
        val ref = db.collection("pro_calibration_matrix").document(safeTierId.id)
        // Values are clamped before writing: baseGeneral 250 is stored as 200, baseFireButtonPct
        // 10 as 30; blank texts get defaults.
        val data = mapOf(
            "tierId" to safeTierId.id,
            "baseGeneral" to tier.baseGeneral.coerceIn(0, 200),
            "baseRedDot" to tier.baseRedDot.coerceIn(0, 200),
            "baseScope2x" to tier.baseScope2x.coerceIn(0, 200),
            "baseScope4x" to tier.baseScope4x.coerceIn(0, 200),
            "baseSniper" to tier.baseSniper.coerceIn(0, 200),
            "baseFreeLook" to tier.baseFreeLook.coerceIn(0, 200),
            "baseFireButtonPct" to tier.baseFireButtonPct.coerceIn(30, 80),
            "recommendedDpiDelta" to tier.recommendedDpiDelta.coerceIn(0, 400),
            "pointerSpeedLevel" to tier.pointerSpeedLevel.coerceIn(1, 7),
            "touchHoldMs" to tier.touchHoldMs.trim().ifBlank { "Short (250ms)" }.take(40),
            "animationScale" to tier.animationScale.trim().ifBlank { "0.5x" }.take(20),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        try {
            ref.set(data).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, ref.path, auth)
            throw e
        }
    }

}
