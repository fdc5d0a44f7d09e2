/*
 * Serializes a flat map of device facts to JSON, combining the stored configuration, a fresh
 * DeviceController snapshot and direct platform queries made on every call. All values are
 * gathered before Gson writes the map, and the private helpers turn read failures into placeholder
 * values so one unreadable source does not stop the report.
 */
package com.syvivio.kiosk

import android.app.ActivityManager
import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.view.Display
import com.google.gson.Gson
import java.io.File

/**
 * Builds the JSON diagnostics payload describing this device.
 *
 * Uses platform APIs (DisplayManager / ActivityManager / StatFs) plus [DeviceController]
 * for battery/Wi-Fi/orientation, and reads the load average from /proc/loadavg.
 */
object DeviceReport {

    /**
     * A null discovery leaves deviceId as an empty string while every other field is still filled.
     */
    fun json(context: Context, discovery: DiscoveryService?): String {
        val config = ConfigManager.loadConfig(context)
        val status = DeviceController.getDeviceStatus(context)

        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY)
        // If the default display is missing, getRealSize is never called and the resolution reads
        // "0 × 0".
        val size = Point().also { display?.getRealSize(it) }

        val mem = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)

        val storage = StatFs(Environment.getDataDirectory().path)
        // Sizes are block count times block size, and free space counts only blocks available to
        // the app: 1000 blocks of 4096 bytes with 250 available give a total of 4,096,000 and
        // 3,072,000 used.
        val storageTotal = storage.blockCountLong * storage.blockSizeLong
        val storageFree = storage.availableBlocksLong * storage.blockSizeLong

        // Values keep their Kotlin types, so Gson writes numbers and booleans as JSON numbers and
        // booleans, and orientation as the lowercase enum name, such as "portrait".
        val map = mapOf(
            "deviceId" to (discovery?.deviceId ?: ""),
            "deviceName" to config.admin.deviceName,
            "kioskTitle" to config.general.kioskTitle,
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "osVersion" to "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "appVersion" to appVersion(context),
            "resolution" to "${size.x} × ${size.y}",
            "density" to context.resources.displayMetrics.densityDpi,
            "uptime" to formatUptime(SystemClock.elapsedRealtime()),
            "ipAddress" to status.ipAddress,
            "wifiConnected" to status.wifiConnected,
            "batteryLevel" to status.batteryLevel,
            "isCharging" to status.isCharging,
            "brightness" to status.brightness,
            "orientation" to status.currentOrientation.name.lowercase(),
            "memoryUsedBytes" to (mem.totalMem - mem.availMem),
            "memoryTotalBytes" to mem.totalMem,
            "storageUsedBytes" to (storageTotal - storageFree),
            "storageTotalBytes" to storageTotal,
            "cpuLoad" to cpuLoad(),
            "kioskUrl" to config.general.kioskUrl
        )
        return Gson().toJson(map)
    }

    private fun appVersion(context: Context): String = try {
        // A null versionName or any throwable from the lookup yields the dash placeholder.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "—"
    } catch (_: Throwable) {
        "—"
    }

    /** 1-min system load average (-1 on devices where /proc/loadavg is unreadable). */
    private fun cpuLoad(): Double = try {
        File("/proc/loadavg").readText().trim().split(" ").firstOrNull()?.toDouble() ?: -1.0
    } catch (_: Throwable) {
        -1.0
    }

    private fun formatUptime(ms: Long): String {
        // totalMinutes counts whole minutes: 90,061,000 ms is 1501 min, shown as "1d 1h 1m".
        val totalMinutes = ms / 60000
        val days = totalMinutes / 1440
        // Hours wrap at 24 because whole days print separately; once days are nonzero, zero parts
        // still print, so 86,400,000 ms gives "1d 0h 0m", and anything under a minute gives "0m".
        val hours = (totalMinutes / 60) % 24
        val mins = totalMinutes % 60
        return when {
            days > 0 -> "${days}d ${hours}h ${mins}m"
            hours > 0 -> "${hours}h ${mins}m"
            else -> "${mins}m"
        }
    }
}
