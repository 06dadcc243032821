// Stand-in for the Firebase Firestore library (com.google.firebase:firebase-firestore), which no
// registry here serves. Each database id is an in-memory database shared by the whole process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor(internal val store: Store) {

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, checkedPath(collectionPath, odd = true))

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [function] while no other write can happen, then applies its writes as one. */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> = try {
        Tasks.forResult(store.transaction { writes -> function.apply(Transaction(writes)) })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore =
            instances.getOrPut(database) { FirebaseFirestore(Store()) }
    }
}

/** Checks that a slash path has non-blank segments, odd in number for collections. */
internal fun checkedPath(path: String, odd: Boolean): String {
    val segments = path.trim('/').split('/')
    require(segments.none { it.isBlank() } && (segments.size % 2 == 1) == odd) {
        "Invalid ${if (odd) "collection" else "document"} path: '$path'"
    }
    return segments.joinToString("/")
}

/** One write of a commit; data is null for a delete. */
internal class Write(val path: String, val data: Map<String, Any?>?, val isUpdate: Boolean)

/** The documents of one database, keyed by path, and the listeners told of each commit. */
internal class Store {
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watchers = CopyOnWriteArrayList<() -> Unit>()
    private var lastServerMicros = 0L

    fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

    /** The documents directly inside a collection, by id. */
    fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        docs.filterKeys { it.substringBeforeLast('/') == collectionPath }
            .map { (path, data) -> path.substringAfterLast('/') to data }
    }

    fun commit(writes: List<Write>) {
        synchronized(this) { apply(writes) }
        watchers.forEach { it() }
    }

    fun <T> transaction(block: (MutableList<Write>) -> T): T {
        val result = synchronized(this) {
            val writes = mutableListOf<Write>()
            block(writes).also { apply(writes) }
        }
        watchers.forEach { it() }
        return result
    }

    fun watch(watcher: () -> Unit) = watchers.add(watcher)

    fun unwatch(watcher: () -> Unit) = watchers.remove(watcher)

    /** Applies every write or, when one update finds no document, none of them. */
    private fun apply(writes: List<Write>) {
        val now = serverTime()
        val changed = HashMap<String, Map<String, Any?>?>()
        for (w in writes) {
            val before = if (w.path in changed) changed[w.path] else docs[w.path]
            changed[w.path] = when {
                w.data == null -> null
                w.isUpdate -> (before ?: throw FirebaseFirestoreException(
                    "No document to update: ${w.path}",
                    FirebaseFirestoreException.Code.NOT_FOUND,
                )) + resolve(w.data, before, now)
                else -> resolve(w.data, null, now)
            }
        }
        for ((path, data) in changed) {
            if (data == null) docs.remove(path) else docs[path] = data
        }
    }

    /** Server time of a commit, kept strictly rising like a server clock. */
    private fun serverTime(): Timestamp {
        lastServerMicros = maxOf(System.currentTimeMillis() * 1000, lastServerMicros + 1)
        return Timestamp(lastServerMicros / 1_000_000, (lastServerMicros % 1_000_000 * 1000).toInt())
    }

    private fun resolve(data: Map<String, Any?>, before: Map<String, Any?>?, now: Timestamp): Map<String, Any?> =
        data.mapValues { (key, value) ->
            when (value) {
                is FieldValue.ServerTimestampValue -> now
                is FieldValue.IncrementValue -> when (val old = before?.get(key)) {
                    is Long -> old + value.by
                    is Double -> old + value.by
                    else -> value.by
                }
                else -> stored(value)
            }
        }

    /** Keeps values the way Firestore stores them: whole numbers as Long, fractions as Double. */
    private fun stored(value: Any?): Any? = when (value) {
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        else -> value
    }
}
