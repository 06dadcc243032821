/*
 * Feeds Robolectric's shadows a fixed device (memory, storage, display refresh, power and thermal
 * state, system settings and a battery broadcast), then checks what DeviceHardwareScanner reports
 * and what SensitivityEngine derives from it. The scan helper sets every input before each scan,
 * so every test gets the same diagnostics. The calibration test then alters that scan with copy to
 * try a sharper and a weaker device without rescanning. The last test saves a bot result through
 * DataStoreBotResultCache and reads it back through a second cache instance.
 */
package com.example.data

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.view.Display
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.DataStoreBotResultCache
import com.example.data.model.BotClawStyle
import com.example.data.model.BotIntensity
import com.example.data.model.BotPlaystyle
import com.example.data.model.HardwareTier
import com.example.data.model.ProCalibrationTier
import com.example.data.scanner.CalibratedSettings
import com.example.data.scanner.DeviceDiagnostics
import com.example.data.scanner.DeviceHardwareScanner
import com.example.data.scanner.SensitivityEngine
import com.example.ui.viewmodel.SensiBotResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** The device scan, the bot calibration and the bot result cache on Robolectric's device. */
@RunWith(RobolectricTestRunner::class)
class ScannerEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val gb = 1024L * 1024 * 1024

    /** Scans the device with 8 GB RAM (4 free), 90 Hz, a warm thermal state and battery saver on. */
    private fun scan(): DeviceDiagnostics {
        // 4 of 8 GB free gives the "4.0 / 8.0 GB Free" summary and the 4.0 GB in the
        // background-process label.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8 * gb; availMem = 4 * gb; lowMemory = false }
        )
        // Only 100 free blocks on the data directory, so free storage shows as 0.0 GB and raises
        // the low-storage alert.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 100, 100)
        // The default display's refresh rate becomes both the active and the maximum rate in the
        // scan, 90 Hz.
        shadowOf(context.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)).setRefreshRate(90f)
        shadowOf(context.getSystemService(PowerManager::class.java)).apply {
            setIsPowerSaveMode(true)
            // Moderate thermal status is reported as "Warm".
            setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        }
        val resolver = context.contentResolver
        // These keys are written directly into the Settings tables; the scan's pointer speed,
        // touch hold delay and animation scale labels are asserted from them.
        Settings.System.putInt(resolver, "pointer_speed", 3)
        Settings.Secure.putInt(resolver, "long_press_timeout", 300)
        Settings.Global.putFloat(resolver, "window_animation_scale", 0.5f)
        Settings.Global.putFloat(resolver, "transition_animation_scale", 0.5f)
        Settings.Global.putFloat(resolver, "animator_duration_scale", 1.0f)
        // Sent sticky so that any later read of ACTION_BATTERY_CHANGED receives it: level 45 on a
        // scale of 50 is 90%, and 350 tenths of a degree is 35.0 °C.
        @Suppress("DEPRECATION")
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 350)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        )
        return runBlocking { DeviceHardwareScanner.scanDevice(context) }
    }

    /**
     * Fixed order of the calibrated values, matching the expected lists in the calibration test.
     */
    private fun CalibratedSettings.values() =
        listOf(general, redDot, scope2x, scope4x, sniperScope, freeLook, fireButtonPercent, recommendedDpi)

    @Test
    fun scanDeviceReadsSettingsBatteryAndScores() {
        val diag = scan()
        assertEquals("4.0 / 8.0 GB Free", diag.ramSummary)
        assertEquals(listOf(90, 90, 90, 35.0f, true, "Warm"),
            listOf(diag.activeRefreshHz, diag.maxRefreshHz, diag.batteryPercent, diag.batteryTempC, diag.isCharging, diag.thermalStatusLabel))
        diag.systemSettings.run {
            assertEquals(listOf("71% (Right of Middle)", "Short (300ms)", "0.7x", "90Hz active", "Clean (4.0 GB free)", true),
                listOf(pointerSpeedLabel, touchHoldDelayLabel, animationScaleLabel, refreshRateLabel, backgroundProcessLabel, powerSaverEnabled))
        }
        // 32 (8 GB) + 18 (90 Hz) + 9 (half the RAM free, no storage free) - 6 (warm).
        assertEquals(53 to HardwareTier.FLAGSHIP, diag.conditionScore to diag.hardwareTier)
        // Only the text before each colon is compared, so the advice after it can change without
        // breaking the test.
        assertEquals(listOf("Low free storage (0.0 GB)", "Phone is Warm (35.0°C)", "Battery Saver is ON"),
            diag.conditionAlerts.map { it.substringBefore(':') })
        assertTrue(diag.fullDeviceName.isNotBlank())
    }

    @Test
    fun calibrateForBotAppliesDeviceIntensityClawAndClamps() {
        val scanned = scan()
        // The matrix follows the scanned tier, FLAGSHIP, and stays the same for both calibrations
        // below.
        val matrix = ProCalibrationTier.defaultForHardwareTier(scanned.hardwareTier)
        // 450 PPI, 120 Hz, cool: -8 on every sensitivity; the gyroscope adds 4 to the sniper.
        val sharp = scanned.copy(exactPpi = 450, activeRefreshHz = 120, maxRefreshHz = 120, smallestWidthDp = 411,
            batteryTempC = 30f, hasGyroscope = true)
        // No claw style is passed, so the engine's default for that parameter applies.
        val balanced = SensitivityEngine.calibrateForBot(sharp, matrix, BotIntensity.BALANCED, BotPlaystyle.HOLD)
        assertEquals(listOf(166, 159, 146, 126, 92, 128, 43, 536), balanced.values())
        assertEquals(listOf("70% (Halfway Right)", "Short (200ms)", "0.5x"),
            listOf(balanced.pointerSpeed, balanced.touchHoldDelay, balanced.animationScale))
        // Maps each tweak's title to what was detected; the pointer-speed tweak reports the
        // scanned label even though the recommended pointer speed differs.
        balanced.externalTweaks.associate { it.title to it.currentDetected }.let {
            assertEquals("411 dp", it["Smallest Width (DPI)"])
            assertEquals(scanned.systemSettings.pointerSpeedLabel, it["Pointer Speed"])
        }

        // 300 PPI, 60 Hz, hot, HIGH: +22, so general and red dot clamp at 200.
        val weak = sharp.copy(exactPpi = 300, activeRefreshHz = 60, maxRefreshHz = 60, batteryTempC = 40f, isLowMemory = true)
        val high = SensitivityEngine.calibrateForBot(weak, matrix, BotIntensity.HIGH, BotPlaystyle.RUSH, BotClawStyle.FOUR_FINGER)
        assertEquals(listOf(200, 200, 183, 157, 107, 174, 41, 556), high.values())
        assertEquals(listOf("85% (Near Full)", "Short (200–250ms)", "0.5x or Off"),
            listOf(high.pointerSpeed, high.touchHoldDelay, high.animationScale))
        // The expected order of the two values follows the order of the tweaks in externalTweaks.
        assertEquals(listOf("Keep 60Hz + High FPS", "At most 2 processes"),
            high.externalTweaks.filter { it.title.startsWith("Refresh") || it.title.startsWith("Background") }.map { it.value })
    }

    @Test
    fun botResultCacheRestoresSavedResultPerUser() = runBlocking {
        val diag = scan()
        val result = SensiBotResult(BotIntensity.HIGH, BotPlaystyle.FREESTYLE, BotClawStyle.THREE_FINGER, diag,
            SensitivityEngine.calibrateForBot(diag, ProCalibrationTier.defaultForHardwareTier(diag.hardwareTier),
                BotIntensity.HIGH, BotPlaystyle.FREESTYLE, BotClawStyle.THREE_FINGER))
        // A fresh uid per run keeps saves under other uids from being read here.
        val uid = "uid-${System.nanoTime()}"
        DataStoreBotResultCache(context).saveLastResult(uid, result)
        // A new cache, as after a restart, reads the same store.
        val cache = DataStoreBotResultCache(context)
        // assertEquals uses equals, so every field of the result, the diagnostics included, must
        // survive saving and loading.
        assertEquals(result, cache.loadLastResult(uid))
        // Results are kept per uid, so another uid finds nothing.
        assertNull(cache.loadLastResult("$uid-other"))
        cache.clearLastResult(uid)
        assertNull(cache.loadLastResult(uid))
    }
}
