/*
 * Delegates a device hardware scan to DeviceHardwareScanner and returns its diagnostics unchanged.
 */
package com.example

import android.app.Application
import com.example.data.scanner.DeviceDiagnostics
import com.example.data.scanner.DeviceHardwareScanner

suspend fun scanAppDevice(
    app: Application
): DeviceDiagnostics {
    return DeviceHardwareScanner.scanDevice(app)
}
