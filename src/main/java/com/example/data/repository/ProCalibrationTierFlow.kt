/*
 * Turns a flow of document snapshots into a flow of nullable ProCalibrationTier values by
 * collecting upstream through a ProCalibrationTierCollector.
 */
package com.example.data.repository

import com.example.data.model.ProCalibrationTier
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProCalibrationTierFlow(
    private val upstream: Flow<DocumentSnapshot>,
) : Flow<ProCalibrationTier?> {
    override suspend fun collect(collector: FlowCollector<ProCalibrationTier?>) {
        // Each collect call builds a new ProCalibrationTierCollector around the given collector.
        upstream.collect(ProCalibrationTierCollector(collector))
    }
}
