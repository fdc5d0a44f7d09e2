package com.syvivio.kiosk

import android.content.Context
import android.util.Log

object ConfigManager {

    private const val PREFS_NAME = "KioskConfig"
    private const val CONFIG_KEY = "config" // retained for one-time legacy migration
    private const val TAG = "ConfigManager"

    /**
     * Volatile so a config cached on one thread, such as the crash handler's, is seen by loads on
     * other threads.
     */
    @Volatile private var cached: KioskConfig? = null

    fun saveConfig(context: Context, config: KioskConfig) {
        cached = config
        val document = config.toJson()
        // ConfigStore archives the replaced document to its history table.
        ConfigStore.get(context).save(document)
    }

    fun loadConfig(context: Context): KioskConfig {
        // A cache hit never touches storage; only invalidate() forces a re-read.
        cached?.let { return it }
        val store = ConfigStore.get(context)

        var document = store.load()
        if (document == null) {
            // Reached only when the database has no row 1; the legacy entry is never removed.
            document = migrateFromPreferences(context, store)
        }
        if (document == null) {
            val defaults = KioskConfig()
            // Defaults are cached but not persisted, so storage stays empty until a saveConfig
            // call.
            cached = defaults
            return defaults
        }

        val parsed = KioskConfig.fromJson(document)
        if (parsed != null) {
            cached = parsed
            return parsed
        }

        // Corrupt current document: walk history (newest first) until one
        // parses, or we exhaust it and fall back to safe defaults.
        Log.w(TAG, "Stored configuration did not parse; trying history")
        for (older in store.history()) {
            val recovered = KioskConfig.fromJson(older)
            if (recovered != null) {
                Log.w(TAG, "Recovered an earlier configuration from history")
                // This rewrites row 1, and ConfigStore archives the unreadable document as the
                // newest history entry.
                saveConfig(context, recovered)
                return recovered
            }
        }

        Log.e(TAG, "No readable configuration in history; falling back to defaults")
        val fallback = KioskConfig()
        // The unreadable row stays in place, so each new process repeats this history walk.
        cached = fallback
        return fallback
    }

    /** Drops the cached config so the next load re-reads storage. */
    fun invalidate() {
        cached = null
    }

    /** One-time import of a config written by the old SharedPreferences storage. */
    private fun migrateFromPreferences(context: Context, store: ConfigStore): String? {
        val legacy = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(CONFIG_KEY, null) ?: return null
        Log.i(TAG, "Migrating configuration from SharedPreferences into the database")
        store.save(legacy) // leaves the legacy prefs entry untouched
        return legacy
    }
}
