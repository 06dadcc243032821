/*
 * Converts each document snapshot into a ProCalibrationTier and passes it downstream, or emits
 * null when the document does not exist.
 */
package com.example.data.repository

import com.example.data.model.ProCalibrationTier
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class ProCalibrationTierCollector(
    private val downstream: FlowCollector<ProCalibrationTier?>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        downstream.emit(
            if (value.exists()) {
                // ESTIMATE fills pending server timestamps with a local estimate instead of null.
                value.toObject(ProCalibrationTier::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            } else {
                null
            }
        )
    }
}
