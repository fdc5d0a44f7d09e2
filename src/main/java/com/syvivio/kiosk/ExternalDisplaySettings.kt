package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/** Settings for one external display. */
data class ExternalDisplaySettings(
    /** Key identifying the display. */
    @SerializedName("displayKey")
    var displayKey: String = "",
    @SerializedName("label")
    var label: String = "",
    /** Whether this external screen is in use. */
    @SerializedName("enabled")
    var enabled: Boolean = true,
    @SerializedName("url")
    var url: String = "",
    /** When true, this display mirrors the primary screen instead of loading [url]. */
    @SerializedName("mirrorPrimary")
    var mirrorPrimary: Boolean = false,
    @SerializedName("zoomPercent")
    var zoomPercent: Int = 100,
    /** Auto-reload interval for this display, in seconds. */
    @SerializedName("reloadSeconds")
    var reloadSeconds: Int = 0,
    /** Id of the layout shown on this display. */
    @SerializedName("layoutId")
    var layoutId: String = ""
)
