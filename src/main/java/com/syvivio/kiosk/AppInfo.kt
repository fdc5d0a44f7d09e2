package com.syvivio.kiosk

/** One launchable installed app, as listed by /api/apps. */
data class AppInfo(
    val name: String,
    val packageName: String,
    val isSystemApp: Boolean
)
