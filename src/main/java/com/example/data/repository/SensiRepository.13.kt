package com.example.data.repository

import com.example.data.model.AppSettingsConfig
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    companion object {
        private const val APP_CONFIG = "app_config"
        private const val APP_SETTINGS_DOC = "app_settings"
    }

    /**
     * Fetch the app settings document once.
     * Returns Result.success(null) if it doesn't exist.
     */
    suspend fun getAppSettingsOnce(): Result<AppSettingsConfig?> = runCatching {
        // Runs before any Firestore access, so anything it throws becomes a failed Result and no
        // read is attempted.
        requireUserId()
        val docRef = db.collection(APP_CONFIG).document(APP_SETTINGS_DOC)
        try {
            val snapshot = docRef.get().await()
            if (snapshot.exists()) {
                snapshot.toObject(AppSettingsConfig::class.java)
            } else null
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler so it is not reported as a
            // Firestore error.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, docRef.path, auth)
            // Rethrown after reporting so runCatching returns it as a failure.
            throw e
        }
    }

    /**
     * Update the app settings document.
     */
    suspend fun updateAppSettings(config: AppSettingsConfig): Result<Unit> = runCatching {
        requireUserId()
        val docRef = db.collection(APP_CONFIG).document(APP_SETTINGS_DOC)
        
        // Trimming happens before truncation, and blank names fall back, e.g. version code 0
        // becomes 1 and "  " becomes "1.0".
        val cleanSettings = mapOf<String, Any>(
            "latestVersionCode" to config.latestVersionCode.coerceIn(1L, 100000L),
            "latestVersionName" to config.latestVersionName.trim().ifBlank { "1.0" }.take(20),
            "updateNotes" to config.updateNotes.trim().take(300),
            "updateUrl" to config.updateUrl.trim().take(300),
            "announcementActive" to config.announcementActive,
            "announcementText" to config.announcementText.trim().take(240),
            "telegramUrl" to config.telegramUrl.trim().take(300),
            "youtubeUrl" to config.youtubeUrl.trim().take(300),
            "instagramUrl" to config.instagramUrl.trim().take(300),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        
        try {
            // Without merge options this replaces the whole document, dropping any field absent
            // from the map.
            docRef.set(cleanSettings).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docRef.path, auth)
            throw e
        }
    }

}
