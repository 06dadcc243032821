// Stand-in for the Firebase Firestore library (com.google.firebase:firebase-firestore), which no
// registry here serves: the documents a query found, in its order.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    fun <T> toObjects(clazz: Class<T>): List<T> = documents.mapNotNull { it.toObject(clazz) }

    fun <T> toObjects(
        clazz: Class<T>,
        serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior,
    ): List<T> = documents.mapNotNull { it.toObject(clazz, serverTimestampBehavior) }
}
