/*
 * Lists the screen saver kinds, each written by Gson as its lowercase name.
 */
package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

enum class ScreenSaverType {
    @SerializedName("image") IMAGE,
    @SerializedName("video") VIDEO,
    @SerializedName("url") URL,
    @SerializedName("file") FILE
}
