/*
 * Launches MainActivity signed out and works the sign-in card through its test tags: creating an
 * account, signing out and back in, and the errors for a wrong password and a missing one. The
 * tests check both the screen and TestData.auth.currentUser, so a screen change without the
 * matching auth change fails. The helpers wait up to ten seconds for a tag, because sign-in
 * answers arrive asynchronously.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start on the sign-in screen, signing in and out through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Order 0 signs out before the compose rule (order 1) starts the activity, so each test opens
     * on the sign-in screen.
     */
    @get:Rule(order = 0)
    val signedOut = TestData.SignedOut()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForTag(tag: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    /** The signed-in shell, with the account's e-mail in its header, in place of the sign-in screen. */
    private fun waitForShell(email: String) {
        waitForTag("sign_out_button")
        compose.onNodeWithTag("sign_in_card").assertDoesNotExist()
        // onFirst is used because the e-mail may be shown by more than one node.
        compose.onAllNodesWithText(email).onFirst().assertIsDisplayed()
    }

    /**
     * An empty value leaves its field untouched, and performTextInput adds to any text already
     * there, so fields must be cleared before they are reused.
     */
    private fun enter(email: String, password: String) {
        if (email.isNotEmpty()) compose.onNodeWithTag("sign_in_email").performTextInput(email)
        if (password.isNotEmpty()) compose.onNodeWithTag("sign_in_password").performTextInput(password)
    }

    @Test
    fun startsOnSignInScreen() {
        waitForTag("sign_in_card")
        compose.onNodeWithTag("sign_in_card").assertIsDisplayed()
        compose.onNodeWithTag("sign_in_button").assertIsDisplayed()
    }

    @Test
    fun createAccountSignOutSignInAgain() {
        val email = TestData.newEmail("signin")
        waitForTag("sign_in_card")
        enter(email, TestData.PASSWORD)
        compose.onNodeWithTag("create_account_button").performClick()
        waitForShell(email)
        assertEquals(email, TestData.auth.currentUser?.email)

        compose.onNodeWithTag("sign_out_button").performClick()
        waitForTag("sign_in_card")
        assertNull(TestData.auth.currentUser)

        enter(email, TestData.PASSWORD)
        compose.onNodeWithTag("sign_in_button").performClick()
        waitForShell(email)
        compose.onNodeWithTag("sign_out_button").performClick()
        waitForTag("sign_in_card")
    }

    @Test
    fun wrongPasswordAndEmptyFieldAreRefused() {
        // verifiedUser leaves the account signed in; signing out returns the already launched
        // activity to the sign-in card.
        val email = TestData.verifiedUser().email!!
        TestData.auth.signOut()
        waitForTag("sign_in_card")

        enter(email, "wrong-password")
        compose.onNodeWithTag("sign_in_button").performClick()
        waitForTag("sign_in_error")
        // Only checks that the error mentions a password, so its exact wording can change.
        compose.onNodeWithTag("sign_in_error").assertTextContains("password", substring = true)
        compose.onNodeWithTag("sign_in_card").assertIsDisplayed()
        assertNull(TestData.auth.currentUser)

        // An e-mail with no password is refused on the screen: no account is created for it.
        val fresh = TestData.newEmail("empty")
        // The fields still hold the e-mail and the wrong password from the first attempt; without
        // clearing, the new e-mail would be appended to the old one.
        compose.onNodeWithTag("sign_in_email").performTextClearance()
        compose.onNodeWithTag("sign_in_password").performTextClearance()
        enter(fresh, "")
        compose.onNodeWithTag("create_account_button").performClick()
        compose.onNodeWithTag("sign_in_error").assertTextContains("Enter your e-mail and password.")
        assertNull(TestData.auth.currentUser)
        // Creating it now succeeds, so the screen sent nothing for it.
        runBlocking { TestData.auth.createUserWithEmailAndPassword(fresh, TestData.PASSWORD).await() }
    }
}
