// Stand-in for the Firebase Firestore library (com.google.firebase:firebase-firestore), which no
// registry here serves: queries over one collection of the in-memory database.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val equals: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, equals + (field to value), orders, limit)

    /** Documents that lack [field] are left out of the result. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, equals, orders + (field to direction), limit)

    /**
     * A limit of zero gives an empty result in this stub, while Firestore rejects any limit that
     * is not positive.
     */
    fun limit(limit: Long): Query = Query(firestore, collectionPath, equals, orders, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(execute())

    internal fun execute(): QuerySnapshot {
        var found = firestore.store.list(collectionPath).filter { (_, data) ->
            equals.all { (field, value) -> field in data && compareValues(data[field], value) == 0 } &&
                orders.all { (field, _) -> field in data }
        }
        // Ties, and queries without orderBy, fall back to the document id.
        val lastDescending = orders.lastOrNull()?.second == Direction.DESCENDING
        found = found.sortedWith { a, b ->
            orders.asSequence()
                .map { (field, dir) ->
                    val c = compareValues(a.second[field], b.second[field])
                    if (dir == Direction.DESCENDING) -c else c
                }
                .firstOrNull { it != 0 }
                ?: a.first.compareTo(b.first).let { if (lastDescending) -it else it }
        }
        if (limit != null) found = found.take(limit.toInt())
        return QuerySnapshot(found.map { (id, data) -> DocumentSnapshot(id, data) })
    }

    /** Orders values as Firestore does: null, booleans, numbers, timestamps, strings, then others. */
    private fun compareValues(a: Any?, b: Any?): Int {
        val rank = rank(a).compareTo(rank(b))
        if (rank != 0) return rank
        // Equal-ranked values other than booleans, numbers, timestamps and strings, such as lists
        // and maps, are ordered by hash code in this stub, unlike Firestore, which orders them by
        // their contents.
        return when {
            a is Boolean && b is Boolean -> a.compareTo(b)
            a is Long && b is Long -> a.compareTo(b)
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is Timestamp && b is Timestamp -> a.compareTo(b)
            a is String && b is String -> a.compareTo(b)
            else -> if (a == b) 0 else a.hashCode().compareTo(b.hashCode())
        }
    }

    private fun rank(v: Any?): Int = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp, is java.util.Date -> 3
        is String -> 4
        else -> 5
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) :
    Query(firestore, path) {

    /** A new document with a random id. */
    fun document(): DocumentReference =
        document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, checkedPath("$path/$documentPath", odd = false))

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
