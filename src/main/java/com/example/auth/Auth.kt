package com.example.auth

import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

private const val TAG = "Auth"

/**
 * The signed-in user now and after every sign-in or sign-out; null while nobody is signed in.
 */
fun FirebaseAuth.authStateFlow(): Flow<FirebaseUser?> = callbackFlow {
    // The listener hears the current state at once on registration, then every change.
    val listener = FirebaseAuth.AuthStateListener { auth -> trySend(auth.currentUser) }
    addAuthStateListener(listener)
    awaitClose { removeAuthStateListener(listener) }
}

/**
 * Signs in with a password saved in the CredentialManager. Anything that stops it (nothing saved,
 * no credential provider, a wrong password) ends in onFailure without a message.
 */
fun attemptAutoSignIn(
    context: Context,
    credentialManager: CredentialManager,
    scope: CoroutineScope,
    onSignedIn: () -> Unit,
    onFailure: () -> Unit
) {
    scope.launch {
        try {
            val request = GetCredentialRequest(listOf(GetPasswordOption()))
            val credential = credentialManager.getCredential(context, request).credential
            if (credential !is PasswordCredential) {
                onFailure()
                return@launch
            }
            FirebaseAuth.getInstance().signInWithEmailAndPassword(credential.id, credential.password).await()
            onSignedIn()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Auto sign-in unavailable", e)
            onFailure()
        }
    }
}

/**
 * Signs out of Firebase at once, then clears the saved credential state in scope.
 */
fun signOutUser(credentialManager: CredentialManager, scope: CoroutineScope) {
    FirebaseAuth.getInstance().signOut()
    scope.launch {
        try {
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Clearing credential state failed", e)
        }
    }
}
