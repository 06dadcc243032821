/*
 * Tests the owner's request-polling worker under Robolectric. A user submits a request, then the
 * owner signs in, and the worker is run directly through TestListenableWorkerBuilder. Posted
 * notifications are read from the shadow NotificationManager. The tests expect the worker to post
 * each request only once, so a second run posts nothing. The second test also launches
 * MainActivity from the notification's intent and checks that the admin tab clears the
 * notification and keeps the requests marked as seen.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.data.model.PlanTier
import com.example.notifications.OwnerNotificationHelper
import com.example.notifications.OwnerRequestNotificationWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The owner's polling worker, its notification, and opening the admin tab from it. */
@RunWith(RobolectricTestRunner::class)
class OwnerNotificationTest {
    @get:Rule(order = 0) val signedOut = TestData.SignedOut()
    /**
     * An empty compose rule, since the activity is launched later from the notification's own
     * intent.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These are getters, so each use reads the current shadow state instead of a saved copy.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val posted get() = shadowOf(manager).allNotifications

    /**
     * Granted before each test so that posting is permitted on platform levels that require this
     * permission.
     */
    @Before fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** A pending request from a new verified user; then the owner signs in. Returns the user's e-mail. */
    private fun pendingRequestThenOwner(): String {
        val user = TestData.verifiedUser()
        TestData.createUserDocument(user)
        runBlocking {
            TestData.repository().submitPaymentRequest(PlanTier.MONTHLY_PRO, 99, "UTR${System.nanoTime()}", "PhonePe", "Pixel", "8", "none").getOrThrow()
        }
        TestData.signInOwner()
        return user.email!!
    }

    /**
     * doWork is called directly inside runBlocking, without WorkManager scheduling, and the
     * worker's Result is returned.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<OwnerRequestNotificationWorker>(app).build().doWork() }

    @Test
    fun workerPostsOneNotificationNamingTheRequestAndNotAgain() {
        val email = pendingRequestThenOwner()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // single() requires exactly one notification, and its text must contain the user's e-mail.
        assertTrue(posted.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(email))
        // Cancelling clears the posted list, so an empty list after the second run means nothing
        // new was posted.
        manager.cancelAll()
        runWorker()
        assertTrue(posted.isEmpty())
    }

    @Test
    fun notificationOpensAdminTabWhichMarksRequestsSeen() {
        pendingRequestThenOwner()
        runWorker()
        // savedIntent is the intent wrapped in the notification's PendingIntent. It must carry the
        // extra that asks for the admin tab.
        val intent = shadowOf(posted.single().contentIntent).savedIntent
        assertTrue(intent.getBooleanExtra(OwnerNotificationHelper.EXTRA_OPEN_ADMIN_TAB, false))
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithTag("admin_owner_list").fetchSemanticsNodes().isNotEmpty() }
            // Opening the admin tab must remove the posted notification.
            compose.waitUntil(10_000) { posted.isEmpty() }
            // Polling is scheduled for the owner.
            val work = WorkManager.getInstance(app).getWorkInfosByTag(OwnerRequestNotificationWorker::class.java.name).get()
            assertTrue(work.any { !it.state.isFinished })
            // Coming back to the app on the admin tab keeps the requests seen.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
        }
        // After the activity has closed, another worker run must find nothing new to post.
        runWorker()
        assertTrue(posted.isEmpty())
    }
}
