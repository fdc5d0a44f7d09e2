package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/**
 * What the page inside the kiosk may do. Every parameter has a default, so Gson keeps these
 * defaults for keys missing from JSON.
 */
data class PageContentSettings(
    @SerializedName("enableJavaScript") var enableJavaScript: Boolean = true,
    @SerializedName("pageZooming") var pageZooming: Boolean = false,
    @SerializedName("preventUploads") var preventUploads: Boolean = true,
    @SerializedName("ignoreCertificateErrors") var ignoreCertificateErrors: Boolean = false,
    /** One URL pattern per line; `*` is a wildcard. Empty allows everything. */
    @SerializedName("allowedUrls") var allowedUrls: String = "",
    /** One URL pattern per line, checked before [allowedUrls]. */
    @SerializedName("blockedUrls") var blockedUrls: String = "",
    @SerializedName("redirectBlockedToStart") var redirectBlockedToStart: Boolean = false,
    @SerializedName("desktopMode") var desktopMode: Boolean = false,
    @SerializedName("allowDownloads") var allowDownloads: Boolean = false,
    @SerializedName("allowPopups") var allowPopups: Boolean = false,
    /** Loaded instead of the built-in offline card when set. */
    @SerializedName("customErrorUrl") var customErrorUrl: String = ""
)
