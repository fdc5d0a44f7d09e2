package com.syvivio.kiosk.ui

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import com.syvivio.kiosk.ConfigManager
import com.syvivio.kiosk.ExternalDisplaySettings
import com.syvivio.kiosk.KioskConfig

/**
 * Tracks external presentation displays and keeps one [KioskPresentation] per
 * enabled display attached.
 *
 * A detected screen is a presentation-category display other than the default one
 * that is currently valid.
 */
class ExternalDisplayManager(
    private val context: Context,
    private val onDisplaysChanged: () -> Unit = {}
) {
    private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private val handler = Handler(Looper.getMainLooper())
    private val presentations = mutableMapOf<Int, KioskPresentation>()

    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refreshSoon()
        override fun onDisplayRemoved(displayId: Int) {
            // Dismiss at once rather than wait for the delayed refresh; any failure from dismiss()
            // is ignored.
            presentations.remove(displayId)?.runCatching { dismiss() }
            refreshSoon()
        }
        override fun onDisplayChanged(displayId: Int) = refreshSoon()
    }

    fun start() {
        // Listener callbacks and the delayed refresh both run on the main looper.
        displayManager.registerDisplayListener(listener, handler)
        refresh()
    }

    fun stop() {
        displayManager.runCatching { unregisterDisplayListener(listener) }
        handler.removeCallbacks(refreshTask)
        presentations.values.forEach { it.runCatching { dismiss() } }
        presentations.clear()
    }

    /** Valid presentation displays other than the default one. */
    fun externalDisplays(): List<Display> =
        displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .filter { it.displayId != Display.DEFAULT_DISPLAY && it.isValid }

    /** Identity for a display: its name, or its id when the name is missing or blank. */
    fun keyFor(display: Display): String = display.name?.takeIf { it.isNotBlank() }
        ?: "display-${display.displayId}"

    // Bursts of add/change events collapse into one refresh, 400 ms after the last event.
    private fun refreshSoon() {
        handler.removeCallbacks(refreshTask)
        handler.postDelayed(refreshTask, 400)
    }

    // One shared instance, so removeCallbacks() can cancel the refresh already pending.
    private val refreshTask = Runnable { refresh() }

    fun refresh() {
        val config = ConfigManager.loadConfig(context)
        val current = externalDisplays()

        // Drop presentations whose display is gone.
        val currentIds = current.map { it.displayId }.toSet()
        // filterNot copies the keys first, so removing from the map while iterating is allowed.
        presentations.keys.filterNot { it in currentIds }.forEach { id ->
            presentations.remove(id)?.runCatching { dismiss() }
        }

        // Attach (or re-apply) one presentation per external display.
        for (display in current) {
            val settings = settingsFor(config, display)
            val existing = presentations[display.displayId]

            if (!settings.enabled) {
                // Switched off: take down any presentation on this display.
                existing?.runCatching { dismiss() }
                presentations.remove(display.displayId)
                continue
            }

            // A presentation that is no longer showing is replaced by a new one below.
            if (existing != null && existing.isShowing) {
                existing.apply(settings, config)
                continue
            }

            // On failure nothing is stored, so the next refresh tries this display again.
            runCatching {
                val presentation = KioskPresentation(context, display)
                presentation.show()
                presentation.apply(settings, config)
                presentations[display.displayId] = presentation
            }.onFailure {
                Log.w(TAG, "Could not present on ${display.name}: ${it.message}")
            }
        }
        // Runs after every refresh, even when nothing changed.
        onDisplaysChanged()
    }

    /**
     * Look up (or create) the persisted settings for this display. New displays are
     * persisted immediately with default settings.
     */
    private fun settingsFor(config: KioskConfig, display: Display): ExternalDisplaySettings {
        // Settings follow the display name, so displays sharing a name share settings.
        val key = keyFor(display)
        // A missing entry is added to config and saved right away, so later refreshes find it.
        return config.display.externalDisplays.find { it.displayKey == key }
            ?: ExternalDisplaySettings(displayKey = key, label = display.name ?: "External display", mirrorPrimary = true)
                .also { config.display.externalDisplays.add(it); ConfigManager.saveConfig(context, config) }
    }

    private companion object {
        const val TAG = "ExternalDisplay"
    }
}
