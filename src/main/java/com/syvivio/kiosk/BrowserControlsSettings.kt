package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/** Which browser controls the toolbar offers. */
data class BrowserControlsSettings(
    @SerializedName("refreshButton") var refreshButton: Boolean = true
)
