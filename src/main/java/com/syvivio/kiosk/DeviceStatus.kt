/*
 * Holds one immutable snapshot of the kiosk's permissions, display settings, battery, Wi-Fi
 * address and orientation, which can be serialized to JSON.
 */
package com.syvivio.kiosk

import com.google.gson.Gson

data class DeviceStatus(
    val cameraPermission: Boolean,
    val locationPermission: Boolean,
    val microphonePermission: Boolean,
    val bluetoothPermission: Boolean,
    val drawOverlayPermission: Boolean,
    val writeSettingsPermission: Boolean,
    val brightness: Int,
    val screenTimeout: Int,
    val preventLock: Boolean,
    val batteryLevel: Int,
    val isCharging: Boolean,
    val wifiConnected: Boolean,
    val ipAddress: String,
    val currentOrientation: ScreenOrientation
) {
    /**
     * Gson names each JSON key after the property, so renaming a property changes the JSON output.
     */
    fun toJson(): String = Gson().toJson(this)
}
