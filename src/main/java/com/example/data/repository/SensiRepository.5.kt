package com.example.data.repository

import com.example.data.model.ProCalibrationTier
import com.example.data.model.ViveXPreset
import com.example.data.model.ViveXPresetOption
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

// One-shot reads of pro calibration tiers and ViveX presets, and the observed flows
// of a single calibration tier and a single ViveX preset, with their Firestore error handling.
class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {

    suspend fun getProCalibrationTierOnce(tierId: String): Result<ProCalibrationTier?> = runCatching {
        val docRef = db.collection("pro_calibration_matrix").document(tierId)
        try {
            val snapshot = docRef.get().await()
            // ESTIMATE gives pending server timestamps a local estimate instead of null.
            if (snapshot.exists()) snapshot.toObject(ProCalibrationTier::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) else null
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown before the generic catch so it is never logged as
            // a Firestore error.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, docRef.path, auth)
            throw e
        }
    }

    fun observeProCalibrationTier(tierId: String, uid: String): Flow<ProCalibrationTier?> {
        val docRef = db.collection("pro_calibration_matrix").document(tierId)
        // EXCLUDE skips emissions caused by metadata-only changes.
        return docRef.snapshots(MetadataChanges.EXCLUDE)
            .map { snapshot ->
                if (snapshot.exists()) snapshot.toObject(ProCalibrationTier::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) else null
            }
            .catch { throwable ->
                // Look for a Firestore error anywhere in the cause chain
                val fbError = generateSequence(throwable) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                // Only a bare cancellation skips logging; a cancellation that wraps a Firestore
                // error is still logged.
                if (fbError == null && throwable is CancellationException) {
                    throw throwable
                }
                // Errors that are not Exceptions are never logged.
                val exceptionToLog = fbError ?: (throwable as? Exception)
                val loggedUid = auth.currentUser?.uid
                // Logs only while the signed-in user is the one this flow was opened for, so
                // errors after a sign-out or user switch are not logged.
                if (exceptionToLog != null && loggedUid == uid) {
                    handleFirestoreError(exceptionToLog, OperationType.GET, docRef.path, auth)
                }
                // Always rethrown: this catch only logs, and the collector still sees the failure.
                throw throwable
            }
    }

    suspend fun getViveXPresetsOnce(): Result<Map<ViveXPresetOption, ViveXPreset>> = runCatching {
        val map = mutableMapOf<ViveXPresetOption, ViveXPreset>()
        try {
            val snapshot = db.collection("pro_presets").get().await()
            for (document in snapshot.documents) {
                val obj = document.toObject(ViveXPreset::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                if (obj != null) {
                    // A blank presetId falls back to the document id; documents that resolve to
                    // the same option overwrite earlier ones.
                    val option = ViveXPresetOption.fromId(obj.presetId.ifBlank { document.id })
                    // The id, presetId and title are replaced from the document and option,
                    // whatever the stored fields say.
                    map[option] = obj.copy(id = document.id, presetId = option.id, title = option.label)
                }
            }

            // Fill in defaults for options missing from Firestore
            for (option in ViveXPresetOption.entries) {
                // On success the map has exactly one preset for every option.
                if (!map.containsKey(option)) {
                    map[option] = ViveXPreset.defaultFor(option)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.LIST, "pro_presets", auth)
            throw e
        }
        map
    }

    fun observeViveXPreset(presetId: String, uid: String): Flow<ViveXPreset?> {
        val docRef = db.collection("pro_presets").document(presetId)
        return docRef.snapshots(MetadataChanges.EXCLUDE)
            .map { snapshot ->
                if (snapshot.exists()) snapshot.toObject(ViveXPreset::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) else null
            }
            .catch { throwable ->
                // Look for a Firestore error anywhere in the cause chain
                val fbError = generateSequence(throwable) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                if (fbError == null && throwable is CancellationException) {
                    throw throwable
                }
                val exceptionToLog = fbError ?: (throwable as? Exception)
                val loggedUid = auth.currentUser?.uid
                if (exceptionToLog != null && loggedUid == uid) {
                    handleFirestoreError(exceptionToLog, OperationType.GET, docRef.path, auth)
                }
                throw throwable
            }
    }

    companion object
}
