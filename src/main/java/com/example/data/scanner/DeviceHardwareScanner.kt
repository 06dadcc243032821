/*
 * Reads memory, storage, display, refresh-rate, battery, thermal, input-setting and sensor values
 * from Android system services and packs them into one DeviceDiagnostics. The work runs on the
 * Default dispatcher. scanDevice goes through numbered steps in order, and later steps reuse
 * earlier values: the free-RAM ratio feeds the background label, the score and the alerts; the
 * maximum refresh rate feeds the label, score, tier and alerts; the thermal label feeds the score
 * and the alerts. Most unavailable readings fall back to fixed defaults instead of failing.
 * Nothing is stored between calls, so every call reads everything again.
 */
package com.example.data.scanner

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import com.example.data.model.HardwareTier
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads memory, storage, display, battery, thermal and system setting information of the device
 * and turns it into a [DeviceDiagnostics] model.
 */
object DeviceHardwareScanner {

    /**
     * Scans hardware capacities, refresh rates, system setting states and battery/thermal health.
     */
    suspend fun scanDevice(context: Context): DeviceDiagnostics = withContext(Dispatchers.Default) {
        // All system services and the sticky battery broadcast below are read through the
        // application context.
        val appContext = context.applicationContext
        val resolver = appContext.contentResolver

        // 1. Memory metrics
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // Bytes divided by 1024³ give binary gigabytes as doubles, so 8 589 934 592 bytes becomes
        // 8.0 and the later thresholds can compare fractional values.
        val totalRamGb = memoryInfo.totalMem / (1024.0 * 1024.0 * 1024.0)
        val availableRamGb = memoryInfo.availMem / (1024.0 * 1024.0 * 1024.0)

        // 2. Storage capacity
        val statFs = StatFs(Environment.getDataDirectory().path)
        // Size is block count times block size of the data partition; the free figure uses only
        // the blocks available to apps.
        val totalStorageBytes = statFs.blockCountLong * statFs.blockSizeLong
        val freeStorageBytes = statFs.availableBlocksLong * statFs.blockSizeLong
        val totalStorageGb = totalStorageBytes / (1024.0 * 1024.0 * 1024.0)
        val freeStorageGb = freeStorageBytes / (1024.0 * 1024.0 * 1024.0)

        // 3. Display metrics
        val displayMetrics = appContext.resources.displayMetrics
        val configuration = appContext.resources.configuration
        val densityDpi = displayMetrics.densityDpi
        // Averages the horizontal and vertical dpi, for example 401.2 and 399.8 give 400.5, which
        // rounds to 401; the result is never below 160.
        val physicalDpi = ((displayMetrics.xdpi + displayMetrics.ydpi) / 2.0f).roundToInt().coerceAtLeast(160)
        // A value of 0 means the configuration does not define the smallest width, so 360 is used
        // instead.
        val smallestWidthDp = if (configuration.smallestScreenWidthDp > 0) {
            configuration.smallestScreenWidthDp
        } else {
            360
        }

        // 4. Refresh rates
        val displayManager = appContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        val defaultDisplay = displayManager?.getDisplay(android.view.Display.DEFAULT_DISPLAY)
        // The rate is rounded and floored at 60, so 59.94 Hz is reported as 60.
        val activeRefreshRate = if (defaultDisplay != null) {
            defaultDisplay.refreshRate.roundToInt().coerceAtLeast(60)
        } else {
            60
        }
        
        var maxRefreshRate = activeRefreshRate
        if (defaultDisplay != null) {
            val supportedModes = defaultDisplay.supportedModes
            // Takes the fastest supported mode, or the active rate when the modes are null or
            // empty; the floor keeps max at or above active, so max > active later means a faster
            // mode really exists.
            val absoluteMaxHz = supportedModes?.maxOfOrNull { it.refreshRate.roundToInt() } ?: activeRefreshRate
            maxRefreshRate = absoluteMaxHz.coerceAtLeast(activeRefreshRate)
        }

        // 5. Current battery status
        val batteryStatusIntent: Intent? = appContext.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val rawLevel = batteryStatusIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val rawScale = batteryStatusIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Integer division scales the level to a percent, for example level 45 of scale 50 gives
        // 90; a missing level or a non-positive scale gives 80.
        val batteryLevelPercent = if (rawLevel >= 0 && rawScale > 0) {
            (rawLevel * 100) / rawScale
        } else {
            80
        }
        // The extra is in tenths of a degree, so 385 becomes 38.5°C; without an intent the default
        // 320 gives 32.0°C.
        val tempDeciC = batteryStatusIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 320) ?: 320
        val batteryTemperatureC = tempDeciC / 10.0f
        val statusCode = batteryStatusIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging as well as one that is actively charging.
        val isCharging = statusCode == BatteryManager.BATTERY_STATUS_CHARGING || statusCode == BatteryManager.BATTERY_STATUS_FULL

