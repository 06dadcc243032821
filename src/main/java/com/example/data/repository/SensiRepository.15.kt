package com.example.data.repository

import com.example.data.model.PlanTier
import com.example.data.model.RedeemCode
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class SensiRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    companion object

    /** Loads the most recent redeem codes, newest first; the count is clamped to 1..100. */
    suspend fun listRedeemCodesOnce(limitCount: Long): Result<List<RedeemCode>> = runCatching {
        requireUserId()
        val col = db.collection("redeem_codes")
        try {
            val snap = col.orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(limitCount.coerceIn(1, 100))
                .get()
                .await()
            snap.toObjects(RedeemCode::class.java)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.LIST, col.path, auth)
            // Rethrowing after reporting makes runCatching return a failure.
            throw e
        }
    }

    /**
     * Creates a new redeem code document. Doc id = uppercase code.
     * Only callable when signed in.
     */
    suspend fun createRedeemCode(
        rawCode: String,
        isLifetime: Boolean,
        durationDays: Int?,
        maxUses: Int,
        note: String
    ): Result<RedeemCode> = runCatching {
        requireUserId()
        // Trimming and uppercasing make " ab12 " and "AB12" map to the same document id, so codes
        // differing only in case or spacing collide.
        val code = rawCode.trim().uppercase()
        require(code.matches(Regex("^[A-Z0-9]{4,24}$"))) {
            "Code must be 4–24 letters/digits (A–Z, 0–9)."
        }
        val doc = db.collection("redeem_codes").document(code)
        // set() below replaces any existing document, so an existing code is rejected first rather
        // than overwritten.
        if (doc.get().await().exists()) {
            error("Code $code already exists. Pick a new code.")
        }
        val planId = if (isLifetime) PlanTier.LIFETIME_PRO.id else PlanTier.MONTHLY_PRO.id
        // Lifetime codes have no duration. Otherwise a missing value becomes 7, and 0 becomes 1
        // and 5000 becomes 3650.
        val days: Long? = if (isLifetime) null else (durationDays ?: 7).coerceIn(1, 3650).toLong()
        val max = maxUses.coerceIn(1, 10_000)
        val safeNote = note.trim().take(120)

        val payload = hashMapOf<String, Any?>(
            "code" to code,
            "planId" to planId,
            "maxUses" to max.toLong(),
            "usedCount" to 0L,
            "active" to true,
            "note" to safeNote,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // Both branches write the key, so durationDays is always present and holds null for
        // lifetime codes.
        if (days != null) payload["durationDays"] = days else payload["durationDays"] = null

        val path = doc.path
        try {
            doc.set(payload).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path, auth)
            throw e
        }

        RedeemCode(
            id = code,
            code = code,
            planId = planId,
            durationDays = days,
            maxUses = max.toLong(),
            usedCount = 0L,
            active = true,
            note = safeNote
        )
    }
}
