/*
 * Runs as a background WorkManager job that, for one fixed owner account only, fetches pending
 * payment requests once and passes them to OwnerNotificationHelper for processing. Any other or
 * missing user cancels the owner polling instead. Every return is Result.success(), so no path
 * here asks WorkManager to retry.
 */
package com.example.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.R
import com.example.data.repository.SensiRepository
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class OwnerRequestNotificationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val auth = Firebase.auth
        val user = auth.currentUser
        // Trimming and lowercasing with Locale.ROOT makes the owner check ignore case and
        // surrounding spaces.
        val email = user?.email?.trim()?.lowercase(Locale.ROOT).orEmpty()
        
        // Cancelling here stops the polling after a sign-out or account switch.
        if (user == null || email != "owner@mail.example") {
            OwnerNotificationHelper.cancelOwnerPolling(applicationContext)
            return Result.success()
        }
        
        // Missing permission ends the run but keeps the polling scheduled, so a later run can
        // proceed once permission is granted.
        if (!OwnerNotificationHelper.hasNotificationPermission(applicationContext)) {
            return Result.success()
        }
        
        val dbId = applicationContext.getString(R.string.firestore_database_id)
        val database = FirebaseFirestore.getInstance(dbId)
        val repository = SensiRepository(database, auth)
        
        // Fetch pending requests once
        val result = repository.getPendingPaymentRequestsOnce(OwnerNotificationHelper.FETCH_LIMIT)
        // Returning success rather than retry drops this run's failed fetch.
        if (result.isFailure) {
            return Result.success() // Ignore failures silently
        }
        
        // getOrThrow cannot throw here because failure was ruled out above.
        val requests = result.getOrThrow()
        OwnerNotificationHelper.processFetchedPendingRequests(applicationContext, requests)
        
        return Result.success()
    }
}
