/*
 * Calls SensiRepository directly, switching the signed-in account with TestData between the user's
 * steps and the owner's. It checks resubmitting a payment after a rejection, the limits on a
 * redeem code and how owner grants extend a plan. Results come back as Kotlin Result values, so
 * success is asserted with getOrThrow and refusals through the exception message, while membership
 * is read as the first emission of observeUserMembership.
 */
package com.example.data

import com.example.TestData
import com.example.data.model.PlanTier
import com.example.data.model.UserMembership
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The payment, redeem-code and grant rules of SensiRepository on the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @get:Rule
    val signedOut = TestData.SignedOut()

    /**
     * A new repository on each access, built from the application context.
     */
    private val repo get() = TestData.repository()
    private val day = 24L * 60 * 60 * 1000

    /** A verified user with a user document, left signed in. */
    private fun newUser(): FirebaseUser = TestData.verifiedUser().also { TestData.createUserDocument(it) }

    private fun membership(user: FirebaseUser): UserMembership = runBlocking {
        repo.observeUserMembership(user.uid).first()!!
    }

    /**
     * Passes if the time left lies within one minute below the full span: for 30 days, between
     * 2,591,940,000 and 2,592,000,000 ms.
     */
    private fun assertExpiresInDays(days: Long, member: UserMembership) {
        val left = member.expiresAt!!.toDate().time - System.currentTimeMillis()
        assertTrue("expiry $left ms, expected about $days days", left in (days * day - 60_000)..(days * day))
    }

    private fun submit(utr: String, status: String) = runBlocking {
        repo.submitPaymentRequest(PlanTier.MONTHLY_PRO, 99, utr, "GPay", "Pixel", "8.0 GB", status)
    }

    @Test
    fun paymentRequestSentAgainAfterRejection() = runBlocking {
        val user = newUser()
        // The padded UTR is checked at the end to have been stored trimmed.
        val firstId = submit(" UTR12345678 ", "none").getOrThrow()
        TestData.signInOwner()
        // single() also asserts that the user has exactly one request at this point.
        repo.rejectPaymentRequest(repo.observeOwnPaymentRequests(user.uid).first().single(), "").getOrThrow()
        assertEquals("rejected", membership(user).membershipStatus)

        TestData.signIn(user.email!!)
        val secondId = submit("UTR87654321", "rejected").getOrThrow()
        assertEquals("pending", membership(user).membershipStatus)
        // Newest first: the view model takes the first one as the latest request.
        val requests = repo.observeOwnPaymentRequests(user.uid).first()
        assertEquals(listOf(secondId to "pending", firstId to "rejected"), requests.map { it.id to it.status })
        assertEquals("UTR12345678", requests.last().utrNumber)
    }

    @Test
    fun redeemCodeRefusedTwicePerUserWhenPausedOrUsedUp() = runBlocking {
        val (first, second, third) = List(3) { newUser() }
        TestData.signInOwner()
        // The code name carries nanoTime, so repeated runs against the same data never collide; as
        // used here, the code admits two redemptions.
        val code = repo.createRedeemCode("C${System.nanoTime()}", false, 10, 2, "test").getOrThrow().code
        // Switches the signed-in account to the given user and returns the repository's Result
        // unopened, so refusals can be inspected.
        fun redeemAs(user: FirebaseUser) = runBlocking {
            TestData.signIn(user.email!!)
            repo.redeemPromoCode(code, null)
        }

        redeemAs(first).getOrThrow()
        assertTrue(redeemAs(first).exceptionOrNull()!!.message!!.contains("already redeemed"))

        TestData.signInOwner()
        repo.setRedeemCodeActive(code, false).getOrThrow()
        assertTrue(redeemAs(second).exceptionOrNull()!!.message!!.contains("paused"))
        TestData.signInOwner()
        repo.setRedeemCodeActive(code, true).getOrThrow()
        redeemAs(second).getOrThrow()

        assertTrue(redeemAs(third).exceptionOrNull()!!.message!!.contains("max limit"))
        assertEquals("none", membership(third).membershipStatus)
        TestData.signInOwner()
        // Only the two successful redemptions count; the refused attempts (repeat, paused, over
        // the limit) did not raise usedCount.
        assertEquals(2L, repo.listRedeemCodesOnce(100).getOrThrow().single { it.code == code }.usedCount)
    }

    @Test
    fun grantStacksDaysOnActivePlan() = runBlocking {
        val user = TestData.proUser(30)
        TestData.signInOwner()
        // Upper-casing the e-mail checks that the lookup by e-mail ignores case.
        val member = repo.findUserByEmail(user.email!!.uppercase()).getOrThrow()!!
        assertExpiresInDays(30, member)
        // Ten days are added to the existing 30-day expiry rather than to the present, giving
        // about 40 days.
        repo.grantUserMembership(member, PlanTier.MONTHLY_PRO.id, 10, "").getOrThrow()
        membership(user).let {
            assertExpiresInDays(40, it)
            assertEquals("Pro (10 days) granted by admin", it.adminNote)
        }
        // A fresh membership is passed because member predates the 10-day grant; the lifetime plan
        // with a null day count clears the expiry.
        repo.grantUserMembership(membership(user), PlanTier.LIFETIME_PRO.id, null, "").getOrThrow()
        membership(user).let {
            assertNull(it.expiresAt)
            assertTrue(it.isCurrentlyActive() && it.remainingDays() == null)
        }
    }
}
