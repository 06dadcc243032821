/*
 * Drives the Sensi BOT tab through MainActivity. A Pro user answers each bot step by tag until the
 * result card appears, then copies, restores, saves and shares the result. The conversation helper
 * idles the main looper 100 ms per poll, for up to twenty seconds, so the delay() steps can run.
 * Native graphics lets the shared card render to a real image file. The last test signs in a
 * non-Pro user and calls the view model directly to check that the scan step is refused.
 */
package com.example

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.data.model.BotClawStyle
import com.example.data.model.BotIntensity
import com.example.data.model.BotPlaystyle
import com.example.ui.viewmodel.SensiBotStep
import com.example.ui.viewmodel.SensiViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The Sensi BOT tab through MainActivity: the conversation to a result, its actions, and the Pro gate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SensiBotTest {
    @get:Rule(order = 0)
    val signedOut = TestData.SignedOut()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForTag(tag: String) = compose.waitUntil(timeoutMillis = 20_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * tap waits for the tag before clicking. scrollTap also scrolls first, for nodes that may lie
     * below the visible area.
     */
    private fun tap(tag: String) {
        waitForTag(tag)
        compose.onNodeWithTag(tag).performClick()
    }

    private fun scrollTap(tag: String) {
        waitForTag(tag)
        compose.onNodeWithTag(tag).performScrollTo().performClick()
    }

    /** A Pro user answers the bot up to the calibrated result. */
    private fun proConversationToResult() {
        TestData.proUser()
        tap("nav_tab_sensi_bot")
        // Answers in order: start, intensity, playstyle, claw style, then confirm. The result
        // later reads High • Rush • 3-Finger.
        tap("bot_reply_yes")
        tap("bot_intensity_high")
        tap("bot_playstyle_RUSH")
        tap("bot_claw_THREE_FINGER")
        tap("bot_confirm_scan")
        waitForTag("bot_progress_card")
        // The bot's progress runs on delay() steps: let the main looper's clock move on.
        compose.waitUntil(timeoutMillis = 20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodesWithTag("bot_sensitivity_result_card").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun proConversationGivesResultThatIsCopiedRecoveredAndSaved() {
        proConversationToResult()
        // single() requires the summary line to appear exactly once.
        compose.onAllNodesWithText("High • Rush • 3-Finger").fetchSemanticsNodes().single()

        scrollTap("bot_copy_all_button")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reads the first item of the clipboard's clip. Passing copied as the assertion message
        // prints the text if the check fails.
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.contains("Mode: High | Playstyle: Rush | Claw: 3-Finger") && copied.contains("General: "))

        tap("bot_restart")
        // After a restart, recovering the old result must bring it back and label it as restored
        // from device storage.
        tap("bot_recover_old")
        waitForTag("bot_sensitivity_result_card")
        compose.onAllNodesWithText("Restored from device storage").fetchSemanticsNodes().single()

        scrollTap("bot_save_preset_button")
        tap("bot_confirm_save_button")
        compose.onNodeWithTag("nav_tab_profiles").performClick()
        // Matched by substring, because the saved preset's name goes on after the bullet.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Rush (3-Finger) • ", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun shareSendsPngCardThroughChooser() {
        proConversationToResult()
        scrollTap("bot_share_card_button")
        // The next intent Robolectric recorded as started must be the share chooser that wraps the
        // send intent.
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The URI's last path segment names the file inside cacheDir/shared_cards, where the test
        // expects the card to be written.
        val file = File(File(compose.activity.cacheDir, "shared_cards"), uri.lastPathSegment!!)
        val header = file.readBytes().copyOf(8)
        // Compares the file's first eight bytes with the fixed header the test expects for an
        // image/png file.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10), header)
    }

    @Test
    fun withoutProConfirmIsRefusedAndLockedCardOpensMembership() {
        val user = TestData.verifiedUser()
        TestData.createUserDocument(user)
        tap("nav_tab_sensi_bot")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pro Membership Required").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithTag("bot_reply_yes").fetchSemanticsNodes().isEmpty())

        // The app's own view model refuses the scan step even when the conversation reaches it.
        val viewModel = ViewModelProvider(compose.activity)[user.uid, SensiViewModel::class.java]
        // Called on the UI thread, in the order the screen's buttons would call them.
        compose.runOnUiThread {
            viewModel.botAnswerStart(true)
            viewModel.botChooseIntensity(BotIntensity.BALANCED)
            viewModel.botChoosePlaystyle(BotPlaystyle.HOLD)
            viewModel.botChooseClawStyle(BotClawStyle.TWO_FINGER)
            viewModel.botConfirmScanAndGenerate()
        }
        compose.waitForIdle()
        // The step stays at CONFIRM_SCAN and no result is set, which shows the scan was refused.
        assertEquals(SensiBotStep.CONFIRM_SCAN, viewModel.botState.value.step)
        assertEquals(null, viewModel.botState.value.result)

        // The button on the locked card must open the membership screen.
        tap("bot_open_membership_button")
        waitForTag("membership_status_text")
    }
}
