/*
 * Holds one screen layout as Gson reads and writes it: a target resolution, a fit mode, a column
 * and row grid with a gap, and its widgets.
 */
package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor; keys absent from the
 * JSON then keep these values.
 */
data class ScreenLayout(
    @SerializedName("id") var id: String = "",
    @SerializedName("name") var name: String = "Untitled layout",
    @SerializedName("targetWidth") var targetWidth: Int = 1920,
    @SerializedName("targetHeight") var targetHeight: Int = 1080,
    @SerializedName("fitMode") var fitMode: LayoutFit = LayoutFit.RESPONSIVE,
    @SerializedName("columns") var columns: Int = 12,
    @SerializedName("rows") var rows: Int = 8,
    @SerializedName("gap") var gap: Int = 0,
    @SerializedName("widgets") var widgets: MutableList<LayoutWidget> = mutableListOf()
)
