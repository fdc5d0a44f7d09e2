package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Values repeat (ROTATION_0 and PORTRAIT are both 1), so a value cannot identify one entry; JSON
 * stores the names instead.
 */
enum class ScreenOrientation(val value: Int) {
    @SerializedName("rotation_0") ROTATION_0(1),
    @SerializedName("rotation_90") ROTATION_90(0),
    @SerializedName("rotation_180") ROTATION_180(9),
    @SerializedName("rotation_270") ROTATION_270(8),
    @SerializedName("locked") LOCKED(14),
    @SerializedName("unlocked") UNLOCKED(4),
    @SerializedName("portrait") PORTRAIT(1),
    @SerializedName("landscape") LANDSCAPE(0),
    @SerializedName("reverse_portrait") REVERSE_PORTRAIT(9),
    @SerializedName("reverse_landscape") REVERSE_LANDSCAPE(8),
    @SerializedName("auto") AUTO(-1);
}
