package com.example.data.repository

import com.example.data.model.HardwareTier
import com.example.data.model.ViveXPreset
import com.example.data.model.ViveXPresetOption
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Seeds default documents into the app_config, pro_calibration_matrix and pro_presets collections
 * in Firestore.
 */
class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    companion object

    /**
     * Writes the default configuration documents that do not exist yet, in a single batch.
     */
    suspend fun seedDefaultsIfAdmin(): Result<Unit> {
        // Any exception thrown inside, from reads or from the commit, becomes a failed Result
        // instead of propagating.
        return runCatching {
            // Checked before any read, so if it throws, nothing is read or written.
            requireUserId()

            val batch = db.batch()
            // Set only when at least one document is queued, so an empty batch is never committed.
            var changed = false

            // 1. Payment Settings
            val pRef = db.collection("app_config").document("payment")
            // Documents that already exist are left untouched, keeping any values edited after
            // seeding.
            if (!pRef.get().await().exists()) {
                changed = true
                // The server fills in updatedAt when the batch commits, so every seeded document
                // gets that same commit time.
                val payData = mapOf(
                    "upiId" to "examplemerchant@upi",
                    "merchantName" to "Example Merchant",
                    "monthlyPriceInr" to 99L,
                    "quarterlyPriceInr" to 249L,
                    "lifetimePriceInr" to 499L,
                    "supportNote" to "Scan the UPI QR or pay via GPay/PhonePe/Paytm, then submit your 12-digit UTR linked to your Gmail.",
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                batch.set(pRef, payData)
            }

            // 2. Calibration Matrix
            val defaults = listOf(
                mapOf(
                    "tierId" to HardwareTier.BUDGET.id, "baseGeneral" to 194L, "baseRedDot" to 186L, "baseScope2x" to 174L, "baseScope4x" to 156L, "baseSniper" to 108L, "baseFreeLook" to 160L, "baseFireButtonPct" to 54L, "recommendedDpiDelta" to 65L, "pointerSpeedLevel" to 6L, "touchHoldMs" to "Short (250ms)", "animationScale" to "0.5x / Off", "updatedAt" to FieldValue.serverTimestamp()
                ),
                mapOf(
                    "tierId" to HardwareTier.MIDRANGE.id, "baseGeneral" to 184L, "baseRedDot" to 174L, "baseScope2x" to 158L, "baseScope4x" to 138L, "baseSniper" to 96L, "baseFreeLook" to 148L, "baseFireButtonPct" to 48L, "recommendedDpiDelta" to 95L, "pointerSpeedLevel" to 5L, "touchHoldMs" to "Short (250ms)", "animationScale" to "0.5x", "updatedAt" to FieldValue.serverTimestamp()
                ),
                mapOf(
                    "tierId" to HardwareTier.FLAGSHIP.id, "baseGeneral" to 176L, "baseRedDot" to 166L, "baseScope2x" to 150L, "baseScope4x" to 128L, "baseSniper" to 88L, "baseFreeLook" to 138L, "baseFireButtonPct" to 44L, "recommendedDpiDelta" to 125L, "pointerSpeedLevel" to 5L, "touchHoldMs" to "Short (200ms)", "animationScale" to "0.5x", "updatedAt" to FieldValue.serverTimestamp()
                ),
                mapOf(
                    "tierId" to HardwareTier.ESPORTS.id, "baseGeneral" to 168L, "baseRedDot" to 158L, "baseScope2x" to 142L, "baseScope4x" to 120L, "baseSniper" to 82L, "baseFreeLook" to 130L, "baseFireButtonPct" to 41L, "recommendedDpiDelta" to 145L, "pointerSpeedLevel" to 4L, "touchHoldMs" to "Ultra Short", "animationScale" to "0.5x", "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            // The tierId value doubles as the document id; the cast relies on each map holding a
            // String under that key.
            defaults.forEach { d ->
                val tId = d["tierId"] as String
                val mRef = db.collection("pro_calibration_matrix").document(tId)
                if (!mRef.get().await().exists()) {
                    changed = true
                    batch.set(mRef, d)
                }
            }

            // 3. Pro Target Presets Config
            for (opt in ViveXPresetOption.entries) {
                val preset = ViveXPreset.defaultFor(opt)
                // The document id and the presetId field both use opt.id, so the two always match.
                val lRef = db.collection("pro_presets").document(opt.id)
                if (!lRef.get().await().exists()) {
                    changed = true
                    batch.set(lRef, mapOf(
                        "presetId" to opt.id,
                        "label" to opt.label,
                        "general" to preset.general,
                        "redDot" to preset.redDot,
                        "scope2x" to preset.scope2x,
                        "scope4x" to preset.scope4x,
                        "sniperScope" to preset.sniperScope,
                        "freeLook" to preset.freeLook,
                        "fireButtonPercent" to preset.fireButtonPercent,
                        "recommendedDpi" to preset.recommendedDpi,
                        "updatedAt" to FieldValue.serverTimestamp()
                    ))
                }
            }

            // 4. App Settings
            val sRef = db.collection("app_config").document("app_settings")
            if (!sRef.get().await().exists()) {
                changed = true
                batch.set(sRef, mapOf(
                    "latestVersionCode" to 1L,
                    "latestVersionName" to "1.0",
                    "updateNotes" to "",
                    "updateUrl" to "",
                    "announcementActive" to false,
                    "announcementText" to "",
                    "telegramUrl" to "",
                    "youtubeUrl" to "",
                    "instagramUrl" to "",
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
            }

            if (changed) {
                try {
                    // One commit writes all queued documents together, or none of them.
                    batch.commit().await()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown unchanged so it skips the Firestore error handler.
                    throw e
                } catch (e: Exception) {
                    handleFirestoreError(e, OperationType.WRITE, "pro_calibration_matrix", auth)
                    // Rethrown after reporting so the caller still receives a failed Result.
                    throw e
                }
            }
        }
    }

}
