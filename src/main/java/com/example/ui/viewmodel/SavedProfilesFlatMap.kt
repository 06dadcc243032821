/*
 * With access, streams the current user's saved profiles from the repository; without access,
 * emits a single empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.SavedSensitivityProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf

fun SensiViewModel.savedProfilesFlatMap(hasAccess: Boolean): Flow<List<SavedSensitivityProfile>> =
    if (!hasAccess) flowOf(emptyList())
    else repository.observeSavedProfiles(currentUserId)
        .catch { err ->
            unwrapFirestoreErrorMessage(err, "Failed to load saved profiles")
            // On any error the flow ends with one empty list.
            emit(emptyList())
        }
