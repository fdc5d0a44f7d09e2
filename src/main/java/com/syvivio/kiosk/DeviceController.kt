/*
 * Builds a one-shot DeviceStatus from live platform queries: the runtime permissions and special
 * settings grants the app holds, brightness, screen timeout, battery, network and orientation.
 * Each call reads everything afresh and keeps no state of its own. The one stored value,
 * preventLock, comes from ConfigManager.loadConfig, so it reflects the saved configuration rather
 * than a device setting.
 */
package com.syvivio.kiosk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.provider.Settings
import androidx.core.content.ContextCompat

object DeviceController {

    fun getDeviceStatus(context: Context): DeviceStatus {
        val hasCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val hasLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasMicrophone = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Bluetooth is checked against BLUETOOTH_CONNECT from API 31 (VERSION_CODES.S) and against
        // the older BLUETOOTH permission below that, so the flag tracks whichever permission
        // applies on the running release.
        val hasBluetooth = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }
        val hasOverlay = Settings.canDrawOverlays(context)
        val hasWriteSettings = Settings.System.canWrite(context)

        // A settings read that throws falls back to 128, so the snapshot is still built.
        val currentBrightness = try {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Exception) {
            128
        }

        // The division by 1000 applies to the whole try expression, so the stored milliseconds and
        // the 30000 fallback both come out in seconds: 30000 becomes 30, and 15500 truncates to
        // 15.
        val screenTimeout = try {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        } catch (e: Exception) {
            30000
        } / 1000

        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val isCharging = batteryManager.isCharging

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }

        // True when the active network, of any transport, reports the internet capability; false
        // when there is no active network or it has no capabilities.
        val isWifiConnected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        val ipAddress = String.format(
            "%d.%d.%d.%d",
            wifiInfo.ipAddress and 0xff,
            wifiInfo.ipAddress shr 8 and 0xff,
            wifiInfo.ipAddress shr 16 and 0xff,
            wifiInfo.ipAddress shr 24 and 0xff
        )

        val config = ConfigManager.loadConfig(context)
        // Only portrait and landscape map directly; any other value, such as an undefined
        // orientation, is reported as AUTO.
        val currentOrientation = when (context.resources.configuration.orientation) {
            android.content.res.Configuration.ORIENTATION_PORTRAIT -> ScreenOrientation.PORTRAIT
            android.content.res.Configuration.ORIENTATION_LANDSCAPE -> ScreenOrientation.LANDSCAPE
            else -> ScreenOrientation.AUTO
        }

        return DeviceStatus(
            cameraPermission = hasCamera,
            locationPermission = hasLocation,
            microphonePermission = hasMicrophone,
            bluetoothPermission = hasBluetooth,
            drawOverlayPermission = hasOverlay,
            writeSettingsPermission = hasWriteSettings,
            brightness = currentBrightness,
            screenTimeout = screenTimeout,
            preventLock = config.preventLock,
            batteryLevel = batteryLevel,
            isCharging = isCharging,
            wifiConnected = isWifiConnected,
            ipAddress = ipAddress,
            currentOrientation = currentOrientation
        )
    }
}
