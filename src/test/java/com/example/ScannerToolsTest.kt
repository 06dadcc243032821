/*
 * Drives the Scanner and Tools tabs as a Pro user. Each test first waits for the device scan and
 * the unlocked preset values, then acts on tagged controls. On each poll the waits here idle the
 * main looper by 100 ms, so delay()-based work finishes within waitUntil's ten seconds. Tool tests
 * open the Tools tab and then a sub-tab chosen by its tag suffix. assertInCard checks texts only
 * inside one tagged node.
 */
package com.example

import android.os.Build
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.down
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.moveTo
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.up
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Scanner and Tools tabs as a Pro user runs them through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScannerToolsTest {
    @get:Rule(order = 0)
    val signedOut = TestData.SignedOut()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Waits while the main looper's clock moves on (the scan result comes after a delay()). */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    private fun waitForTag(tag: String) = waitFor { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * hasText here matches the whole text, not a substring. assertExists fails if no node inside
     * the card has that exact text.
     */
    private fun assertInCard(tag: String, vararg texts: String) = texts.forEach {
        compose.onNode(hasText(it) and hasAnyAncestor(hasTestTag(tag))).assertExists()
    }

    /** Signs in a Pro user and waits for the scan and the unlocked preset values. */
    private fun proScanner() {
        TestData.proUser()
        waitForTag("scan_device_name")
        waitForTag("vivex_preset_values")
    }

    private fun openTool(subTab: String) {
        proScanner()
        compose.onNodeWithTag("nav_tab_tools").performClick()
        waitForTag("tools_subtab_$subTab")
        compose.onNodeWithTag("tools_subtab_$subTab").performClick()
    }

    @Test
    fun scanRunsAndShowsDevice() {
        proScanner()
        // The start-up scan has already run, so the button already reads Scan Again.
        compose.onNodeWithTag("run_scan_button").assertTextContains("Scan Again").performClick()
        // The progress node must appear and then vanish before the device name is read.
        waitForTag("scan_progress")
        waitFor { compose.onAllNodesWithTag("scan_progress").fetchSemanticsNodes().isEmpty() }
        // The name shown must contain the Build.MODEL value that Robolectric reports.
        compose.onNodeWithTag("scan_device_name").assertTextContains(Build.MODEL, substring = true)
    }

    @Test
    fun chosenPresetIsSavedToVaultAndShownInSaved() {
        proScanner()
        val name = "My Default ${System.nanoTime()}"
        compose.onNodeWithTag("vivex_option_default").performScrollTo().performClick()
        compose.onNodeWithTag("save_to_vault_name").performScrollTo().performTextInput(name)
        compose.onNodeWithTag("save_to_vault_button").performScrollTo().performClick()
        compose.onNodeWithTag("nav_tab_profiles").performClick()
        waitFor { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        // single() fails if the preset's title appears more than once or not at all.
        compose.onAllNodesWithText("Sensi Used By ViveX • Default").fetchSemanticsNodes().single()
    }

    @Test
    fun checklistItemTicksAndUnticks() {
        proScanner()
        val item = compose.onNodeWithTag("checklist_item_chk_temp").performScrollTo()
        // Each click flips the checklist item: off, then on, then off again.
        item.assertIsOff().performClick()
        item.assertIsOn().performClick()
        item.assertIsOff()
    }

    @Test
    fun weaponGuideShowsChosenWeapon() {
        openTool("weapons")
        compose.onNodeWithTag("weapon_chip_awm_m82b").performScrollTo().performClick()
        // Both the weapon's name and its tip must sit inside the guide card.
        assertInCard("weapon_guide_card", "AWM / M82B", "Track in scope -> tap Fire -> instant Weapon Switch.")
    }

    @Test
    fun dpiToolConvertsTypedValues() {
        openTool("dpi_converter")
        // Every field is replaced rather than typed into, so text already in a field cannot merge
        // with the new number.
        listOf("dpi_general_input" to "180", "dpi_red_dot_input" to "170", "dpi_scope2x_input" to "150",
            "dpi_scope4x_input" to "130", "dpi_current_input" to "400", "dpi_target_input" to "800")
            .forEach { (tag, value) -> compose.onNodeWithTag(tag).performScrollTo().performTextReplacement(value) }
        compose.onNodeWithTag("dpi_convert_button").performScrollTo().performClick()
        // 400 → 800 DPI scales by 0.5^0.72 ≈ 0.607: General 180 becomes 109.
        assertInCard("dpi_result", "400 → 800 DPI (+100% speed)", "109", "High DPI Caution")
    }

    @Test
    fun dpiToolRefusesNonNumber() {
        openTool("dpi_converter")
        // 8o0 holds the letter o, so this field is not a whole number and no result card must
        // appear.
        compose.onNodeWithTag("dpi_target_input").performScrollTo().performTextReplacement("8o0")
        compose.onNodeWithTag("dpi_convert_button").performScrollTo().performClick()
        compose.onNodeWithTag("dpi_error").assertTextEquals("Enter a whole number in every field.")
        check(compose.onAllNodesWithTag("dpi_result").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun dragPadNamesAndRatesTheDrag() {
        openTool("drag_tester")
        // The touch starts 10 px above the bottom edge and moves straight up through the centre to
        // 10 px below the top, in two 100 ms steps.
        compose.onNodeWithTag("drag_pad").performScrollTo().performTouchInput {
            down(Offset(centerX, bottom - 10f))
            moveTo(Offset(centerX, centerY), delayMillis = 100)
            moveTo(Offset(centerX, top + 10f), delayMillis = 100)
            up()
        }
        // A vertical upward drag is named Straight Up and rated Good Control, with the tip for
        // that rating.
        compose.onNodeWithTag("drag_path_label").assertTextEquals("Straight Up")
        compose.onNodeWithTag("drag_rating").assertTextEquals("Good Control")
        compose.onNodeWithTag("drag_tip").assertTextEquals("Steady and controlled: good for SMG sprays and mid-range taps.")
    }
}
