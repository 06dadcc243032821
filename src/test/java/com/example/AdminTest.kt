/*
 * Drives the admin tab end to end through MainActivity under Robolectric. Each test seeds
 * accounts, requests or codes through TestData and the repository, signs in as the owner and works
 * the tagged controls. It then often signs in as another account to check what that account sees.
 * The rule of order 0 wraps the compose rule, so its setup runs before the activity launches.
 * Every wait polls the semantics tree for up to ten seconds. Tags built from request ids, e-mails
 * and codes tie each step to the data the test just made.
 */
package com.example

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.data.model.AppSettingsConfig
import com.example.data.model.PlanTier
import com.example.data.model.StaffRole
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The admin tab as the owner runs it, and the read-only admin's view. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule(order = 0) val signedOut = TestData.SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * With no text, only the tag is matched. With text, the node must carry the tag, and either
     * its own text or a descendant's text must contain the given text. waitUntil returns once one
     * such node exists and fails after ten seconds.
     */
    private fun await(tag: String, text: String? = null) = compose.waitUntil(10_000) {
        val hasIt = text?.let { hasText(it, substring = true) or hasAnyDescendant(hasText(it, substring = true)) }
        compose.onAllNodes(if (hasIt == null) hasTestTag(tag) else hasTestTag(tag) and hasIt).fetchSemanticsNodes().isNotEmpty()
    }
    /** Waits for the snackbar with [text] to show and leave, so that it covers no button. */
    private fun done(text: String) = listOf(false, true).forEach { shown ->
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() == shown }
    }
    /**
     * Waits until no node carries the tag, for example a row that was deleted or filtered out.
     */
    private fun gone(tag: String) = compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }

    /** Scrolls the owner's lazy list to the tagged node, waiting until it is there. */
    private fun owner(tag: String): SemanticsNodeInteraction {
        // performScrollToNode throws while the list or the item is not yet composed. runCatching
        // turns that into false, so waitUntil keeps retrying. The second scroll then brings the
        // node fully into view before it is returned for typing or clicking.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("admin_owner_list").performScrollToNode(hasTestTag(tag)) }.isSuccess }
        return compose.onNodeWithTag(tag).performScrollTo()
    }

    /**
     * Waits for the tab button before clicking it. Then it waits for the tag of the screen the
     * signed-in role should get: admin_owner_list for the owner, viewer_filter_all for a read-only
     * admin.
     */
    private fun openAdmin(screenTag: String) {
        await("nav_tab_admin")
        compose.onNodeWithTag("nav_tab_admin").performClick()
        await(screenTag)
    }

    /** A verified user with a pending Monthly Pro request, made through the repository. */
    private fun pendingRequest(): Pair<FirebaseUser, String> {
        // The nanoTime suffix gives each call a different UTR. getOrThrow fails the test at once
        // if submission returns a failure. Otherwise it yields the new request's id, from which
        // the later tags are built.
        val user = TestData.verifiedUser()
        TestData.createUserDocument(user)
        val id = runBlocking {
            TestData.repository().submitPaymentRequest(PlanTier.MONTHLY_PRO, 99, "UTR${System.nanoTime()}", "PhonePe", "Pixel", "8", "none").getOrThrow()
        }
        return user to id
    }

    /**
     * Approval with a note. The note typed into the request's field must later show on the user's
     * own request row. The user's badge must then read PRO with 30 days left.
     */
    @Test
    fun ownerApprovesPendingRequestAndUserTurnsPro() {
        val (user, id) = pendingRequest()
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        owner("approve_note_$id").performTextInput("UTR matched")
        owner("approve_request_$id").performClick()
        done("Approved ${user.email}")
        TestData.signIn(user.email!!)
        await("top_membership_button", "PRO • 30d")
        compose.onNodeWithTag("top_membership_button").performClick()
        await("payment_request_$id", "Note: UTR matched")
    }

    /**
     * The request is deleted after the rejection, yet the user's status text must still give the
     * reason. The final count then checks that the deleted request no longer shows on the user's
     * screen.
     */
    @Test
    fun ownerRejectsWithReasonThenDeletesAndUserSeesReason() {
        val (user, id) = pendingRequest()
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        // The reason field and the confirm button are used without owner(), so the test expects
        // them outside the scrolled owner list.
        owner("reject_request_$id").performClick()
        compose.onNodeWithTag("reject_reason_field").performTextInput("UTR not found")
        compose.onNodeWithTag("confirm_reject_button").performClick()
        done("Rejected request for ${user.email}")
        owner("delete_request_$id").performClick()
        done("Old payment request deleted.")
        TestData.signIn(user.email!!)
        await("top_membership_button")
        compose.onNodeWithTag("top_membership_button").performClick()
        await("membership_status_text", "Payment rejected: UTR not found")
        compose.onAllNodesWithTag("payment_request_$id").fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }

    /**
     * The owner grants admin to an e-mail. That viewer then gets the filter screen instead of the
     * owner list. The viewer sees the pending request under All and loses it under Approved. After
     * the owner removes the viewer, getStaffRole must return NONE.
     */
    @Test
    fun ownerAddsReadOnlyAdminWhoSeesTheReadOnlyList() {
        val viewer = TestData.newEmail("viewer")
        TestData.verifiedUser(viewer)
        val (_, id) = pendingRequest()
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        owner("owner_add_admin_email_input").performTextInput(viewer)
        owner("owner_approve_admin_button").performClick()
        // Called only to wait for the new admin's remove button to appear, which shows the grant
        // was stored before the account is switched.
        owner("owner_remove_admin_$viewer")
        TestData.signIn(viewer)
        openAdmin("viewer_filter_all")
        await("viewer_req_$id", "Status: PENDING")
        // The read-only admin must never get the owner's list.
        compose.onAllNodesWithTag("admin_owner_list").fetchSemanticsNodes().let { assertEquals(0, it.size) }
        compose.onNodeWithTag("viewer_filter_approved").performClick()
        gone("viewer_req_$id")
        // Removed by the owner, the account is no admin any more.
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        // Removal asks for confirmation. gone() then waits until the row's button has left the
        // list.
        owner("owner_remove_admin_$viewer").performClick()
        compose.onNodeWithTag("owner_confirm_remove_admin_button").performClick()
        gone("owner_remove_admin_$viewer")
        assertEquals(StaffRole.NONE, runBlocking { TestData.repository().getStaffRole(viewer) })
    }

    @Test
    fun ownerSavesPaymentSettingsThatUsersSee() {
        // nanoTime makes the UPI ID unique, so a value left behind by an earlier test cannot
        // satisfy the later checks.
        val upi = "vivex${System.nanoTime()}@upi"
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        owner("payment_upi_id").performTextReplacement(upi)
        owner("payment_merchant_name").performTextReplacement("Merchant $upi")
        owner("save_payment_config").performClick()
        done("UPI ID and plan prices updated.")
        // A fresh verified user reads back both saved values on the membership screen.
        TestData.signIn(TestData.verifiedUser().email!!)
        await("top_membership_button")
        compose.onNodeWithTag("top_membership_button").performClick()
        await("membership_upi_id", "UPI ID: $upi")
        compose.onNodeWithText("Merchant: Merchant $upi").assertExists()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun ownerSavesUpdateAndAnnouncementThatScannerShows() {
        val text = "Tournament ${System.nanoTime()}"
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        // Scrolls the card into view. field() then finds each text field by its label inside this
        // card, not by a tag.
        owner("owner_app_settings_card")
        fun field(label: String) = compose.onNode(hasText(label) and hasAnyAncestor(hasTestTag("owner_app_settings_card"))).performScrollTo()
        field("Version Code").performTextReplacement("99")
        field("Version Name").performTextReplacement("9.9")
        field("Update Download URL").performTextReplacement("https://downloads.example/app.apk")
        // The card must hold exactly one toggleable node, because onNode fails on an action when
        // it matches more than one.
        compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("owner_app_settings_card"))).performScrollTo().performClick()
        field("Announcement Text").performTextReplacement(text)
        owner("owner_save_app_settings_button").performClick()
        done("App update, banner & social links saved!")
        TestData.signIn(TestData.verifiedUser().email!!)
        // The user's scanner must show the announcement text and an update card naming version
        // 9.9.
        await("announcement_card", text)
        await("update_card", "Update 9.9 available")
        compose.onNodeWithTag("update_button").assertIsDisplayed()
        // The settings are shared by every test of this run: put the defaults back.
        TestData.signInOwner()
        runBlocking { TestData.repository().updateAppSettings(AppSettingsConfig()).getOrThrow() }
    }

    @Test
    fun ownerEditsPresetThatProUsersSee() {
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        // No built-in Freestyle value lies in 10..39.
        val general = (10 + System.nanoTime() % 30).toString()
        owner("preset_field_freestyle_general").performTextReplacement(general)
        owner("save_preset_freestyle").performClick()
        done("Updated Freestyle values for all Pro users.")
        // The new general value must appear inside the preset values once Freestyle is chosen as a
        // Pro user.
        TestData.proUser()
        await("vivex_option_freestyle")
        compose.onNodeWithTag("vivex_option_freestyle").performScrollTo().performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(general) and hasAnyAncestor(hasTestTag("vivex_preset_values"))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun ownerGrantsDaysThenLifetimeAndRevokesAndMemberBadgeFollows() {
        // Grants 10 days, then lifetime, then revokes. badge() reads the member's badge after each
        // step: PRO • 10d, then PRO • ∞, then PLANS.
        val member = TestData.verifiedUser()
        TestData.createUserDocument(member)
        val email = member.email!!
        /** The member's badge, seen as the member; then back to the owner's Admin tab. */
        fun badge(text: String) {
            TestData.signIn(email)
            await("top_membership_button", text)
            TestData.signInOwner()
            openAdmin("admin_owner_list")
        }
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        // The e-mail is typed in upper case, so the search is expected to find the user regardless
        // of case.
        owner("admin_search_email").performTextInput(email.uppercase())
        owner("admin_search_button").performClick()
        // FREE • none is the status before any grant.
        await("searched_user_status", "FREE • none")
        owner("grant_days_field").performTextReplacement("10")
        owner("grant_button").performClick()
        done("Granted 10-Day Pro to $email!")
        badge("PRO • 10d")
        // With the lifetime switch on, the same grant button gives Lifetime Pro even though the
        // days field still holds 10.
        owner("grant_lifetime_switch").performClick()
        owner("grant_button").performClick()
        done("Granted Lifetime Pro to $email!")
        badge("PRO • ∞")
        owner("revoke_reason_field").performTextInput("Chargeback")
        owner("revoke_button").performClick()
        done("Revoked membership for $email.")
        // After revocation the searched status reads FREE • revoked instead of FREE • none.
        await("searched_user_status", "FREE • revoked")
        badge("PLANS")
    }

    @Test
    fun ownerCreatesPausesAndDeletesRedeemCode() {
        // R followed by at most nine digits, so the code is at most ten characters long.
        val code = "R${System.nanoTime() % 1_000_000_000}"
        val row = "redeem_code_row_$code"
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        // Typed in lower case. The snackbar and the row tag use the code as generated, in upper
        // case, so creation must upper-case it.
        owner("owner_create_code_input").performTextInput(code.lowercase())
        owner("owner_create_code_button").performClick()
        done("Created code $code!")
        await(row, "ACTIVE")
        owner(row)
        // Pause and Delete are matched inside this code's row, so buttons in other codes' rows are
        // not hit.
        compose.onNode(hasText("Pause") and hasAnyAncestor(hasTestTag(row))).performScrollTo().performClick()
        done("Code $code paused.")
        await(row, "PAUSED")
        compose.onNode(hasContentDescription("Delete Code") and hasAnyAncestor(hasTestTag(row))).performScrollTo().performClick()
        done("Deleted code $code.")
        gone(row)
        // Reads the stored codes once through the repository to confirm the deletion reached
        // storage, not just the screen.
        val codes = runBlocking { TestData.repository().listRedeemCodesOnce(100).getOrThrow() }
        assertEquals(0, codes.count { it.code == code })
    }
}
