package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Power and screen settings for the kiosk display.
 */
data class PowerSettings(
    /** Screen brightness; -1 when not set. */
    @SerializedName("brightness")
    var brightness: Int = -1,

    /** Keep the screen on continuously. */
    @SerializedName("keepScreenOn")
    var keepScreenOn: Boolean = true,

    /** Minutes before the screen turns off. */
    @SerializedName("screenOffMinutes")
    var screenOffMinutes: Int = 0,

    /** Time of day to wake the screen; empty when not set. */
    @SerializedName("wakeAt")
    var wakeAt: String = "",

    /** Time of day to put the screen to sleep; empty when not set. */
    @SerializedName("sleepAt")
    var sleepAt: String = "",

    /** Wake when the device is connected to power. */
    @SerializedName("wakeOnPowerConnect")
    var wakeOnPowerConnect: Boolean = true
)
