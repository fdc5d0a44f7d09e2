package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/** What the kiosk does when it goes idle. */
enum class IdleAction {
    /**
     * Config JSON stores these lowercase names, not the constant names.
     */
    @SerializedName("reload") RELOAD,
    @SerializedName("home") HOME,
    @SerializedName("screen_off") SCREEN_OFF,
    @SerializedName("screensaver") SCREENSAVER,
    @SerializedName("nothing") NOTHING
}
