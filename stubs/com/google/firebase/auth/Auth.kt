// Stand-in for the Firebase Auth library (com.google.firebase:firebase-auth), which no registry
// here serves: the `Firebase.auth` entry point.
package com.google.firebase.auth

import com.google.firebase.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
