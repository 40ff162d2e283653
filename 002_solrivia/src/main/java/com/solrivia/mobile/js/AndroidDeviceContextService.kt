/*
 * Gathers a fresh snapshot of device state from Android system services, settings and the
 * filesystem on every call, and packs it into a DeviceContext with a small appExt map of strings.
 * The state covers audio, battery, display, locale, storage, memory, clock, audio outputs, device
 * name and root paths. Several probes run inside runCatching so that an unreadable setting becomes
 * null and does not fail the whole snapshot. Missing system services also give null fields.
 * Branches on Build.VERSION.SDK_INT pick null, false or simpler fallbacks on older releases.
 */
package com.solrivia.mobile.js

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.LocaleList
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings

import com.solrivia.mobile.js.modules.DeviceContext
import com.solrivia.mobile.js.modules.DeviceContextExt
import com.solrivia.mobile.js.modules.DeviceContextServiceBase

import java.io.File
import java.util.Locale

import kotlin.KotlinVersion

/**
 * Built-in [DeviceContextService] backed by Android system services and settings.
 */
internal class AndroidDeviceContextService(
    private val context: Context
) : DeviceContextServiceBase() {

    /**
     * Collects the current platform device context snapshot.
     */
    override fun getDeviceContext(): DeviceContext {
        val audioManager = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?)
        val batteryManager = (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?)
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val nm =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        val isAirplaneModeOn = runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON) == 1
        }.getOrNull()

        // Null rather than false when running below API 23 or without notification-policy access,
        // so "unknown" stays distinct from "off". The priority, none and alarms filters count as
        // DND on, while INTERRUPTION_FILTER_ALL gives false.
        val isDndEnabled = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!(nm?.isNotificationPolicyAccessGranted ?: false)) {
                    null
                } else {
                    nm?.currentInterruptionFilter in setOf(
                        NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                        NotificationManager.INTERRUPTION_FILTER_NONE,
                        NotificationManager.INTERRUPTION_FILTER_ALARMS,
                    )
                }
            } else {
                null
            }
        }.getOrNull()

        // Vibrate counts as muted just like silent; with no AudioManager, ringerMode is null and
        // isMuted is false.
        val ringerMode = audioManager?.ringerMode
        val isMuted = ringerMode == AudioManager.RINGER_MODE_SILENT ||
            ringerMode == AudioManager.RINGER_MODE_VIBRATE

        // Only the night bits of uiMode are compared, so an undefined night mode counts as not
        // dark.
        val isDarkModeEnabled =
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

        val batteryPct =
            runCatching { batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) }
                .getOrNull()
        // The capacity percent is divided by 100 before clamp01 and round2, e.g. 87 becomes 0.87.
        // A null capacity gives a null quotient through the safe calls.
        val batteryLevel =
            (batteryPct?.toDouble()?.div(PERCENT_NORMALIZER)).clamp01().round2()

        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without subscribing. EXTRA_PLUGGED is nonzero for any power source,
        // so AC, USB and wireless all count as charging, and a missing intent counts as not
        // charging.
        val pluggedIntent =
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = pluggedIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val isCharging = plugged != 0

        val isPowerSaveModeEnabled = pm?.isPowerSaveMode

        // The raw setting is on a 0..255 scale and is passed to from0to255ToUnit with
        // MAX_BRIGHTNESS; a missing or unreadable setting yields null.
        val screenBrightness = runCatching {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        }.getOrNull()
        val displayBrightness =
            from0to255ToUnit(screenBrightness, MAX_BRIGHTNESS).clamp01().round2()

        // On API 24 and above, every locale in the user's preference list is reported in order as
        // a language tag; older releases report only the single default locale.
        val inputLanguage: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val list = LocaleList.getDefault()
            val langs = mutableListOf<String>()
            for (i in 0 until list.size()) {
                langs.add(list[i].toLanguageTag())
            }
            langs
        } else {
            listOf(Locale.getDefault().toLanguageTag())
        }

        // Measures the volume that holds the app's files directory. The byte counts are divided by
        // the Double 1048576, so 3 GiB available gives 3072.0.
        val stat = StatFs(context.filesDir.absolutePath)
        val bytesAvailable = stat.blockSizeLong * stat.availableBlocksLong
        val bytesTotal = stat.blockSizeLong * stat.blockCountLong
        val deviceStorageAvailable = bytesAvailable / BYTE_IN_MEGABYTE
        val deviceStorageTotal = bytesTotal / BYTE_IN_MEGABYTE

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val memoryInfo = android.app.ActivityManager.MemoryInfo()
        // If ActivityManager is missing, memoryInfo is never filled, so totalMem stays at its
        // default of zero.
        activityManager?.getMemoryInfo(memoryInfo)
        val totalMemory = memoryInfo.totalMem
        // timeSec is wall-clock epoch seconds truncated by integer division, while lastBootUpMs is
        // milliseconds elapsed since boot including deep sleep, not a boot timestamp.
        val dateTime = System.currentTimeMillis() / MILLIS_IN_SECOND
        val systemUptime = SystemClock.elapsedRealtime()

        // Wired headphones, wired headsets and Bluetooth A2DP outputs all set the headset flag,
        // but the name comes only from the first A2DP device, so a wired headset gives true with a
        // null name. Below API 23 the pair is false and null.
        val (isHeadphonesConnected, connectedBtDeviceName) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val outputs = audioManager
                    ?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    ?: emptyArray()

                val isHeadset = outputs.any { device: AudioDeviceInfo ->
                    device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                }

                val bt = outputs.firstOrNull { device: AudioDeviceInfo ->
                    device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                }
                val btName = bt?.productName?.toString()

                isHeadset to btName
            } else {
                false to null
            }

        // User-visible device name from global settings.
        val deviceName = runCatching {
            Settings.Global.getString(context.contentResolver, DEVICE_NAME)
        }.getOrNull()

        // True when any listed su or Superuser path exists; an exception from the check gives
        // false.
        val isJailBroken = runCatching { ROOT_PATHS.any { File(it).exists() } }.getOrNull() ?: false

        // minSdkVersion is read only on API 24 and above; otherwise, or if the read fails, 0 is
        // reported.
        val minApiLevel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runCatching { context.applicationInfo.minSdkVersion }.getOrNull() ?: 0
        } else {
            0
        }

        // appExt holds both values as strings: the minimum API level and the Kotlin standard
        // library version running in the app.
        val additionalData = mapOf(
            "min_api_level" to minApiLevel.toString(), "kotlin_version" to KotlinVersion.CURRENT.toString()
        )

        return DeviceContext(
            ext = DeviceContextExt(
                inputLanguage = inputLanguage,
                diskSpaceMb = deviceStorageAvailable,
                totalDiskMb = deviceStorageTotal,
                ringMute = isMuted,
                charging = isCharging,
                batteryLevel = batteryLevel,
                batterySaver = isPowerSaveModeEnabled,
                darkMode = isDarkModeEnabled,
                airplane = isAirplaneModeOn,
                dnd = isDndEnabled,
                deviceName = deviceName,
                timeSec = dateTime,
                headset = isHeadphonesConnected,
                headsetName = connectedBtDeviceName,
                screenBright = displayBrightness,
                jailbreak = isJailBroken,
                lastBootUpMs = systemUptime,
                totalMemBytes = totalMemory,
            ),
            appExt = additionalData,
        )
    }

    companion object {
        private const val MILLIS_IN_SECOND = 1000L
        private const val PERCENT_NORMALIZER = 100.0

        private const val BYTE_IN_MEGABYTE = 1024.0 * 1024.0
        private const val MAX_BRIGHTNESS = 255.0

        /**
         * Looked up as a Settings.Global string key; a missing entry or a failed read leaves
         * deviceName null.
         */
        private const val DEVICE_NAME = "device_name"

        private val ROOT_PATHS = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
        )
    }
}
