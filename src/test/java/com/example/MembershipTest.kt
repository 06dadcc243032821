/*
 * Drives the membership screen through MainActivity: a user's UTR submission and its approval,
 * code redemption, and the input checks. waitFor polls the semantics tree for ten seconds.
 * openMembership also runs the main looper for a second before clicking. snackbar() advances the
 * compose clock, so each message leaves before the next tap. Accounts are switched mid-test
 * through TestData, and the owner's actions are made directly through the repository.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    @get:Rule(order = 0) val signedOut = TestData.SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Waits for the tagged node, holding [text] itself or in a child when given. */
    private fun waitFor(tag: String, text: String? = null) = compose.waitUntil(timeoutMillis = 10_000) {
        val matcher = if (text == null) hasTestTag(tag)
        else hasTestTag(tag) and (hasText(text, substring = true) or hasAnyDescendant(hasText(text, substring = true)))
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the snackbar with [text], then lets it time out so that it covers no button. */
    private fun snackbar(text: String) {
        // Moving the compose clock on by five seconds lets the snackbar time out without waiting
        // in real time. The second wait confirms it has gone.
        val shown = { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(timeoutMillis = 10_000) { shown() }
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitUntil(timeoutMillis = 10_000) { !shown() }
    }

    /** Opens the membership screen from the top-bar badge, once the account's state has loaded. */
    private fun openMembership() {
        waitFor("top_membership_button")
        // The start-up device scan (700 ms on the main looper) comes first: the app then writes the user's document.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithTag("top_membership_button").performClick()
        // This is the status text before any purchase. Waiting for it also shows the user's state
        // has loaded.
        waitFor("membership_status_text", "No active Pro membership")
    }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun submittedUtrIsPendingAndApprovalUnlocksPro() {
        val user = TestData.verifiedUser()
        openMembership()
        // Choosing Lifetime and then Monthly checks that the choice can be changed. The pending
        // status must then name Monthly Pro.
        tap("plan_option_lifetime_pro")
        tap("plan_option_monthly_pro")
        compose.onNodeWithTag("utr_input").performScrollTo().performTextInput("UTR12345678")
        compose.onNodeWithTag("upi_app_input").performTextReplacement("PhonePe")
        tap("submit_payment_button")
        snackbar("UTR submitted for ${user.email}. Waiting for admin approval.")
        waitFor("membership_status_text", "Payment under review: Monthly Pro")
        val repository = TestData.repository()
        // first() takes the current list of the user's own requests. single() fails unless exactly
        // one request exists.
        val request = runBlocking { repository.observeOwnPaymentRequests(user.uid).first().single() }
        waitFor("payment_request_${request.id}", "Status: PENDING")
        compose.onNodeWithTag("top_membership_button").assert(hasText("PENDING", substring = true))
        tap("submit_payment_button") // one request under review at a time
        snackbar("Your previous UTR is already pending review.")

        TestData.signInOwner()
        // The owner approves through the repository. Signing the user back in must then show the
        // 30-day badge.
        runBlocking { repository.approvePaymentRequest(request).getOrThrow() }
        TestData.signIn(user.email!!)
        waitFor("top_membership_button", "PRO • 30d")
        compose.onNodeWithTag("nav_tab_profiles").performClick()
        compose.onNodeWithTag("nav_tab_profiles").assertIsSelected()
        compose.onNodeWithText("Saved Presets").assertExists()
        compose.onNodeWithTag("profiles_locked_card").assertDoesNotExist()
    }

    @Test
    fun redeemedOwnerCodeGrantsPro() {
        // Created in upper case and typed in lower case below, so redemption is expected to ignore
        // case.
        val code = "M${System.nanoTime() % 1_000_000_000}"
        TestData.signInOwner()
        runBlocking { TestData.repository().createRedeemCode(code, false, 10, 1, "test").getOrThrow() }
        TestData.verifiedUser()
        openMembership()
        compose.onNodeWithTag("promo_code_input").performScrollTo().performTextInput(code.lowercase())
        tap("redeem_code_button")
        snackbar("Code $code redeemed! 10-Day Pro unlocked.")
        waitFor("membership_status_text", "10 days left")
        waitFor("top_membership_button", "PRO • 10d")
    }

    @Test
    fun malformedUtrAndEmptyCodeAreRefused() {
        TestData.verifiedUser()
        openMembership()
        // Five characters with dashes, below the 8-character minimum named in the message.
        compose.onNodeWithTag("utr_input").performScrollTo().performTextInput("12-34")
        tap("submit_payment_button")
        snackbar("Enter a valid 8–24 character UPI UTR / reference number.")
        // The code field is left empty, and the format check refuses it.
        tap("redeem_code_button")
        snackbar("Invalid code format. Use 4–24 letters or numbers.")
    }
}
