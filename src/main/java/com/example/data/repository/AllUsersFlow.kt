/*
 * Adapts a flow of Firestore query snapshots into UserMembership lists, one per snapshot, in the
 * snapshot's own document order.
 */
package com.example.data.repository

import com.example.data.model.UserMembership
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllUsersFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<UserMembership>> {
    override suspend fun collect(collector: FlowCollector<List<UserMembership>>) {
        source.collect { snap ->
            val list = snap.toObjects(UserMembership::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            // Emitting inside the source's collect ties the two together, so cancelling the
            // collector also stops the source.
            collector.emit(list)
        }
    }
}
