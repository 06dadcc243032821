/*
 * Wraps the model's hardware scan in one suspending call, used as the async job of the bot flow.
 */
package com.example.ui.viewmodel

import com.example.data.scanner.DeviceDiagnostics

internal class SensiViewModelBotScanDeferred(private val model: SensiViewModel) {
    suspend fun scan(): DeviceDiagnostics {
        return model.scanDeviceHardware()
    }
}
