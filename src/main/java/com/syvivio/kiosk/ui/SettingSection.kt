/*
 * Groups settings rows under a title, with an optional description.
 */
package com.syvivio.kiosk.ui

data class SettingSection(val title: String, val description: String = "", val rows: List<SettingRow>)
