/*
 * Turns each Firestore query snapshot from the source into an AdminUser list sorted by email. Each
 * collect re-collects the source, so nothing is cached between collectors.
 */
package com.example.data.repository

import com.example.data.model.AdminUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdminsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<AdminUser>> {
    override suspend fun collect(collector: FlowCollector<List<AdminUser>>) {
        source.collect { snap ->
            val list = snap.toObjects(AdminUser::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedBy { it.email }
            // Emits once per snapshot, and an empty list when the snapshot has no documents.
            collector.emit(list)
        }
    }
}
