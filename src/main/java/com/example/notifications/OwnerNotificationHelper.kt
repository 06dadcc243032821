/*
 * Keeps one owner alert about pending payment requests in step with a small preferences DataStore
 * that records seen request ids, the exact id set last alerted, and the time of the last
 * foreground check. Fetched requests pass through processFetchedPendingRequests, which decides
 * whether to post, skip or clear the single notification. Background checks run
 * OwnerRequestNotificationWorker through WorkManager, either as a 15-minute periodic job or as a
 * throttled one-time job. The notification always uses NOTIFICATION_ID, so each post replaces the
 * previous one. Tapping it opens MainActivity with EXTRA_OPEN_ADMIN_TAB set.
 */
package com.example.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.MainActivity
import com.example.R
import com.example.data.model.PaymentRequest
import com.example.immediateOwnerCheck
import kotlinx.coroutines.flow.first
import java.util.concurrent.TimeUnit

/**
 * A top-level delegate gives one DataStore instance per process for this file name, which
 * DataStore requires.
 */
private val Context.ownerNotifDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "owner_request_notifications"
)

object OwnerNotificationHelper {

    const val CHANNEL_ID = "owner_payment_requests"
    // Serves as both the notification id and the PendingIntent request code, so cancel and re-post
    // always hit the same entry.
    const val NOTIFICATION_ID = 7001

    /** Fetch limit for owner polling; shown as "N+ new ..." when we hit this cap. */
    const val FETCH_LIMIT = 30L

    const val EXTRA_OPEN_ADMIN_TAB = "extra_open_admin_tab"

    private const val PERIODIC_WORK_NAME = "owner_pending_requests_poll"
    private const val IMMEDIATE_WORK_NAME = "owner_pending_requests_now"

    /** Minimum gap between foreground (app-opened) checks. */
    private const val MIN_FOREGROUND_CHECK_INTERVAL_MS = 90_000L

    // Ids the owner has already viewed. A request whose id is in this set never triggers an alert.
    private val KEY_SEEN_IDS = stringSetPreferencesKey("seen_pending_request_ids")
    // The whole unseen set from the last alert, compared as a set rather than id by id.
    private val KEY_NOTIFIED_IDS = stringSetPreferencesKey("last_notified_request_ids")
    // Wall-clock millis of the last accepted throttled check.
    private val KEY_LAST_CHECK_MS = longPreferencesKey("last_foreground_check_ms")

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26; older builders ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // An existing channel is left untouched, so later edits to its name or importance here do
        // not reach devices that already have it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.owner_notif_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.owner_notif_channel_desc)
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Title for the owner alert — kept as digits for compact System UI one-liners. */
    fun formatRequestCountTitle(newCount: Int, hitFetchLimit: Boolean = false): String {
        // For example, (0, false) gives "1 new request". (30, true) gives "30+ new requests", and
        // because the limit is checked first, (1, true) gives "1+ new requests".
        val n = newCount.coerceAtLeast(1)
        return when {
            hitFetchLimit -> "$n+ new requests"
            n == 1 -> "1 new request"
            else -> "$n new requests"
        }
    }

    /**
     * Alerts about pending requests that have not been seen yet and forgets seen ids that are no
     * longer pending.
     */
    suspend fun processFetchedPendingRequests(
        context: Context,
        pendingRequests: List<PaymentRequest>,
    ) {
        val data = context.ownerNotifDataStore.data.first()
        val seenIds = data[KEY_SEEN_IDS] ?: emptySet()
        val lastNotifiedIds = data[KEY_NOTIFIED_IDS] ?: emptySet()

        val currentIds = pendingRequests.map { it.id }.filter { it.isNotBlank() }.toSet()

        // Example: seen {a, b} and pending [a, c] give unseen [c] and cleanedSeen {a}.
        val unseen = pendingRequests.filter {
            it.id.isNotBlank() &&
                it.id !in seenIds
        }
        val unseenIds = unseen.map { it.id }.toSet()

        // Seen ids that are no longer pending are dropped.
        val cleanedSeen = seenIds.intersect(currentIds)

        if (unseen.isNotEmpty()) {
            // The same set of unseen requests is not alerted twice, and nothing counts as alerted
            // while notifications may not be shown.
            if (unseenIds != lastNotifiedIds && hasNotificationPermission(context)) {
                showNewRequestsNotification(
                    context = context,
                    unseenRequests = unseen,
                    hitFetchLimit = pendingRequests.size >= FETCH_LIMIT.toInt(),
                )
                context.ownerNotifDataStore.edit {
                    it[KEY_SEEN_IDS] = cleanedSeen
                    it[KEY_NOTIFIED_IDS] = unseenIds
                }
            }
        } else {
            // Resetting the notified set lets a later return of the same ids alert again.
            context.ownerNotifDataStore.edit {
                it[KEY_SEEN_IDS] = cleanedSeen
                it[KEY_NOTIFIED_IDS] = emptySet()
            }
            clearNotification(context)
        }
    }

