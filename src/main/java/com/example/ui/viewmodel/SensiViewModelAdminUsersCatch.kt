/*
 * Handles a failed flow of user memberships. It passes the error and a fallback text to the
 * model's Firestore error unwrapper, then emits an empty list to collectors.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserMembership
import kotlinx.coroutines.flow.FlowCollector

internal class SensiViewModelAdminUsersCatch(private val model: SensiViewModel) {
    suspend fun handle(collector: FlowCollector<List<UserMembership>>, error: Throwable) {
        model.unwrapFirestoreErrorMessage(error, "Failed to load users list")
        collector.emit(emptyList())
    }
}
