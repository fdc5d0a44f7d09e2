package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/** How a custom-layout widget fits its screen. */
enum class LayoutFit {
    /**
     * These strings are the values Gson reads and writes in JSON.
     */
    @SerializedName("responsive") RESPONSIVE,
    @SerializedName("aspect") ASPECT,
    @SerializedName("exact") EXACT;
}
