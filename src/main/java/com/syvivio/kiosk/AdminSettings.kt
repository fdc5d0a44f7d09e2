/*
 * Holds the kiosk's admin credentials, device name and lockdown options, with defaults, as one
 * object that Gson maps to and from fixed JSON keys.
 */
package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

data class AdminSettings(
    @SerializedName("adminPin")
    var adminPin: String = "1234",

    @SerializedName("webUsername")
    var webUsername: String = "admin",

    @SerializedName("webPassword")
    var webPassword: String = "admin123",

    @SerializedName("deviceName")
    var deviceName: String = "Kiosk Display",

    // Lockdown / system-UI controls.
    @SerializedName("lockdown")
    var lockdown: LockdownSettings = LockdownSettings()
)