        // 6. Power modes
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val isPowerSaveMode = powerManager?.isPowerSaveMode == true
        // From Android Q the PowerManager thermal status picks the label, and a missing
        // PowerManager counts as Normal; older releases fall back to battery temperature, with
        // 43°C and above being Hot and 39°C and above being Warm.
        val thermalStatusLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when (powerManager?.currentThermalStatus) {
                PowerManager.THERMAL_STATUS_NONE, null -> "Normal"
                PowerManager.THERMAL_STATUS_LIGHT -> "Slightly Warm"
                PowerManager.THERMAL_STATUS_MODERATE -> "Warm"
                PowerManager.THERMAL_STATUS_SEVERE -> "Hot"
                PowerManager.THERMAL_STATUS_CRITICAL,
                PowerManager.THERMAL_STATUS_EMERGENCY,
                PowerManager.THERMAL_STATUS_SHUTDOWN -> "Very Hot"
                else -> "Normal"
            }
        } else {
            when {
                batteryTemperatureC >= 43.0f -> "Hot"
                batteryTemperatureC >= 39.0f -> "Warm"
                else -> "Normal"
            }
        }

        // 7. System setting mapping
        val rawPointerSpeed = kotlin.runCatching {
            Settings.System.getInt(resolver, "pointer_speed", Int.MIN_VALUE)
        }.getOrElse {
            Int.MIN_VALUE
        }

        val detectedPointerSpeed = if (rawPointerSpeed in -7..7) {
            // Maps -7..7 linearly onto 0..100: 3 gives 10/14 = 71.4%, which rounds to 71 (Right of
            // Middle); 5 gives 86 (Near Full); -6 gives 7 (Near Full Left).
            val percent = ((rawPointerSpeed + 7).toFloat() / 14.0f * 100.0f).roundToInt().coerceIn(0, 100)
            when {
                rawPointerSpeed == 0 -> "50% (Exact Middle)"
                rawPointerSpeed >= 7 -> "100% (Full Right)"
                rawPointerSpeed >= 5 -> "${percent}% (Near Full)"
                rawPointerSpeed > 0 -> "${percent}% (Right of Middle)"
                rawPointerSpeed <= -6 -> "${percent}% (Near Full Left)"
                else -> "${percent}% (Left of Middle)"
            }
        } else {
            "50% (Default Middle)"
        }

        // A missing or non-positive timeout gives the standard label; otherwise the bands are up
        // to 350 ms Short, up to 600 ms Medium, and Long above that.
        val detectedTouchHold = kotlin.runCatching {
            val hold = Settings.Secure.getInt(resolver, "long_press_timeout", -1)
            when {
                hold <= 0 -> "Standard (~400ms)"
                hold <= 350 -> "Short (${hold}ms)"
                hold <= 600 -> "Medium (${hold}ms)"
                else -> "Long (${hold}ms)"
            }
        }.getOrElse {
            "Standard (~400ms)"
        }

        val detectedAnimationScale = kotlin.runCatching {
            val window = Settings.Global.getFloat(resolver, "window_animation_scale", -1.0f)
            val transition = Settings.Global.getFloat(resolver, "transition_animation_scale", -1.0f)
            val animator = Settings.Global.getFloat(resolver, "animator_duration_scale", -1.0f)
            // Negative sentinels drop out and the remaining scales are averaged, so 1.0, 0.5 and
            // one missing value give 0.75, printed as "0.8x"; only an exact zero average reads as
            // Off.
            val valid = listOf(window, transition, animator).filter { it >= 0 }
            if (valid.isNotEmpty()) {
                val average = valid.average()
                if (average == 0.0) "Off (0x)" else "%.1fx".format(average)
            } else {
                "1.0x (Default)"
            }
        }.getOrElse {
            "1.0x (Default)"
        }

        // The maximum is shown only when a faster mode than the active one exists.
        val refreshRateDisplay = if (maxRefreshRate > activeRefreshRate) {
            "${activeRefreshRate}Hz active (${maxRefreshRate}Hz max)"
        } else {
            "${activeRefreshRate}Hz active"
        }

        // The denominator is floored at 1 GB so a zero total cannot divide by zero; for example,
        // 2.0 GB free of 8 gives 0.25.
        val freeRamRatio = (availableRamGb / totalRamGb.coerceAtLeast(1.0)).coerceIn(0.0, 1.0)
        val freeRamText = "%.1f".format(availableRamGb)
        // The low-memory flag or less than 1.8 GB free is checked first; after that a ratio below
        // 0.30 is Moderate, so 2.0 GB free of 8 GB reads as Moderate.
        val detectedBackgroundProcesses = if (memoryInfo.lowMemory || availableRamGb < 1.8) {
            "Heavy Load ($freeRamText GB free)"
        } else if (freeRamRatio < 0.30) {
            "Moderate ($freeRamText GB free)"
        } else {
            "Clean ($freeRamText GB free)"
        }

        val systemSettings = DetectedSystemSettings(
            pointerSpeedLabel = detectedPointerSpeed,
            touchHoldDelayLabel = detectedTouchHold,
            refreshRateLabel = refreshRateDisplay,
            animationScaleLabel = detectedAnimationScale,
            backgroundProcessLabel = detectedBackgroundProcesses,
            powerSaverEnabled = isPowerSaveMode
        )

        // 8. Sensors, CPU and chipset
        val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val hasGyroscope = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
        // The reported core count is never below 4.
        val cpuCores = Runtime.getRuntime().availableProcessors().coerceAtLeast(4)

        // SOC_MODEL exists only from Android S and is used unless it is blank or "unknown";
        // otherwise the HARDWARE board name is used.
        val runtimeSoc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Build.SOC_MODEL.isNotBlank() && Build.SOC_MODEL != "unknown") {
                Build.SOC_MODEL
            } else {
                Build.HARDWARE
            }
        } else {
            Build.HARDWARE
        }

        // 9. Scoring
        val memWeight = when {
            totalRamGb >= 10.5 -> 40
            totalRamGb >= 7.2 -> 32
            totalRamGb >= 5.2 -> 22
            else -> 12
        }

        val displayWeight = when {
            maxRefreshRate >= 120 -> 25
            maxRefreshRate >= 90 -> 18
            else -> 10
        }

        val freeStorageRatio = (freeStorageGb / totalStorageGb.coerceAtLeast(1.0)).coerceIn(0.0, 1.0)
        // Free RAM weighs 18 and free storage weighs 10, for example 0.25 × 18 + 0.5 × 10 = 9.5,
        // which rounds to 10.
        val storageReserveWeight = ((freeRamRatio * 18.0) + (freeStorageRatio * 10.0)).roundToInt()

        // Either battery temperature or the thermal label can trigger a band, and the hot band is
        // checked first; a normal device gets a +7 bonus.
        val thermalPenalty = when {
            batteryTemperatureC >= 43.0f || thermalStatusLabel == "Hot" || thermalStatusLabel == "Very Hot" -> -16
            batteryTemperatureC >= 39.0f || thermalStatusLabel == "Warm" || thermalStatusLabel == "Slightly Warm" -> -6
            else -> 7
        }

        // For example, 8 GB RAM (32), 120 Hz (25), a reserve of 10 and a normal temperature (+7)
        // give 74; the result is clamped to 28..99.
        val condScore = (memWeight + displayWeight + storageReserveWeight + thermalPenalty)
            .coerceIn(28, 99)

        // The top two tiers need both RAM and refresh rate, so 12 GB at 90 Hz is FLAGSHIP;
        // MIDRANGE depends on RAM alone.
        val matrixTier = when {
            totalRamGb >= 10.5 && maxRefreshRate >= 120 -> HardwareTier.ESPORTS
            totalRamGb >= 7.2 && maxRefreshRate >= 90 -> HardwareTier.FLAGSHIP
            totalRamGb >= 4.5 -> HardwareTier.MIDRANGE
            else -> HardwareTier.BUDGET
        }

        // 10. Health alerts
        val advisoryList = mutableListOf<String>()

        // This threshold, 0.28, is lower than the 0.30 used for the background label, so a ratio
        // of 0.29 reads Moderate without raising an alert.
        if (freeRamRatio < 0.28 || memoryInfo.lowMemory) {
            advisoryList.add("Low free RAM ($freeRamText GB): close background apps before matches.")
        }

        if (freeStorageGb < 6.0) {
            val freeStorageText = "%.1f".format(freeStorageGb)
            advisoryList.add("Low free storage ($freeStorageText GB): clear unused cache for smooth FPS.")
        }

        // On Q and later the label and the temperature can disagree, so either one triggers the
        // warning.
        if (batteryTemperatureC >= 39.0f || thermalStatusLabel != "Normal") {
            advisoryList.add("Phone is $thermalStatusLabel (${batteryTemperatureC}°C): avoid playing while charging.")
        }

        if (isPowerSaveMode) {
            advisoryList.add("Battery Saver is ON: turn it off so touch speed and FPS do not drop.")
        }

        if (maxRefreshRate > activeRefreshRate) {
            advisoryList.add("Screen supports ${maxRefreshRate}Hz but is using ${activeRefreshRate}Hz — switch to ${maxRefreshRate}Hz in Display settings.")
        }

        // The positive message with the score is added only when no other alert was raised.
        if (advisoryList.isEmpty()) {
            advisoryList.add("Phone condition looks great ($condScore/100) for smooth gameplay.")
        }

        // 11. Final diagnostics result
        DeviceDiagnostics(
            manufacturer = Build.MANUFACTURER ?: "Android",
            model = Build.MODEL ?: "Device",
            deviceCode = Build.DEVICE ?: "generic",
            androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            socModel = runtimeSoc,
            cpuCores = cpuCores,
            totalRamGb = totalRamGb,
            availableRamGb = availableRamGb,
            isLowMemory = memoryInfo.lowMemory,
            totalStorageGb = totalStorageGb,
            freeStorageGb = freeStorageGb,
            widthPx = displayMetrics.widthPixels,
            heightPx = displayMetrics.heightPixels,
            densityDpi = densityDpi,
            smallestWidthDp = smallestWidthDp,
            exactPpi = physicalDpi,
            activeRefreshHz = activeRefreshRate,
            maxRefreshHz = maxRefreshRate,
            batteryPercent = batteryLevelPercent,
            batteryTempC = batteryTemperatureC,
            isCharging = isCharging,
            thermalStatusLabel = thermalStatusLabel,
            hasGyroscope = hasGyroscope,
            conditionScore = condScore,
            hardwareTier = matrixTier,
            conditionAlerts = advisoryList.toList(),
            systemSettings = systemSettings
        )
    }
}
