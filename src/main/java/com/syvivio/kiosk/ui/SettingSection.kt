package com.syvivio.kiosk.ui

data class SettingSection(val title: String, val subtitle: String = "", val rows: List<SettingRow>)
