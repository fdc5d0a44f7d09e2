package com.syvivio.kiosk.ui

/**
 * One settings tab: its title and its list of sections.
 */
data class SettingsTab(
    val title: String,
    val sections: List<SettingSection>
)
