// Stand-in for the Firebase Auth library (com.google.firebase:firebase-auth), which no registry
// here serves: the result of a sign-in or of creating an account.
package com.google.firebase.auth

interface AuthResult {
    val user: FirebaseUser?
}
