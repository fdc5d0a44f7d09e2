package com.syvivio.kiosk.ui

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.max

object Lockdown {

    /**
     * Apply kiosk visibility: edge-to-edge across the full screen, with the
     * status/navigation bars hidden per settings. Bars use a *transient* swipe
     * reveal that auto-hides again.
     *
     * Bars that are not hidden are shown explicitly.
     */
    fun apply(activity: Activity, hideStatus: Boolean, hideNavigation: Boolean) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        val hideTypes = (if (hideStatus) WindowInsetsCompat.Type.statusBars() else 0) or
            (if (hideNavigation) WindowInsetsCompat.Type.navigationBars() else 0)
        if (hideTypes != 0) controller.hide(hideTypes)
        val showTypes = WindowInsetsCompat.Type.systemBars() and hideTypes.inv()
        if (showTypes != 0) controller.show(showTypes)
    }

    /** Re-assert lockdown on the next frame. No-op if nothing hidden. */
    fun reassert(activity: Activity, hideStatus: Boolean, hideNavigation: Boolean) {
        if (!hideStatus && !hideNavigation) return
        activity.window.decorView.post { apply(activity, hideStatus, hideNavigation) }
    }

    /**
     * Briefly reveal the system bars, then re-assert lockdown after `millis`.
     */
    fun revealTemporarily(activity: Activity, millis: Long, hideStatus: Boolean, hideNavigation: Boolean) {
        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
        window.decorView.postDelayed({ apply(activity, hideStatus, hideNavigation) }, millis)
    }

    /**
     * Let the activity be shown over the lockscreen (API 27+) and turn the
     * screen on, or undo both.
     */
    fun applyLockscreenVisibility(activity: Activity, showOverLockscreen: Boolean) {
        activity.setShowWhenLocked(showOverLockscreen)
        activity.setTurnScreenOn(showOverLockscreen)
        if (showOverLockscreen) {
            activity.window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        } else {
            activity.window.clearFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    fun barsHidden(activity: Activity): Boolean {
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return false
        return !insets.isVisible(WindowInsetsCompat.Type.statusBars()) ||
            !insets.isVisible(WindowInsetsCompat.Type.navigationBars())
    }

    /**
     * Let the soft keyboard push focused inputs up and out of the way instead
     * of covering them.
     *
     * The IME inset is applied as bottom padding on this view. The system
     * bars' inset is used instead when larger, so the navigation bar doesn't
     * get double-counted.
     */
    fun applyImeInsets(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val bottom = max(ime.bottom, bars.bottom)
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
