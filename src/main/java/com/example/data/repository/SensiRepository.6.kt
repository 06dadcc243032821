package com.example.data.repository

import com.example.data.model.SavedSensitivityProfile
import com.example.data.model.ViveXPreset
import com.example.data.model.ViveXPresetOption
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    companion object

    suspend fun saveViveXPreset(preset: ViveXPreset): Result<Unit> = runCatching {
        requireUserId()
        val option = ViveXPresetOption.fromId(preset.presetId)
        // One document per preset option; set() without merge replaces the whole document on each
        // save.
        val doc = db.collection("pro_presets")
            .document(option.id)
        // Clamp every value to its valid range before writing.
        val data = mapOf(
            "presetId" to option.id,
            "label" to option.label,
            "general" to preset.general.coerceIn(0L, 200L),
            "redDot" to preset.redDot.coerceIn(0L, 200L),
            "scope2x" to preset.scope2x.coerceIn(0L, 200L),
            "scope4x" to preset.scope4x.coerceIn(0L, 200L),
            "sniperScope" to preset.sniperScope.coerceIn(0L, 200L),
            "freeLook" to preset.freeLook.coerceIn(0L, 200L),
            "fireButtonPercent" to preset.fireButtonPercent.coerceIn(30L, 80L),
            "recommendedDpi" to preset.recommendedDpi.coerceIn(300L, 1200L),
            "updatedAt" to FieldValue.serverTimestamp(),
        )
        try {
            doc.set(data).await()
        } catch (t: CancellationException) {
            // Cancellation extends Exception, so it must be rethrown before the general catch
            // would report it as a write error.
            throw t
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, doc.path, auth)
            // Rethrown so runCatching returns it as a failed Result.
            throw e
        }
    }

    fun observeSavedProfiles(uid: String): Flow<List<SavedSensitivityProfile>> {
        // Used only for error reports and must match the collection path built below.
        val path = "users/$uid/profiles"
        return db.collection("users")
            .document(uid)
            .collection("profiles")
            .snapshots(MetadataChanges.EXCLUDE)
            .map { snapshot -> snapshot.toObjects(SavedSensitivityProfile::class.java) }
            .catch { t ->
                // Look for a Firestore error anywhere in the cause chain.
                val firestoreException = generateSequence(t) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                // A cancellation with no Firestore error in its cause chain is rethrown unlogged;
                // one that wraps a Firestore error is still reported.
                if (firestoreException == null && t is CancellationException) throw t
                val exceptionToLog = firestoreException ?: (t as? Exception)
                // Errors are reported only while the signed-in user owns this uid, so a listener
                // still running after a sign-out or account switch is not logged.
                if (exceptionToLog != null && auth.currentUser?.uid == uid) {
                    handleFirestoreError(exceptionToLog, OperationType.LIST, path, auth)
                }
                // The original throwable is rethrown, so collectors still see the failure after it
                // is logged.
                throw t
            }
    }

}