    suspend fun markRequestsSeenAndClear(context: Context, seenRequestIds: Collection<String>) {
        // The result replaces the stored seen set rather than merging with it, so ids missing from
        // the argument count as unseen again.
        val nextSeen = seenRequestIds.filter { it.isNotBlank() }.toSet()
        context.ownerNotifDataStore.edit {
            it[KEY_SEEN_IDS] = nextSeen
            it[KEY_NOTIFIED_IDS] = emptySet()
        }
        clearNotification(context)
    }

    fun showNewRequestsNotification(
        context: Context,
        unseenRequests: List<PaymentRequest>,
        hitFetchLimit: Boolean = false,
    ) {
        if (unseenRequests.isEmpty()) return
        // Without permission this returns silently.
        if (!hasNotificationPermission(context)) return

        ensureChannel(context)

        val n = unseenRequests.size
        val title = formatRequestCountTitle(n, hitFetchLimit)
        // The first element is labelled "Latest", so the message depends on the caller's list
        // order.
        val latest = unseenRequests.first()

        val message = if (n == 1) {
            "${latest.userEmail} • ${latest.planLabel} (₹${latest.amountInr})"
        } else {
            "Latest: ${latest.userEmail} • ${latest.planLabel} (₹${latest.amountInr}). Tap to review."
        }

        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is reused and receives the
            // extra through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_ADMIN_TAB, true)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras on the existing PendingIntent. FLAG_IMMUTABLE
        // is required when targeting API 31+.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // setOnlyAlertOnce(false) makes each replacing post alert again, and setNumber supplies
        // the badge count.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_bell)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setNumber(n)
            .build()

        // A SecurityException is swallowed, so a failed post is not reported to callers.
        try {
            @Suppress("MissingPermission")
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Permission was revoked between the check and posting.
        }
    }

    fun clearNotification(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        manager.cancel(NOTIFICATION_ID)
    }

    fun scheduleOwnerPolling(context: Context) {
        ensureChannel(context)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is WorkManager's minimum periodic interval.
        val request = PeriodicWorkRequestBuilder<OwnerRequestNotificationWorker>(
            15,
            TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .build()

        // KEEP leaves an existing schedule in place, so calling this repeatedly does not reset the
        // timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Enqueues an immediate background check, at most once every 90 seconds
     * (prevents rapid re-triggers).
     */
    suspend fun triggerThrottledImmediateCheck(context: Context) {
        val now = System.currentTimeMillis()
        val data = context.ownerNotifDataStore.data.first()
        val lastCheck = data[KEY_LAST_CHECK_MS] ?: 0L
        // A missing timestamp reads as 0 and always passes. A call 60,000 ms after the last
        // accepted one returns, since that is under 90,000.
        if (now - lastCheck < MIN_FOREGROUND_CHECK_INTERVAL_MS) return

        // The timestamp is stored before enqueueing, so a quick second call is rejected even while
        // the first job is still waiting for network.
        context.ownerNotifDataStore.edit { it[KEY_LAST_CHECK_MS] = now }

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val oneTime = OneTimeWorkRequestBuilder<OwnerRequestNotificationWorker>()
            .setConstraints(constraints)
            .build()

        // KEEP drops this request if a job with the same name is still enqueued or running.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.KEEP, oneTime)
    }

    // Runs the check directly in the caller's coroutine via immediateOwnerCheck, bypassing both
    // WorkManager and the throttle.
    suspend fun checkPendingNotificationsForOwner(context: Context) = immediateOwnerCheck(context)

    // Stored seen and notified ids are kept, so rescheduling later does not re-alert already-seen
    // requests.
    fun cancelOwnerPolling(context: Context) {
        WorkManager.getInstance(context).apply {
            cancelUniqueWork(PERIODIC_WORK_NAME)
            cancelUniqueWork(IMMEDIATE_WORK_NAME)
        }
        clearNotification(context)
    }
}
