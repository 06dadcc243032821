/*
 * Shows a centred card with e-mail and password fields and two buttons, both routed through a
 * local submit function that either signs in or creates an account with Firebase Auth. submit
 * checks the fields, then runs the Firebase call in a coroutine tied to this composable, while
 * isBusy disables both buttons until the call ends. On success it calls onSignInSuccess; on
 * failure it puts a message into error, which the card shows under the fields.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.obsidianBackground
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * E-mail and password sign-in. "Create account" also sends the verification mail that the
 * membership gate waits for. The shell appears through the auth state, not through this screen.
 */
@Composable
fun SignInScreen(onSignInSuccess: () -> Unit) {
    // remember keeps one FirebaseAuth reference across recompositions instead of looking it up on
    // each one.
    val auth = remember { Firebase.auth }
    // This scope is cancelled when the screen leaves composition, which also cancels any auth call
    // that submit has started.
    val scope = rememberCoroutineScope()
    // These four values use plain remember, so they survive recomposition. They are lost when the
    // screen leaves composition or the activity is recreated.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isBusy by remember { mutableStateOf(false) }

    // createAccount picks which of the two Firebase calls runs; each button passes a fixed flag.
    fun submit(createAccount: Boolean) {
        // Only the e-mail is trimmed, so the password is sent exactly as typed and its spaces
        // count. A whitespace-only e-mail such as "  " trims to empty and fails the check below.
        val trimmedEmail = email.trim()
        if (trimmedEmail.isEmpty() || password.isEmpty()) {
            error = "Enter your e-mail and password."
            return
        }
        // Clearing the old message before launching keeps a stale error from showing while the new
        // attempt runs.
        error = null
        // This is set before launch, so both buttons are disabled on the next frame and a second
        // tap cannot start a parallel request.
        isBusy = true
        scope.launch {
            try {
                if (createAccount) {
                    val result = auth.createUserWithEmailAndPassword(trimmedEmail, password).await()
                    // The verification mail is sent only when the result carries a user. Any
                    // failure, whether in creating the account or in sending the mail, lands in
                    // the catch below, so onSignInSuccess runs only after every awaited step
                    // succeeds.
                    result.user?.sendEmailVerification()?.await()
                } else {
                    auth.signInWithEmailAndPassword(trimmedEmail, password).await()
                }
                onSignInSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Firebase's own message is shown when it has one; otherwise the fallback text
                // depends on which button was pressed.
                error = e.message ?: if (createAccount) "Could not create the account." else "Sign-in failed."
            } finally {
                // This runs on success, failure and cancellation alike, so the buttons never stay
                // disabled after an attempt ends.
                isBusy = false
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(obsidianBackground)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // widthIn caps the card at 480dp on wide screens, while fillMaxWidth lets it fill narrower
        // ones.
        Card(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .testTag("sign_in_card"),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = obsidianSurface),
            border = BorderStroke(1.dp, obsidianBorder)
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(
                    text = "ViveX Sensi",
                    style = MaterialTheme.typography.titleLarge,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Sign in to continue",
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary
                )
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("sign_in_email"),
                    label = { Text("E-mail") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("sign_in_password"),
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                // The error text and its spacer take up space only while a message is set.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = crimsonGlow,
                        modifier = Modifier.testTag("sign_in_error")
                    )
                }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { submit(createAccount = false) },
                    enabled = !isBusy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("sign_in_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                ) {
                    Text("Sign in", fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { submit(createAccount = true) },
                    enabled = !isBusy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("create_account_button"),
                    border = BorderStroke(1.dp, obsidianBorder)
                ) {
                    Text("Create account", color = textPrimary)
                }
            }
        }
    }
}
