package com.example

import androidx.test.core.app.ApplicationProvider
import com.example.data.model.PlanTier
import com.example.data.repository.SensiRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.rules.ExternalResource

/**
 * Accounts and data for the tests, made through the sign-in service and the app's repository.
 * The stand-in database and accounts last for the whole test run, so each test uses new e-mails.
 */
object TestData {
    const val PASSWORD = "secret-pass"
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    fun newEmail(tag: String = "user") = "$tag-${System.nanoTime()}@mail.example"

    fun repository() = SensiRepository(ApplicationProvider.getApplicationContext<android.content.Context>())

    /** A new account whose verification mail was sent, signed in again so that it counts as verified. */
    fun verifiedUser(email: String = newEmail()): FirebaseUser = runBlocking {
        auth.createUserWithEmailAndPassword(email, PASSWORD).await().user!!.sendEmailVerification().await()
        auth.signOut()
        auth.signInWithEmailAndPassword(email, PASSWORD).await().user!!
    }

    /** Signs in the owner, creating the account on first use. */
    fun signInOwner(): FirebaseUser = runBlocking {
        val email = SensiRepository.OWNER_ADMIN_EMAIL
        runCatching { auth.signInWithEmailAndPassword(email, PASSWORD).await().user!! }
            .getOrElse { verifiedUser(email) }
    }

    /** Writes the user's document as the app's first sync does, signed in as that user. */
    fun createUserDocument(user: FirebaseUser) = runBlocking {
        signIn(user.email!!)
        repository().createInitialUserDocument("Tester", "Robolectric").getOrThrow()
    }

    /** A verified user with Pro for [days] days, granted by the owner; the user is left signed in. */
    fun proUser(days: Int = 30): FirebaseUser {
        val user = verifiedUser()
        createUserDocument(user)
        signInOwner()
        runBlocking {
            val repository = repository()
            val member = repository.findUserByEmail(user.email!!).getOrThrow()!!
            repository.grantUserMembership(member, PlanTier.MONTHLY_PRO.id, days, "test grant").getOrThrow()
        }
        return signIn(user.email!!)
    }

    fun signIn(email: String): FirebaseUser = runBlocking {
        auth.signOut()
        auth.signInWithEmailAndPassword(email, PASSWORD).await().user!!
    }

    /** Signs out before the activity starts (order it before the compose rule) and after the test. */
    class SignedOut : ExternalResource() {
        override fun before() = auth.signOut()
        override fun after() = auth.signOut()
    }
}
