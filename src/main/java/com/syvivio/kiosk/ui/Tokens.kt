package com.syvivio.kiosk.ui

import android.content.Context
import android.util.TypedValue

/**
 * Reads the value of a theme attribute (attr) from the current theme.
 */
fun Context.resolveToken(attr: Int): Int {
    val value = TypedValue()
    // Passing true follows attribute references down to the final value.
    theme.resolveAttribute(attr, value, true)
    return value.data
}
