package com.syvivio.kiosk

import com.google.gson.annotations.SerializedName

/** Global display-related settings. */
data class DisplaySettings(
    @SerializedName("theme")
    var theme: ThemeType = ThemeType.GIRAFFE_ORANGE,
    @SerializedName("themeMode")
    var themeMode: ThemeMode = ThemeMode.DARK,
    @SerializedName("lockScreenOrientation")
    var lockScreenOrientation: Boolean = true,
    @SerializedName("orientation")
    var orientation: ScreenOrientation = ScreenOrientation.LANDSCAPE,
    @SerializedName("fullScreenMode")
    var fullScreenMode: Boolean = true,
    /**
     * When true, the Back button toggles between fullscreen and non-fullscreen.
     */
    @SerializedName("backButtonTogglesFullscreen")
    var backButtonTogglesFullscreen: Boolean = false,
    @SerializedName("screenSaver")
    var screenSaver: ScreenSaverSettings = ScreenSaverSettings(),
    @SerializedName("power")
    var power: PowerSettings = PowerSettings(),
    /** Desired state for each external display. */
    @SerializedName("externalDisplays")
    var externalDisplays: MutableList<ExternalDisplaySettings> = mutableListOf(),
    /** Id of the layout used for the primary screen. */
    @SerializedName("primaryLayoutId")
    var primaryLayoutId: String = "",
    @SerializedName("layouts")
    var layouts: MutableList<ScreenLayout> = mutableListOf()
)
