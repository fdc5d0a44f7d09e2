/*
 * Three theme modes, stored by Gson as "dark", "light" and "auto".
 */
package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

enum class ThemeMode {
    @SerializedName("dark") DARK,
    @SerializedName("light") LIGHT,
    @SerializedName("auto") AUTO
}
