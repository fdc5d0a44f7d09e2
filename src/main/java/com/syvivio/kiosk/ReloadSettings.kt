package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Auto-reload settings.
 */
data class ReloadSettings(
    /** Auto-reload interval in seconds. */
    @SerializedName("intervalSeconds")
    var intervalSeconds: Int = 0,

    /** Seconds of user inactivity before executing [idleAction]. */
    @SerializedName("idleSeconds")
    var idleSeconds: Int = 0,

    /** Action to perform when the idle timer fires. */
    @SerializedName("idleAction")
    var idleAction: IdleAction = IdleAction.RELOAD,

    /** Reload when the network reconnects. */
    @SerializedName("onNetworkReconnect")
    var onNetworkReconnect: Boolean = true,

    /** Reload after a page error. */
    @SerializedName("afterPageError")
    var afterPageError: Boolean = true,

    /** Seconds to wait before retrying after a page error. */
    @SerializedName("errorRetrySeconds")
    var errorRetrySeconds: Int = 30,

    /** Extra delay in seconds before the first page load. */
    @SerializedName("startupDelaySeconds")
    var startupDelaySeconds: Int = 0,

    /** Reload the current page rather than the start page. */
    @SerializedName("reloadCurrentPage")
    var reloadCurrentPage: Boolean = false,

    /** Skip the reload when already on the start page. */
    @SerializedName("skipIfOnStartUrl")
    var skipIfOnStartUrl: Boolean = false,

    /** Clear the WebView cache on reload. */
    @SerializedName("clearCache")
    var clearCache: Boolean = false,

    /** Clear web storage on reload. */
    @SerializedName("clearWebStorage")
    var clearWebStorage: Boolean = false,

    /** Clear cookies on reload. */
    @SerializedName("clearCookies")
    var clearCookies: Boolean = false,

    /** Clear the WebView navigation history on reload. */
    @SerializedName("clearHistory")
    var clearHistory: Boolean = false
)
