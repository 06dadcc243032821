// Stand-in for the Firebase Firestore library (com.google.firebase:firebase-firestore), which no
// registry here serves: one document of the in-memory database.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, checkedPath("$path/$collectionPath", odd = true))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(read())

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void> = write(Write(path, data, isUpdate = false))

    /** Changes the given fields, keeping explicit nulls; fails with NOT_FOUND when there is no document. */
    fun update(data: Map<String, Any?>): Task<Void> = write(Write(path, data, isUpdate = true))

    fun delete(): Task<Void> = write(Write(path, null, isUpdate = false))

    internal fun read(): DocumentSnapshot = DocumentSnapshot(id, firestore.store.read(path))

    private fun write(write: Write): Task<Void> = try {
        firestore.store.commit(listOf(write))
        Tasks.forResult(null)
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }
}
