package com.example

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.CredentialManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.auth.attemptAutoSignIn
import com.example.auth.authStateFlow
import com.example.auth.signOutUser
import com.example.notifications.OwnerNotificationHelper
import com.example.ui.screens.SignInScreen
import com.google.firebase.Firebase
import com.google.firebase.auth.auth

@Composable
fun ViveXSensiApp(openAdminSignal: Int = 0) {
    val auth = remember { Firebase.auth }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val credentialManager = remember(context) { CredentialManager.create(context) }
    // Seeding with auth.currentUser sends an already signed-in user straight to the shell on the
    // first frame, without briefly showing the sign-in screen.
    val currentUser by auth.authStateFlow().collectAsStateWithLifecycle(initialValue = auth.currentUser)

    // Keyed on Unit, so auto sign-in is tried once on entering composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (auth.currentUser == null) {
            attemptAutoSignIn(
                context = context,
                credentialManager = credentialManager,
                scope = coroutineScope,
                onSignedIn = {},
                onFailure = {}
            )
        }
    }

    // Copied to a local so the null check can smart-cast, which a delegated property cannot.
    val activeUser = currentUser
    if (activeUser == null) {
        LaunchedEffect(Unit) {
            OwnerNotificationHelper.cancelOwnerPolling(context)
        }
        SignInScreen(onSignInSuccess = {})
    } else {
        // Keying by uid drops all state remembered inside the shell when a different account signs
        // in, so nothing carries over from the previous user.
        key(activeUser.uid) {
            val onSignOut = remember(context, credentialManager, coroutineScope) {
                {
                    // Stop owner polling before signing out.
                    OwnerNotificationHelper.cancelOwnerPolling(context)
                    signOutUser(
                        credentialManager = credentialManager,
                        scope = coroutineScope
                    )
                }
            }
            AuthenticatedShell(
                user = activeUser,
                openAdminSignal = openAdminSignal,
                onSignOut = onSignOut
            )
        }
    }
}
