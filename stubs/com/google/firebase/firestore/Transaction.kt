// Stand-in for the Firebase Firestore library (com.google.firebase:firebase-firestore), which no
// registry here serves: reads and writes of FirebaseFirestore.runTransaction.
package com.google.firebase.firestore

class Transaction internal constructor(private val writes: MutableList<Write>) {
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.read()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += Write(documentRef.path, data, isUpdate = false) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += Write(documentRef.path, data, isUpdate = true) }
}
