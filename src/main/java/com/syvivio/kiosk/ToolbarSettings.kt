/*
 * Holds mutable toolbar switches plus nested browser control settings for Gson. Every parameter
 * has a default, so Kotlin emits a no-argument constructor and Gson keeps these defaults for keys
 * missing from JSON.
 */
package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

data class ToolbarSettings(
    @SerializedName("alwaysHideToolbar") var alwaysHideToolbar: Boolean = false,
    @SerializedName("showToolbarOnSwipeDown") var showToolbarOnSwipeDown: Boolean = true,
    @SerializedName("browserControls") var browserControls: BrowserControlsSettings = BrowserControlsSettings(),
    @SerializedName("showPrintMenuItem") var showPrintMenuItem: Boolean = false,
    @SerializedName("showRestartApp") var showRestartApp: Boolean = false
)
