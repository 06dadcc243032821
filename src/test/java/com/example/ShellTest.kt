/*
 * Drives MainActivity through Compose test tags to check the signed-in shell: a plain user's tabs,
 * membership screen and Back on a narrow screen, an owner's rail on a wide one, and a Pro user's
 * saved profile. Each test starts signed out, because the SignedOut rule runs before the compose
 * rule launches the activity, then signs in through TestData after launch. The await and gone
 * helpers poll the semantics tree for up to ten seconds, so every step after a click waits for the
 * screen it expects before it asserts.
 */
package com.example

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.data.model.SavedSensitivityProfile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The signed-in shell: tabs, membership screen, Back, sign-out, the wide-screen rail and Saved. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule(order = 0) val signedOut = TestData.SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls all nodes rather than one, so a missing tag counts as not there yet instead of failing
     * at once; waitUntil throws once 10,000 ms pass.
     */
    private fun await(tag: String) = compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(tag: String) = compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }
    private fun click(tag: String) = compose.onNodeWithTag(tag).performClick()
    /**
     * Runs on the activity's main thread through its OnBackPressedDispatcher, so the app's
     * registered Back handlers decide what closes.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun plainUserMovesBetweenTabsMembershipBackAndSignsOut() {
        TestData.verifiedUser()
        await("device_scan_card")
        // A plain user gets no admin tab, and a narrow screen gets the bottom bar, not the rail.
        compose.onAllNodesWithTag("nav_tab_admin").assertCountEquals(0)
        compose.onAllNodesWithTag("rail_tab_scanner").assertCountEquals(0)
        click("nav_tab_sensi_bot"); await("bot_locked_card")
        click("nav_tab_tools"); await("tools_locked_card")
        // The locked card opens the membership screen; its back button closes it.
        click("tools_locked_card_open_membership"); await("membership_back_button")
        click("membership_back_button"); await("tools_locked_card")
        click("nav_tab_profiles"); await("profiles_locked_card")
        // The badge opens the membership screen over the tab and closes it again.
        click("top_membership_button"); await("membership_back_button")
        // While the membership screen shows, the Profiles tab item is no longer reported as
        // selected.
        compose.onNodeWithTag("nav_tab_profiles").assertIsNotSelected()
        click("top_membership_button"); await("profiles_locked_card")
        // Back closes the membership screen first, then returns to the Scanner.
        click("top_membership_button"); await("membership_back_button")
        back(); await("profiles_locked_card")
        back(); await("device_scan_card")
        click("sign_out_button"); await("sign_in_card")
    }

    /**
     * A 900 dp wide window makes the shell show the side rail; the bottom-bar tabs are then
     * expected to be absent.
     */
    @Config(qualifiers = "w900dp-h700dp")
    @Test
    fun ownerGetsRailWithOwnerTabOnWideScreen() {
        TestData.signInOwner()
        await("rail_tab_admin")
        compose.onAllNodesWithTag("nav_tab_scanner").assertCountEquals(0)
        compose.onNodeWithTag("rail_tab_admin").assertTextContains("Owner")
        click("rail_tab_admin"); await("admin_owner_list")
        click("rail_tab_tools"); await("tools_subtab_weapons")
    }

    @Test
    fun proUserCopiesAndDeletesSavedProfile() {
        val user = TestData.proUser()
        val repository = TestData.repository()
        // proUser leaves the Pro user signed in, so the profile is saved under that account; the
        // returned id names the card, copy and delete tags below.
        val id = runBlocking { repository.saveSensitivityProfile(SavedSensitivityProfile(profileName = "Mine", generalSensi = 150)).getOrThrow() }
        await("nav_tab_profiles")
        click("nav_tab_profiles"); await("saved_preset_card_$id")
        click("copy_saved_preset_$id")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text carries the saved general sensitivity of 150 as "General 150".
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("General 150"))
        click("delete_saved_preset_$id"); gone("saved_preset_card_$id")
        // The first emission of the saved-profile flow after deletion no longer holds the id, so
        // the delete reached the repository and not only the screen.
        assertTrue(runBlocking { repository.observeSavedProfiles(user.uid).first() }.none { it.id == id })
    }
}
