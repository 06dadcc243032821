package com.example.data.repository

import com.example.data.model.SavedSensitivityProfile
import com.example.data.model.StaffRole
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
        private const val USER_COLLECTION = "users"
        private const val PROFILE_COLLECTION = "profiles"
        private const val ADMIN_COLLECTION = "admins"
    }

    /**
     * SAVE A SENSITIVITY CONFIG
     */
    suspend fun saveSensitivityProfile(profile: SavedSensitivityProfile): Result<String> {
        return try {
            val uid = requireUserId()
            // Values are clamped before storage, so out-of-range input is saved at the nearest
            // bound rather than rejected. For example, generalSensi 250 is stored as 200 and
            // fireButtonSize 10 as 30. A blank name becomes "Custom Profile" and is trimmed before
            // being cut to 60 characters.
            val map = mapOf(
                "userId" to uid,
                "profileName" to profile.profileName.trim().ifBlank { "Custom Profile" }.take(60),
                "playstyle" to profile.playstyle,
                "sourceLabel" to profile.sourceLabel.trim().take(40),
                "intensityLabel" to profile.intensityLabel.trim().take(30),
                "deviceModel" to profile.deviceModel.take(120),
                "hardwareScore" to profile.hardwareScore.coerceIn(0, 100),
                "generalSensi" to profile.generalSensi.coerceIn(0, 200),
                "redDotSensi" to profile.redDotSensi.coerceIn(0, 200),
                "scope2xSensi" to profile.scope2xSensi.coerceIn(0, 200),
                "scope4xSensi" to profile.scope4xSensi.coerceIn(0, 200),
                "sniperSensi" to profile.sniperSensi.coerceIn(0, 200),
                "freeLookSensi" to profile.freeLookSensi.coerceIn(0, 200),
                "fireButtonSize" to profile.fireButtonSize.coerceIn(30, 80),
                "recommendedDpi" to profile.recommendedDpi.coerceIn(300, 1200),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // document() with no ID makes a new random ID, so every save adds a profile and never
            // overwrites one. That ID is what gets returned.
            val docRef = db.collection(USER_COLLECTION)
                .document(uid)
                .collection(PROFILE_COLLECTION)
                .document()
            try {
                docRef.set(map).await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.CREATE, docRef.path, auth)
                // Rethrown so the outer catch turns it into Result.failure.
                throw e
            }
            Result.success(docRef.id)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * DELETE SAVED SENSI CODE
     */
    suspend fun deleteSavedProfile(profileId: String): Result<Unit> {
        return try {
            val uid = requireUserId()
            // Rejects a blank ID before it is used as a document path segment.
            if (profileId.isBlank()) throw IllegalArgumentException("Profile ID cannot be blank")
            val docRef = db.collection(USER_COLLECTION)
                .document(uid)
                .collection(PROFILE_COLLECTION)
                .document(profileId)
            try {
                docRef.delete().await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.DELETE, docRef.path, auth)
                throw e
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * ADMIN ROLE CHECK
     */
    suspend fun checkIsAdmin(uid: String, email: String?): Boolean {
        val role = getStaffRole(email)
        // OWNER counts as admin as well as ADMIN_VIEWER.
        return role != StaffRole.NONE
    }

    /**
     * STAFF ROLE LOOKUP
     * The fixed owner address always resolves to OWNER.
     */
    suspend fun getStaffRole(email: String?): StaffRole {
        val cleanEmail = email?.trim()?.lowercase() ?: ""
        // The owner check runs on the trimmed, lowercased address, so case and surrounding spaces
        // do not matter. It also runs before the admins lookup.
        if (cleanEmail == "owner@mail.example") {
            return StaffRole.OWNER
        }
        if (cleanEmail.isBlank()) {
            return StaffRole.NONE
        }
        return try {
            // The document ID must be the lowercased address for this lookup to match.
            val doc = db.collection(ADMIN_COLLECTION).document(cleanEmail).get().await()
            if (doc.exists()) {
                // Anyone else registered in the admins collection is an admin viewer
                StaffRole.ADMIN_VIEWER
            } else {
                StaffRole.NONE
            }
        } catch (e: Exception) {
            // Any error while reading the admins collection resolves to NONE
            StaffRole.NONE
        }
    }

}
