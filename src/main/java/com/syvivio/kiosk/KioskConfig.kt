/*
 * Bundles every settings section into one root object that Gson writes to JSON and reads back,
 * with failed reads yielding null.
 */
package com.syvivio.kiosk

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin emits a no-arg constructor Gson can use, keeping these
 * values for keys the JSON omits.
 */
data class KioskConfig(
    @SerializedName("general")
    var general: GeneralSettings = GeneralSettings(),

    @SerializedName("display")
    var display: DisplaySettings = DisplaySettings(),

    @SerializedName("toolbar")
    var toolbar: ToolbarSettings = ToolbarSettings(),

    @SerializedName("pageContent")
    var pageContent: PageContentSettings = PageContentSettings(),

    @SerializedName("admin")
    var admin: AdminSettings = AdminSettings(),

    var adminPin: String = "1234",
    var brightness: Int = 255,
    var preventLock: Boolean = true,
    var screenTimeout: Int = 30
) {
    fun toJson(): String = Gson().toJson(this)

    companion object {
        fun fromJson(json: String): KioskConfig? {
            return try {
                Gson().fromJson(json, KioskConfig::class.java)
            } catch (e: Exception) {
                // Malformed config: log it and return null.
                Log.w("KioskConfig", "Malformed config JSON", e)
                // Callers must handle null instead of an exception.
                null
            }
        }
    }
}
