package com.example

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.data.model.PlanTier
import com.example.data.model.StaffRole
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin tab as the owner runs it, and the read-only admin's view. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule(order = 0) val signedOut = TestData.SignedOut()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun await(tag: String, text: String? = null) = compose.waitUntil(10_000) {
        val hasIt = text?.let { hasText(it, substring = true) or hasAnyDescendant(hasText(it, substring = true)) }
        compose.onAllNodes(if (hasIt == null) hasTestTag(tag) else hasTestTag(tag) and hasIt).fetchSemanticsNodes().isNotEmpty()
    }
    /** Waits for the snackbar with [text] to show and leave, so that it covers no button. */
    private fun done(text: String) = listOf(false, true).forEach { shown ->
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() == shown }
    }
    private fun gone(tag: String) = compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }

    /** Scrolls the owner's lazy list to the tagged node, waiting until it is there. */
    private fun owner(tag: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("admin_owner_list").performScrollToNode(hasTestTag(tag)) }.isSuccess }
        return compose.onNodeWithTag(tag).performScrollTo()
    }

    private fun openAdmin(screenTag: String) {
        await("nav_tab_admin")
        compose.onNodeWithTag("nav_tab_admin").performClick()
        await(screenTag)
    }

    /** A verified user with a pending Monthly Pro request, made through the repository. */
    private fun pendingRequest(): Pair<FirebaseUser, String> {
        val user = TestData.verifiedUser()
        TestData.createUserDocument(user)
        val id = runBlocking {
            TestData.repository().submitPaymentRequest(PlanTier.MONTHLY_PRO, 99, "UTR${System.nanoTime()}", "PhonePe", "Pixel", "8", "none").getOrThrow()
        }
        return user to id
    }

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

    @Test
    fun ownerRejectsWithReasonThenDeletesAndUserSeesReason() {
        val (user, id) = pendingRequest()
        TestData.signInOwner()
        openAdmin("admin_owner_list")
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

    @Test
    fun ownerAddsReadOnlyAdminWhoSeesTheReadOnlyList() {
        val viewer = TestData.newEmail("viewer")
        TestData.verifiedUser(viewer)
        val (_, id) = pendingRequest()
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        owner("owner_add_admin_email_input").performTextInput(viewer)
        owner("owner_approve_admin_button").performClick()
        owner("owner_remove_admin_$viewer")
        TestData.signIn(viewer)
        openAdmin("viewer_filter_all")
        await("viewer_req_$id", "Status: PENDING")
        compose.onAllNodesWithTag("admin_owner_list").fetchSemanticsNodes().let { assertEquals(0, it.size) }
        compose.onNodeWithTag("viewer_filter_approved").performClick()
        gone("viewer_req_$id")
        // Removed by the owner, the account is no admin any more.
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        owner("owner_remove_admin_$viewer").performClick()
        compose.onNodeWithTag("owner_confirm_remove_admin_button").performClick()
        gone("owner_remove_admin_$viewer")
        assertEquals(StaffRole.NONE, runBlocking { TestData.repository().getStaffRole(viewer) })
    }

    @Test
    fun presetValueThatIsNoNumberIsRefused() {
        TestData.signInOwner()
        openAdmin("admin_owner_list")
        owner("preset_field_freestyle_general").performTextReplacement("12a")
        await("preset_field_freestyle_general", "Enter a number")
        owner("save_preset_freestyle").assertIsNotEnabled()
    }
}
