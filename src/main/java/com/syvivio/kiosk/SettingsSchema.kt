package com.syvivio.kiosk

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.syvivio.kiosk.ui.SettingRow

/**
 * A JSON description of the settings. [schemaJson] lists the settings; [applyJson] writes changed values
 * back into [KioskConfig], keyed by dotted path.
 *
 * The field map is derived from the Settings UI's row declarations ([buildSettingsTabs] against placeholder
 * callbacks), so a setting added there shows up here too.
 */
object SettingsSchema {

    private val gson = Gson()

    /** Everything the Settings UI shows, as JSON tabs, sections and rows. */
    fun schemaJson(context: Context, config: KioskConfig): String {
        // Only the row declarations are read here, so the callbacks are empty and never run.
        val tabs = buildSettingsTabs(
            config, DeviceController.getDeviceStatus(context),
            onOpenWebConfig = {}, onChangeLauncher = {}, onGrantPermissions = {}, onOpenAppDrawer = {},
            onThemeModeChanged = {}, onExportConfig = {}, onImportConfig = {}, onSetAsHome = {}, onPickAllowedApps = {},
            networkLinks = NetworkInfoProvider.links(context))
        // A section whose rows are all actions describes to nothing and is dropped.
        val out = tabs.map { tab ->
            mapOf("title" to tab.title,
                  "sections" to tab.sections.map { section ->
                      mapOf("title" to section.title, "subtitle" to section.description,
                            "rows" to section.rows.mapNotNull { describe(it) })
                  }.filter { (it["rows"] as List<*>).isNotEmpty() })
        }
        return gson.toJson(mapOf("tabs" to out))
    }

    /**
     * Returning null for an action makes mapNotNull leave that row out.
     */
    private fun describe(row: SettingRow): Map<String, Any?>? = when (row) {
        is SettingRow.Input -> mapOf(
            "key" to row.key,
            "type" to when { row.password -> "password"; row.numeric -> "number"; else -> "text" },
            "label" to row.label, "description" to row.description, "hint" to row.placeholder, "value" to row.get())
        is SettingRow.Time -> mapOf(
            "key" to row.key, "type" to "time", "label" to row.label, "description" to row.description,
            "value" to row.get())
        is SettingRow.Toggle -> mapOf(
            "key" to row.key, "type" to "toggle", "label" to row.label, "description" to row.description,
            "value" to row.get())
        is SettingRow.Choice -> mapOf(
            "key" to row.key, "type" to "choice", "label" to row.label, "description" to row.description,
            "options" to row.options.map { mapOf("id" to it.id, "label" to it.label) }, "value" to row.get())
        is SettingRow.Info -> mapOf("key" to row.key, "type" to "info", "label" to row.label, "value" to row.value())
        is SettingRow.Action -> null // actions aren't persisted fields
    }

    /** Applies a JSON patch (dotted path → value); returns the updated config, or null if nothing applied. */
    fun applyJson(context: Context, config: KioskConfig, payload: String): KioskConfig? {
        // A malformed payload or a non-object payload returns null and saves nothing.
        val patch = runCatching { JsonParser.parseString(payload).asJsonObject }.getOrNull() ?: return null
        // Patching the current config's own tree means only keys that already exist can change.
        val tree = JsonParser.parseString(config.toJson()).asJsonObject
        var applied = 0
        for ((path, newValue) in patch.entrySet()) {
            // Keys under the externalDisplay., action. and status. prefixes aren't applied to the config.
            if (path.startsWith("externalDisplay.") || path.startsWith("action.") || path.startsWith("status.")) continue
            if (setByPath(tree, path.split("."), newValue)) applied++
        }
        // A patch where no key matched leaves the saved config untouched.
        if (applied == 0) return null
        // If the patched tree no longer reads back as a config, nothing is saved.
        val updated = KioskConfig.fromJson(tree.toString()) ?: return null
        ConfigManager.saveConfig(context, updated)
        return updated
    }

    /** Writes [value] at [path] inside [root] if the leaf already exists; returns whether it did. Numeric
     *  leaves get a string value converted to an integer. */
    private fun setByPath(root: JsonObject, path: List<String>, value: JsonElement): Boolean {
        var cur: JsonObject = root
        for (key in path.dropLast(1)) {
            val child = cur.get(key)
            // A missing or non-object middle segment rejects the key; objects are never created.
            if (child == null || !child.isJsonObject) return false
            cur = child.asJsonObject
        }
        val leaf = path.last()
        if (!cur.has(leaf)) return false
        val existing = cur.get(leaf)
        // A string sent to a numeric field becomes an integer: "30" gives 30. A value like "1.5"
        // or "abc" rejects that key.
        val coerced = if (existing != null && existing.isJsonPrimitive && existing.asJsonPrimitive.isNumber
                          && value.isJsonPrimitive && value.asJsonPrimitive.isString) {
            JsonPrimitive(value.asString.toIntOrNull() ?: return false)
        } else value
        cur.add(leaf, coerced)
        return true
    }
}
