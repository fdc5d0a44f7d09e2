/*
 * Holds the kiosk lockdown options as a mutable data class, with each field tied to a JSON key of
 * the same name through Gson's @SerializedName.
 */
package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and any key
 * absent from the JSON keeps its default value.
 */
data class LockdownSettings(
    @SerializedName("hideStatusBar") var hideStatusBar: Boolean = true,
    @SerializedName("hideNavigationBar") var hideNavigationBar: Boolean = true,
    @SerializedName("requirePinForExit") var requirePinForExit: Boolean = true,
    @SerializedName("showOverLockscreen") var showOverLockscreen: Boolean = true,
    @SerializedName("revealSeconds") var revealSeconds: Int = 5,
    @SerializedName("launchOnBoot") var launchOnBoot: Boolean = true,
    @SerializedName("restartAfterCrash") var restartAfterCrash: Boolean = true,
    @SerializedName("disableVolumeKeys") var disableVolumeKeys: Boolean = false,
    @SerializedName("blockScreenshots") var blockScreenshots: Boolean = false,
    @SerializedName("allowedApps") var allowedApps: MutableList<String> = mutableListOf()
)
