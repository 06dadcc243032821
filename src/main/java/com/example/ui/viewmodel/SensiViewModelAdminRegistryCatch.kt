/*
 * Handles a failed flow of admin users. It passes the error and a fallback text to the model's
 * Firestore error unwrapper, then emits an empty list in place of data.
 */
package com.example.ui.viewmodel

import com.example.data.model.AdminUser
import kotlinx.coroutines.flow.FlowCollector

internal class SensiViewModelAdminRegistryCatch(private val model: SensiViewModel) {
    suspend fun handle(collector: FlowCollector<List<AdminUser>>, error: Throwable) {
        model.unwrapFirestoreErrorMessage(error, "Failed to load admins list")
        collector.emit(emptyList())
    }
}
