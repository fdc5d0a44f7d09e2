/*
 * Holds the screen saver options that Gson maps to the JSON keys in @SerializedName;
 * slideDelaySeconds uses the key "slideDelay".
 */
package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Built without arguments, it is disabled, with a 5-minute timeout, IMAGE type and 10-second slide
 * delay.
 */
data class ScreenSaverSettings(
    @SerializedName("enabled")
    var enabled: Boolean = false,

    @SerializedName("timeoutMinutes")
    var timeoutMinutes: Int = 5,

    @SerializedName("type")
    var type: ScreenSaverType = ScreenSaverType.IMAGE,

    @SerializedName("slideDelay")
    var slideDelaySeconds: Int = 10,

    @SerializedName("randomizeImages")
    var randomizeImages: Boolean = false,

    @SerializedName("urls")
    var urls: String = "",

    @SerializedName("mediaFiles")
    var mediaFiles: MutableList<String> = mutableListOf()
)
