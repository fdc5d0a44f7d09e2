package com.syvivio.kiosk.ui

// --- Setting row models for the settings screen ------------------

sealed class SettingRow {
    /**
     * Each subclass holds function-typed values, and data-class equality compares those by
     * reference, so two rows built with fresh lambdas are unequal even with the same label and
     * key. The key is the value that stays the same between rebuilds.
     */
    abstract val key: String

    /** Read-only value display. */
    data class Info(
        override val key: String,
        val label: String,
        /** Value text, evaluated on demand. */
        val value: () -> String,
        val icon: Int = 0,
        /** Optional tint attribute for the value (0 when unset). */
        val tintAttr: () -> Int = { 0 }
    ) : SettingRow()

    /** On/off switch. */
    data class Toggle(
        override val key: String,
        val label: String,
        val description: String = "",
        val get: () -> Boolean,
        val set: (Boolean) -> Unit
    ) : SettingRow()

    /** Fixed-option picker. */
    data class Choice(
        override val key: String,
        val label: String,
        val description: String = "",
        val options: List<Option>,          // option id -> label
        val get: () -> String,              // current option id
        val set: (String) -> Unit
    ) : SettingRow() {
        // The id is what get returns and set receives, and label is only shown. Nothing here
        // checks that get returns an id found in options.
        data class Option(val id: String, val label: String)
    }

    /** Time-of-day picker. Empty value -> [emptyLabel]. */
    data class Time(
        override val key: String,
        val label: String,
        val description: String = "",
        val emptyLabel: String = "Not set",
        val get: () -> String,
        val set: (String) -> Unit
    ) : SettingRow()

    /** Free-text (or numeric) input field. */
    data class Input(
        override val key: String,
        val label: String,
        val description: String = "",
        val placeholder: String = "",
        val numeric: Boolean = false,
        val password: Boolean = false,
        val maxLength: Int = 0,
        val get: () -> String,
        val set: (String) -> Unit
    ) : SettingRow()

    /** Action button that invokes [onClick]. */
    data class Action(
        override val key: String,
        val label: String,
        val description: String = "",
        val icon: Int,
        val destructive: Boolean = false,
        val onClick: () -> Unit
    ) : SettingRow()
}
