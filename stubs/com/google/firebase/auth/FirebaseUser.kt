// Stand-in for the Firebase Auth library (com.google.firebase:firebase-auth), which no registry
// here serves: the signed-in account as seen at its sign-in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    private val account: FirebaseAuth.Account,
    val isEmailVerified: Boolean,
) {
    val uid: String get() = account.uid

    val email: String? get() = account.email

    val displayName: String? get() = null

    /** With no mailbox here, sending stands in for following the link: the next sign-in is verified. */
    fun sendEmailVerification(): Task<Void> {
        account.verificationSent = true
        return Tasks.forResult(null)
    }
}
