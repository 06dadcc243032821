// Stand-in for the Firebase Firestore library (com.google.firebase:firebase-firestore), which no
// registry here serves: live results as Flows, emitted at once and after each write that changes them.
package com.google.firebase.firestore

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

enum class MetadataChanges { EXCLUDE }

fun DocumentReference.snapshots(metadataChanges: MetadataChanges = MetadataChanges.EXCLUDE): Flow<DocumentSnapshot> =
    watch(firestore) { read().let { it to it.data } }

fun Query.snapshots(metadataChanges: MetadataChanges = MetadataChanges.EXCLUDE): Flow<QuerySnapshot> =
    watch(firestore) { execute().let { snap -> snap to snap.documents.map { it.id to it.data } } }

/** [read] gives the current result and what it is compared by to see whether a write changed it. */
private fun <T> watch(firestore: FirebaseFirestore, read: () -> Pair<T, Any?>): Flow<T> = callbackFlow {
    var last: Any? = Unit
    val check = {
        synchronized(this) {
            val (result, key) = read()
            if (key != last) {
                last = key
                trySend(result)
            }
        }
    }
    firestore.store.watch(check)
    check()
    awaitClose { firestore.store.unwatch(check) }
}.buffer(Channel.UNLIMITED)
