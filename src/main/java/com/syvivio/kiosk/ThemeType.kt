/*
 * Names the eight themes that ThemeConfig.getThemeConfig maps to palettes; Gson stores each by its
 * lowercase serialized string, so constants can be renamed without breaking saved JSON.
 */
package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

enum class ThemeType {
    @SerializedName("giraffe_orange") GIRAFFE_ORANGE,
    @SerializedName("giraffe_brown") GIRAFFE_BROWN,
    @SerializedName("giraffe_yellow") GIRAFFE_YELLOW,
    @SerializedName("giraffe_green") GIRAFFE_GREEN,
    @SerializedName("giraffe_purple") GIRAFFE_PURPLE,
    @SerializedName("giraffe_blue") GIRAFFE_BLUE,
    @SerializedName("system_primary") SYSTEM_PRIMARY,
    @SerializedName("system_secondary") SYSTEM_SECONDARY
}
