// Stand-in for the Firebase Auth library (com.google.firebase:firebase-auth), which no registry
// here serves: e-mail accounts kept in memory for the whole process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    internal class Account(val uid: String, val email: String, val password: String) {
        @Volatile var verificationSent = false
    }

    private val accounts = HashMap<String, Account>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** The listener hears the current state at once, then every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /** An account whose verification mail was sent counts as verified from this sign-in on. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = synchronized(accounts) { accounts[key(email)] }
            ?: return Tasks.forException(FirebaseException("There is no account with this e-mail address."))
        if (account.password != password) {
            return Tasks.forException(FirebaseException("The password is incorrect."))
        }
        return signIn(account, verified = account.verificationSent)
    }

    /** A new account is signed in at once and starts unverified. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = synchronized(accounts) {
            if (key(email) in accounts) null
            else Account(newUid(), key(email), password).also { accounts[it.email] = it }
        } ?: return Tasks.forException(FirebaseException("This e-mail address is already used by another account."))
        return signIn(account, verified = false)
    }

    fun signOut() {
        currentUser = null
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    private fun signIn(account: Account, verified: Boolean): Task<AuthResult> {
        val user = FirebaseUser(account, verified)
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
        return Tasks.forResult(object : AuthResult {
            override val user: FirebaseUser = user
        })
    }

    private fun key(email: String) = email.trim().lowercase()

    private fun newUid() = (1..28).map { UID_CHARS.random() }.joinToString("")

    companion object {
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
