/*
 * Stores one SensiBotResult per uid as a single JSON string in a preferences DataStore and
 * rebuilds it later. Loading reads one snapshot of the store, looks up the key for the uid and
 * passes the string to decodeResult. Saving builds the string with encodeResult and writes it
 * inside edit, and clearing removes that key. The two companion functions share one JSON shape: a
 * root object holding three id strings plus nested "diagnostics" and "settings" objects, with
 * lists stored as JSON arrays. Decoding fills most absent fields with fixed defaults, but it needs
 * both nested objects and the nine integer settings.
 */
package com.example.data.local

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit

import com.example.data.model.BotClawStyle
import com.example.data.model.BotIntensity
import com.example.data.model.BotPlaystyle
import com.example.data.model.HardwareTier
import com.example.data.scanner.CalibratedSettings
import com.example.data.scanner.DetectedSystemSettings
import com.example.data.scanner.DeviceDiagnostics
import com.example.data.scanner.ExternalSettingItem
import com.example.data.scanner.SettingsTarget
import com.example.ui.viewmodel.SensiBotResult

import kotlinx.coroutines.flow.firstOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the last Sensi Bot result per uid as JSON in a DataStore, so device info,
 * diagnostics and calibrated sensitivity can be restored without scanning again.
 */
class DataStoreBotResultCache(private val context: Context) : BotResultCache {

    /**
     * All DataStore reads and writes go through the application context, so this instance never
     * keeps using the context it was built with, which may be shorter-lived.
     */
    private val appContext = context.applicationContext

    /**
     * Each uid gets its own entry in the same store. For example, uid "abc123" maps to the key
     * "last_bot_result_abc123", so saving for one uid never overwrites another uid's entry.
     */
    private fun keyFor(uid: String): Preferences.Key<String> =
        stringPreferencesKey("$KEY_PREFIX$uid")

    // Per-uid cache read/write failures are treated as a cache miss / no-op. A blank
    // uid is treated as "no cache" so we never read or write under an invalid key.

    override suspend fun loadLastResult(uid: String): SensiBotResult? {
        if (uid.isBlank()) return null
        // firstOrNull takes only the first emitted snapshot and stops collecting. The result is
        // null when the store emits nothing, when the key is absent, or when the read throws.
        val raw = runCatching {
            appContext.botCacheDataStore.data.firstOrNull()?.get(keyFor(uid))
        }.getOrNull() ?: return null

        // A stored string can still decode to null if it is not valid JSON or lacks the required
        // parts.
        return decodeResult(raw)
    }

    override suspend fun saveLastResult(uid: String, result: SensiBotResult) {
        if (uid.isBlank()) return
        // Encoding runs outside runCatching, so only failures of the DataStore write itself are
        // silenced here.
        val raw = encodeResult(result)
        runCatching {
            // Within edit the new string replaces any earlier value for this uid, so only the
            // latest result is kept.
            appContext.botCacheDataStore.edit { prefs ->
                prefs[keyFor(uid)] = raw
            }
        }
    }

    override suspend fun clearLastResult(uid: String) {
        if (uid.isBlank()) return
        runCatching {
            // Removing a key that was never written leaves the store unchanged.
            appContext.botCacheDataStore.edit { prefs ->
                prefs.remove(keyFor(uid))
            }
        }
    }

