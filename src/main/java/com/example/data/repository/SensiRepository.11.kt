package com.example.data.repository

import com.example.data.model.AdminUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class SensiRepository(private val db: FirebaseFirestore, private val auth: FirebaseAuth) {

    companion object

    // --- Admins Observation ---
    fun observeAdmins(expectedOwnerUid: String): Flow<List<AdminUser>> {
        val path = "admins"
        val query: Query = db.collection(path)
        // Metadata-only changes, such as pending-write flags, emit no new list.
        return query.snapshots(MetadataChanges.EXCLUDE).map { snapshot ->
            snapshot.toObjects(AdminUser::class.java)
        }.catch { e ->
            // Look through the cause chain for a Firestore error
            val firestoreError = generateSequence(e) { it.cause }
                .filterIsInstance<FirebaseFirestoreException>().firstOrNull()
            // Cancellation passes through unreported unless its cause chain holds a Firestore
            // error.
            if (firestoreError == null && e is CancellationException) {
                throw e
            }
            val ex = firestoreError ?: (e as? Exception)
            if (ex != null) {
                // Only failures seen by the expected owner are reported; anyone else's errors are
                // simply rethrown.
                if (auth.currentUser?.uid == expectedOwnerUid) {
                    handleFirestoreError(ex, OperationType.LIST, path, auth)
                }
            }
            // The original exception is always rethrown, so collectors still see the flow fail.
            throw e
        }
    }

    // --- Admin Management ---
    suspend fun approveAdminEmail(email: String): Result<Unit> = runCatching {
        requireUserId()
        val normalized = email.trim().lowercase()
        val gmailRegex = Regex("^[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,}\$")
        if (!gmailRegex.matches(normalized)) {
            throw IllegalArgumentException("Enter a valid Gmail address.")
        }
        if (normalized == "owner@mail.example") {
            throw IllegalArgumentException("owner@mail.example is already the Owner with full access.")
        }

        val docRef = db.collection("admins").document(normalized)
        val data = mapOf(
            "email" to normalized,
            "addedBy" to "owner@mail.example",
            "role" to "viewer",
            "createdAt" to FieldValue.serverTimestamp()
        )

        try {
            docRef.set(data).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docRef.path, auth)
            throw e
        }
    }

    suspend fun removeAdminEmail(email: String): Result<Unit> = runCatching {
        requireUserId()
        val normalized = email.trim().lowercase()
        // A blank address is rejected before any document reference is built.
        if (normalized.isBlank() || normalized == "owner@mail.example") {
            throw IllegalArgumentException("Cannot remove Owner access.")
        }

        val docRef = db.collection("admins").document(normalized)

        try {
            docRef.delete().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, docRef.path, auth)
            throw e
        }
    }

}
