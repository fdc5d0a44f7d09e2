/*
 * Three user agent choices, stored by Gson as lowercase strings.
 */
package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

enum class UserAgentType {
    @SerializedName("default") DEFAULT,
    @SerializedName("desktop") DESKTOP,
    @SerializedName("custom") CUSTOM
}
