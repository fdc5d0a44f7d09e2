/*
 * Holds the kiosk's general options as a Gson-mapped data class whose JSON keys match the property
 * names, each with a default so a new instance is usable as is.
 */
package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/**
 * The nested reload group starts from its own defaults.
 */
data class GeneralSettings(
    @SerializedName("kioskUrl")
    var kioskUrl: String = "",

    @SerializedName("kioskTitle")
    var kioskTitle: String = "SYVIVIO Kiosk",

    @SerializedName("hyperlinkSound")
    var hyperlinkSound: Boolean = false,

    @SerializedName("idlePageTimeout")
    var idlePageTimeout: Boolean = false,

    @SerializedName("timeoutMinutes")
    var timeoutMinutes: Int = 30,

    @SerializedName("alwaysReload")
    var alwaysReload: Boolean = false,

    @SerializedName("reloadOnScreenOn")
    var reloadOnScreenOn: Boolean = false,

    @SerializedName("autoRotate")
    var autoRotate: Boolean = false,

    @SerializedName("reload")
    var reload: ReloadSettings = ReloadSettings()
)
