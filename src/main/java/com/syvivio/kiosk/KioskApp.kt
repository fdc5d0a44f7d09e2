package com.syvivio.kiosk

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

/**
 * Process-wide initialiser: applies the configured theme and installs the crash guard.
 */
class KioskApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set here so activities are created with the stored night mode already applied.
        applyThemeMode(ConfigManager.loadConfig(this).display.themeMode)
        // Install the global crash guard.
        CrashGuard.install(this)
    }

    companion object {
        fun applyThemeMode(mode: ThemeMode) {
            val nightMode = when (mode) {
                ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
                // Exhaustive when: a new ThemeMode constant won't compile until it is mapped here.
                ThemeMode.AUTO -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            AppCompatDelegate.setDefaultNightMode(nightMode)
        }
    }
}
