/*
 * Builds SensiViewModel through createSensiViewModel, the factory body the app uses, and drives it
 * by changing Firebase data from outside: the user's document, payment requests, owner grants and
 * revocations. The view model reports through StateFlows, so each step runs the main looper with
 * awaitUntil until the flow holds the expected value. All view models live in one ViewModelStore.
 * Clearing it after each test, and midway through the restart test, ends them, so later tests
 * start fresh and the bot result must come back from the DataStore cache.
 */
package com.example.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.TestData
import com.example.createSensiViewModel
import com.example.data.model.BotClawStyle
import com.example.data.model.BotIntensity
import com.example.data.model.BotPlaystyle
import com.example.data.model.PlanTier
import com.example.ui.viewmodel.MembershipGateState
import com.example.ui.viewmodel.SensiBotStep
import com.example.ui.viewmodel.SensiViewModel
import com.example.ui.viewmodel.UiResult
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SensiViewModel as AuthenticatedShell builds it, on the Firebase stand-ins and the DataStore cache. */
@RunWith(RobolectricTestRunner::class)
class SensiViewModelTest {
    @get:Rule val signedOut = TestData.SignedOut()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Shared by every view model a test creates; clearing it calls onCleared on each.
     */
    private val store = ViewModelStore()
    /**
     * The Firestore instance for the database id in the app's resources, used to write the user's
     * document directly.
     */
    private val db get() = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))

    @After
    fun clearViewModels() {
        store.clear()
        // DataStore runs an edit's transform on the caller's (main) looper: let the last cache
        // writes finish before Robolectric resets that looper, or the store stays locked for later tests.
        repeat(10) {
            // Ten rounds of 50 ms of looper time, each with 20 ms of real sleep, so about 200 ms
            // of wall time in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Through the app's own factory body; each call is a new view model (a restart). */
    private fun viewModelFor(user: FirebaseUser): SensiViewModel {
        val factory = viewModelFactory {
            initializer {
                createSensiViewModel(user.uid, user.email.orEmpty(), user.displayName.orEmpty(), user.isEmailVerified)
            }
        }
        // Puts the Application into the creation extras under APPLICATION_KEY, as the Android
        // view-model machinery does.
        val extras = MutableCreationExtras().apply { set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, app) }
        // The key includes nanoTime, so the store never returns an earlier instance and each call
        // builds a new one.
        return ViewModelProvider(store, factory, extras)["${user.uid}-${System.nanoTime()}", SensiViewModel::class.java]
    }

    /** Runs the main looper (clock included) until the value passes [done]; the scan runs off the main thread. */
    private fun <T> StateFlow<T>.awaitUntil(done: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 20_000
        while (!done(value)) {
            // Fails with the last value seen once 20 seconds of wall time pass.
            check(System.currentTimeMillis() < end) { "Timed out; last value: $value" }
            // Advancing the looper by 100 ms also moves its clock, so delayed main-thread work
            // runs; the short sleep gives background threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        return value
    }

    private fun SensiViewModel.answerBotAndConfirm() {
        botAnswerStart(true)
        botChooseIntensity(BotIntensity.HIGH)
        botChoosePlaystyle(BotPlaystyle.RUSH)
        botChooseClawStyle(BotClawStyle.FOUR_FINGER)
        // All three answers must have been recorded for the bot to reach the scan confirmation
        // step.
        assertEquals(SensiBotStep.CONFIRM_SCAN, botState.value.step)
        botConfirmScanAndGenerate()
    }

    @Test
    fun gateFollowsTheUsersDocumentInOrder() {
        val unverified = runBlocking {
            // Created without sending a verification mail, so isEmailVerified is false.
            TestData.auth.createUserWithEmailAndPassword(TestData.newEmail(), TestData.PASSWORD).await().user!!
        }
        val unverifiedVm = viewModelFor(unverified)
        // The gate is checked only after membership has loaded, so Loading is not mistaken for the
        // final state.
        unverifiedVm.membershipResult.awaitUntil { it is UiResult.Success }
        assertEquals(MembershipGateState.UnverifiedEmail, unverifiedVm.membershipGate.value)

        val user = TestData.verifiedUser()
        val vm = viewModelFor(user)
        // Checked at once, before any looper run, so the gate starts as Loading.
        assertEquals(MembershipGateState.Loading, vm.membershipGate.value)
        // The first sync writes a "none" document once the scan has finished.
        vm.membershipResult.awaitUntil { (it as? UiResult.Success)?.data?.membershipStatus == "none" }
        assertEquals(MembershipGateState.Locked, vm.membershipGate.value)

        vm.submitUpiPayment("UTR12345678", "GPay")
        val pending = vm.membershipGate.awaitUntil { (it as? MembershipGateState.PendingReview)?.request != null }
        val request = (pending as MembershipGateState.PendingReview).request!!
        assertEquals("UTR12345678", request.utrNumber)

        // The owner signs in on the same auth instance while the view model keeps observing this
        // user's data.
        TestData.signInOwner()
        val repository = TestData.repository()
        runBlocking { repository.rejectPaymentRequest(request, "UTR not found").getOrThrow() }
        // The gate picks up the owner's rejection and its reason without any call on the view
        // model.
        vm.membershipGate.awaitUntil { it == MembershipGateState.Rejected("UTR not found") }

        runBlocking {
            val member = repository.findUserByEmail(user.email!!).getOrThrow()!!
            repository.grantUserMembership(member, PlanTier.MONTHLY_PRO.id, 30, "").getOrThrow()
        }
        vm.membershipGate.awaitUntil { it is MembershipGateState.ActivePro && it.membership.userId == user.uid }

        runBlocking { repository.revokeUserMembership(user.uid, "Chargeback").getOrThrow() }
        vm.membershipGate.awaitUntil { it == MembershipGateState.Revoked("Chargeback") }

        // An "active" plan whose expiry has passed (no repository call backdates one).
        runBlocking {
            // Written straight to Firestore, replacing only these fields of the user's document.
            db.collection("users").document(user.uid).update(
                mapOf(
                    "membershipStatus" to "active",
                    "activePlanId" to PlanTier.MONTHLY_PRO.id,
                    "expiresAt" to Timestamp(Date(System.currentTimeMillis() - 60_000))
                )
            ).await()
        }
        vm.membershipGate.awaitUntil {
            it == MembershipGateState.Rejected("Your plan has expired. Renew below to restore Pro access.")
        }
    }

    @Test
    fun ownerRunsTheBotWithoutAPlanAndGetsTheResultBackAfterARestart() {
        val owner = TestData.signInOwner()
        val vm = viewModelFor(owner)
        // Waits out Loading; an owner with no plan is not shown ActivePro, yet the bot below still
        // runs.
        val gate = vm.membershipGate.awaitUntil { it != MembershipGateState.Loading }
        assertTrue("owner without a plan: $gate", gate !is MembershipGateState.ActivePro)

        vm.answerBotAndConfirm()
        // Right after confirmation, before the looper runs, the step is SCANNING.
        assertEquals(SensiBotStep.SCANNING, vm.botState.value.step)
        val done = vm.botState.awaitUntil { it.step == SensiBotStep.RESULT }
        val result = done.result!!
        assertEquals(
            listOf(BotIntensity.HIGH, BotPlaystyle.RUSH, BotClawStyle.FOUR_FINGER),
            listOf(result.intensity, result.playstyle, result.clawStyle)
        )
        assertTrue(done.messages.last().isFromBot)
        assertEquals(1f, done.scanProgress)

        // Clearing the store ends the first view model; the new one must find the result in the
        // DataStore cache under the owner's uid, with the bot back at its start step.
        store.clear()
        val restarted = viewModelFor(owner)
        assertEquals(result, restarted.botState.awaitUntil { it.result != null }.result)
        assertEquals(SensiBotStep.CONFIRM_START, restarted.botState.value.step)
    }

    @Test
    fun quotaErrorTurnsOnTheServerLimitBlocker() {
        val user = TestData.verifiedUser()
        // The server refuses every write for quota while this watcher is in place.
        val quota: () -> Unit = { throw FirebaseFirestoreException("Quota exceeded.", FirebaseFirestoreException.Code.RESOURCE_EXHAUSTED) }
        db.store.watch(quota)
        try {
            val vm = viewModelFor(user)
            // Starts false; only the failed first sync turns it on.
            assertEquals(false, vm.isServerLimitReached.value)
            // The first user sync (createInitialUserDocument) fails with RESOURCE_EXHAUSTED.
            vm.isServerLimitReached.awaitUntil { it }
        } finally {
            // Removed in finally so the quota failure never reaches later tests.
            db.store.unwatch(quota)
        }
    }
}
