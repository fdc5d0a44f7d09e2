package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/**
 * One widget placed on a custom layout, positioned by [x]/[y] and sized
 * by [w]/[h].
 */
data class LayoutWidget(
    @SerializedName("id") var id: String = "",
    /** Widget type the cell renders. */
    @SerializedName("type") var type: String = "web",
    @SerializedName("x") var x: Int = 0,
    @SerializedName("y") var y: Int = 0,
    @SerializedName("w") var w: Int = 12,
    @SerializedName("h") var h: Int = 8,
    /** Per-widget options. */
    @SerializedName("settings") var settings: Map<String, String> = mutableMapOf(),
)
