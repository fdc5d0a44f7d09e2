/*
 * Maps each orientation choice, named in JSON by its snake_case key, to an Android ActivityInfo
 * screen-orientation constant held in value.
 */
package com.syvivio.kiosk

import android.content.pm.ActivityInfo
import com.google.gson.annotations.SerializedName

/**
 * Values repeat (ROTATION_0 and PORTRAIT are both SCREEN_ORIENTATION_PORTRAIT), so a value cannot
 * identify one entry; JSON stores the names instead.
 */
enum class ScreenOrientation(val value: Int) {
    /**
     * The four ROTATION entries map quarter turns to fixed orientations: 0 portrait, 90 landscape,
     * 180 reverse portrait, 270 reverse landscape.
     */
    @SerializedName("rotation_0") ROTATION_0(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    @SerializedName("rotation_90") ROTATION_90(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    @SerializedName("rotation_180") ROTATION_180(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
    @SerializedName("rotation_270") ROTATION_270(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
    /**
     * LOCKED holds whatever rotation the screen has at that moment instead of naming one.
     */
    @SerializedName("locked") LOCKED(ActivityInfo.SCREEN_ORIENTATION_LOCKED),
    /**
     * UNLOCKED lets the device sensor choose the orientation.
     */
    @SerializedName("unlocked") UNLOCKED(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
    @SerializedName("portrait") PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    @SerializedName("landscape") LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    @SerializedName("reverse_portrait") REVERSE_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
    @SerializedName("reverse_landscape") REVERSE_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
    /**
     * AUTO leaves the orientation unspecified, so the system picks it.
     */
    @SerializedName("auto") AUTO(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
}
