package com.example.data.repository

import android.util.Log
import com.google.firebase.auth.FirebaseAuth

enum class OperationType { GET, LIST, CREATE, UPDATE, DELETE, WRITE }

/** Reports a failed Firestore operation (error, operation, path and signed-in account) to the log; the caller rethrows. */
fun handleFirestoreError(error: Exception, operationType: OperationType, path: String, auth: FirebaseAuth) {
    val user = auth.currentUser
    Log.e("FirestoreError", "$operationType $path failed (uid=${user?.uid}, email=${user?.email}): ${error.message}", error)
}
