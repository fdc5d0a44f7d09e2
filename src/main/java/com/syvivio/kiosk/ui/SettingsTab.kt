package com.syvivio.kiosk.ui

/**
 * یک زبانه‌ی تنظیمات: عنوان و فهرست بخش‌ها.
 */
data class SettingsTab(
    val title: String,
    val sections: List<SettingSection>
)