    companion object {
        private const val KEY_PREFIX = "last_bot_result_"

        /**
         * The layout built here must match the keys decodeResult reads. Renaming a key on only one
         * side makes that field fall back to its default or fail the decode.
         */
        internal fun encodeResult(result: SensiBotResult): String {
            val root = JSONObject()
            // Enum-like values are stored by their id, not their name, and decodeResult maps each
            // id back to an entry.
            root.put("intensity", result.intensity.id)
            root.put("playstyle", result.playstyle.id)
            root.put("clawStyle", result.clawStyle.id)

            val diag = result.diagnostics
            val sysJson = JSONObject().apply {
                put("pointerSpeedLabel", diag.systemSettings.pointerSpeedLabel)
                put("touchHoldDelayLabel", diag.systemSettings.touchHoldDelayLabel)
                put("refreshRateLabel", diag.systemSettings.refreshRateLabel)
                put("animationScaleLabel", diag.systemSettings.animationScaleLabel)
                put("backgroundProcessLabel", diag.systemSettings.backgroundProcessLabel)
                put("powerSaverEnabled", diag.systemSettings.powerSaverEnabled)
            }
            // Alerts are stored as a plain string array in list order. decodeResult restores that
            // order but drops blank entries.
            val alertsArray = JSONArray().apply {
                diag.conditionAlerts.forEach { put(it) }
            }
            val diagJson = JSONObject().apply {
                put("manufacturer", diag.manufacturer)
                put("model", diag.model)
                put("deviceCode", diag.deviceCode)
                put("androidVersion", diag.androidVersion)
                put("socModel", diag.socModel)
                put("cpuCores", diag.cpuCores)
                put("totalRamGb", diag.totalRamGb)
                put("availableRamGb", diag.availableRamGb)
                put("isLowMemory", diag.isLowMemory)
                put("totalStorageGb", diag.totalStorageGb)
                put("freeStorageGb", diag.freeStorageGb)
                put("widthPx", diag.widthPx)
                put("heightPx", diag.heightPx)
                put("densityDpi", diag.densityDpi)
                put("smallestWidthDp", diag.smallestWidthDp)
                put("exactPpi", diag.exactPpi)
                put("activeRefreshHz", diag.activeRefreshHz)
                put("maxRefreshHz", diag.maxRefreshHz)
                put("batteryPercent", diag.batteryPercent)
                // The Float is widened to Double before storing, and decodeResult reads it with
                // optDouble and then narrows it with toFloat.
                put("batteryTempC", diag.batteryTempC.toDouble())
                put("isCharging", diag.isCharging)
                put("thermalStatusLabel", diag.thermalStatusLabel)
                put("hasGyroscope", diag.hasGyroscope)
                put("conditionScore", diag.conditionScore)
                put("hardwareTier", diag.hardwareTier.id)
                put("conditionAlerts", alertsArray)
                put("systemSettings", sysJson)
            }
            root.put("diagnostics", diagJson)

            val settings = result.settings
            // Each tweak becomes its own object in the array, with its settingsTarget stored by
            // id.
            val tweaksArray = JSONArray().apply {
                settings.externalTweaks.forEach { tweak ->
                    put(
                        JSONObject().apply {
                            put("title", tweak.title)
                            put("currentDetected", tweak.currentDetected)
                            put("value", tweak.value)
                            put("reason", tweak.reason)
                            put("settingsTarget", tweak.settingsTarget.id)
                        }
                    )
                }
            }
            val settingsJson = JSONObject().apply {
                put("general", settings.general)
                put("redDot", settings.redDot)
                put("scope2x", settings.scope2x)
                put("scope4x", settings.scope4x)
                put("sniperScope", settings.sniperScope)
                put("freeLook", settings.freeLook)
                put("fireButtonPercent", settings.fireButtonPercent)
                put("stockSmallestWidthDp", settings.stockSmallestWidthDp)
                put("recommendedDpi", settings.recommendedDpi)
                put("pointerSpeed", settings.pointerSpeed)
                put("touchHoldDelay", settings.touchHoldDelay)
                put("animationScale", settings.animationScale)
                put("externalTweaks", tweaksArray)
            }
            root.put("settings", settingsJson)

            // The whole result becomes one compact JSON string, which is the only value stored
            // under the uid's key.
            return root.toString()
        }

        internal fun decodeResult(raw: String): SensiBotResult? = runCatching {
            val root = JSONObject(raw)

            // An intensity id that matches no entry falls back to BALANCED. For example, an id
            // removed from the enum restores as BALANCED rather than failing the decode.
            val intensity = BotIntensity.entries.firstOrNull {
                it.id == root.optString("intensity")
            } ?: BotIntensity.BALANCED
            // The playstyle and claw-style lookups, and any fallback for unknown ids, are left to
            // each type's fromId.
            val playstyle = BotPlaystyle.fromId(root.optString("playstyle"))
            val clawStyle = BotClawStyle.fromId(root.optString("clawStyle"))

            // getJSONObject throws when "diagnostics" is absent, which ends the whole decode. A
            // missing "systemSettings" instead becomes an empty object, so every label below takes
            // its default.
            val diagJson = root.getJSONObject("diagnostics")
            val sysJson = diagJson.optJSONObject("systemSettings") ?: JSONObject()
            val systemSettings = DetectedSystemSettings(
                pointerSpeedLabel = sysJson.optString("pointerSpeedLabel", "50% (Default Middle)"),
                touchHoldDelayLabel = sysJson.optString("touchHoldDelayLabel", "Standard (~400ms)"),
                refreshRateLabel = sysJson.optString("refreshRateLabel", "60Hz"),
                animationScaleLabel = sysJson.optString("animationScaleLabel", "1.0x"),
                backgroundProcessLabel = sysJson.optString("backgroundProcessLabel", "Standard"),
                powerSaverEnabled = sysJson.optBoolean("powerSaverEnabled", false)
            )
            val alertsArray = diagJson.optJSONArray("conditionAlerts") ?: JSONArray()
            val alerts = buildList {
                for (i in 0 until alertsArray.length()) {
                    // Blank entries are skipped. For example, ["Overheating", ""] restores as a
                    // one-element list.
                    alertsArray.optString(i)?.let { if (it.isNotBlank()) add(it) }
                }
            }
            // Each device field is optional and falls back to a fixed value when absent. For
            // example, a record without "widthPx" and "heightPx" restores as 1080 by 2400 pixels.
            val diagnostics = DeviceDiagnostics(
                manufacturer = diagJson.optString("manufacturer", "Android"),
                model = diagJson.optString("model", "Device"),
                deviceCode = diagJson.optString("deviceCode", "generic"),
                androidVersion = diagJson.optString("androidVersion", "Android"),
                socModel = diagJson.optString("socModel", "SoC"),
                cpuCores = diagJson.optInt("cpuCores", 8),
                totalRamGb = diagJson.optDouble("totalRamGb", 6.0),
                availableRamGb = diagJson.optDouble("availableRamGb", 3.0),
                isLowMemory = diagJson.optBoolean("isLowMemory", false),
                totalStorageGb = diagJson.optDouble("totalStorageGb", 128.0),
                freeStorageGb = diagJson.optDouble("freeStorageGb", 40.0),
                widthPx = diagJson.optInt("widthPx", 1080),
                heightPx = diagJson.optInt("heightPx", 2400),
                densityDpi = diagJson.optInt("densityDpi", 440),
                smallestWidthDp = diagJson.optInt("smallestWidthDp", 390),
                exactPpi = diagJson.optInt("exactPpi", 405),
                activeRefreshHz = diagJson.optInt("activeRefreshHz", 60),
                maxRefreshHz = diagJson.optInt("maxRefreshHz", 90),
                batteryPercent = diagJson.optInt("batteryPercent", 80),
                batteryTempC = diagJson.optDouble("batteryTempC", 34.0).toFloat(),
                isCharging = diagJson.optBoolean("isCharging", false),
                thermalStatusLabel = diagJson.optString("thermalStatusLabel", "Normal"),
                hasGyroscope = diagJson.optBoolean("hasGyroscope", true),
                conditionScore = diagJson.optInt("conditionScore", 80),
                hardwareTier = HardwareTier.fromId(diagJson.optString("hardwareTier")),
                conditionAlerts = alerts,
                systemSettings = systemSettings
            )

            // Unlike the diagnostics fields, the settings object is required, so a record without
            // it cannot be restored.
            val settingsJson = root.getJSONObject("settings")
            val tweaksArray = settingsJson.optJSONArray("externalTweaks") ?: JSONArray()
            val externalTweaks = buildList {
                for (i in 0 until tweaksArray.length()) {
                    // getJSONObject throws if any array element is not an object, so one malformed
                    // tweak makes the whole result unrecoverable, not just that tweak.
                    val tweak = tweaksArray.getJSONObject(i)
                    add(
                        ExternalSettingItem(
                            title = tweak.optString("title"),
                            currentDetected = tweak.optString("currentDetected"),
                            value = tweak.optString("value"),
                            reason = tweak.optString("reason"),
                            settingsTarget = SettingsTarget.fromId(tweak.optString("settingsTarget"))
                        )
                    )
                }
            }
            // The nine sensitivity and layout integers use getInt and must all be present. The
            // three Android setting strings are optional and fall back to fixed recommendations.
            val settings = CalibratedSettings(
                general = settingsJson.getInt("general"),
                redDot = settingsJson.getInt("redDot"),
                scope2x = settingsJson.getInt("scope2x"),
                scope4x = settingsJson.getInt("scope4x"),
                sniperScope = settingsJson.getInt("sniperScope"),
                freeLook = settingsJson.getInt("freeLook"),
                fireButtonPercent = settingsJson.getInt("fireButtonPercent"),
                stockSmallestWidthDp = settingsJson.getInt("stockSmallestWidthDp"),
                recommendedDpi = settingsJson.getInt("recommendedDpi"),
                pointerSpeed = settingsJson.optString("pointerSpeed", "70% (Halfway Right)"),
                touchHoldDelay = settingsJson.optString("touchHoldDelay", "Short (250ms)"),
                animationScale = settingsJson.optString("animationScale", "0.5x"),
                externalTweaks = externalTweaks
            )

            // The result is built only after every required part has parsed, so callers get either
            // a complete object or null.
            SensiBotResult(
                intensity = intensity,
                playstyle = playstyle,
                clawStyle = clawStyle,
                diagnostics = diagnostics,
                settings = settings
            )
            // Any malformed or missing required field degrades to a cache miss.
        }.getOrNull()
    }
}
