/*
 * Schedules reloads and resets of the WebView on a main-looper Handler. start() arms a repeating
 * interval task and a one-second idle poll, onPageError() arms a one-shot retry that
 * onPageLoaded() cancels, and stop() removes all three. Settings are read again on each reload,
 * while the idle threshold and action are fixed when start() runs, so start() must be called again
 * after they change. The idle poll only measures time since the last touch if noteInteraction() is
 * called from touch handling.
 */
package com.syvivio.kiosk.ui

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import com.syvivio.kiosk.IdleAction
import com.syvivio.kiosk.ReloadSettings

/**
 * Owns every reload/reset strategy: interval reloads, idle actions,
 * reloads after a network reconnect and retries after page errors.
 */
class ReloadController(
    private val webView: WebView,
    private val settings: () -> ReloadSettings,
    private val startUrl: () -> String,
    private val currentUrl: () -> String?,
    private val loadStartUrl: () -> Unit,
    private val onScreenOff: () -> Unit,
    private val onScreensaver: () -> Unit,
) {

    private val handler = Handler(Looper.getMainLooper())

    private var intervalTask: Runnable? = null
    private var idleTask: Runnable? = null
    private var errorRetryTask: Runnable? = null

    private var lastTouchAt = System.currentTimeMillis()

    /** Restart the timers from the current settings. */
    fun start() {
        // Clearing first means a second start() never leaves duplicate tasks posted.
        stop()
        val s = settings()

        if (s.intervalSeconds > 0) {
            // For example, intervalSeconds 90 gives 90_000 ms; the task reposts itself after each
            // reload, so reloads stay one period apart.
            val period = s.intervalSeconds * 1_000L
            intervalTask = object : Runnable {
                override fun run() {
                    reload("interval")
                    handler.postDelayed(this, period)
                }
            }.also { handler.postDelayed(it, period) }
        }

        if (s.idleSeconds > 0) {
            idleTask = object : Runnable {
                override fun run() {
                    // Uses the settings captured when start() ran, not fresh ones.
                    if (System.currentTimeMillis() - lastTouchAt >= s.idleSeconds * 1_000L) {
                        // Resetting the clock means that, with idleSeconds 60 and no touches, the
                        // idle action fires at most about once a minute instead of on every poll.
                        lastTouchAt = System.currentTimeMillis()
                        onIdle(s.idleAction)
                    }
                    handler.postDelayed(this, 1_000L)
                }
            }.also { handler.postDelayed(it, 1_000L) }
        }
    }

    fun stop() {
        intervalTask?.let(handler::removeCallbacks)
        idleTask?.let(handler::removeCallbacks)
        errorRetryTask?.let(handler::removeCallbacks)
        intervalTask = null
        idleTask = null
        errorRetryTask = null
    }

    /** Notice a touch so idle resets are counted from human activity. */
    fun noteInteraction() {
        lastTouchAt = System.currentTimeMillis()
    }

    /**
     * The network just came back. If enabled, reload the page.
     */
    fun onNetworkReconnected() {
        val s = settings()
        if (!s.onNetworkReconnect) return
        reload("network")
    }

    fun onPageError() {
        val s = settings()
        if (!s.afterPageError) return
        // A later error replaces the pending retry instead of queuing a second one.
        errorRetryTask?.let(handler::removeCallbacks)
        errorRetryTask = Runnable { reload("error-retry") }
        // The delay never drops below 5 seconds: errorRetrySeconds 2 gives 5_000 ms.
        handler.postDelayed(errorRetryTask!!, s.errorRetrySeconds.coerceAtLeast(5) * 1_000L)
    }

    fun onPageLoaded() {
        errorRetryTask?.let(handler::removeCallbacks)
        errorRetryTask = null
    }

    /**
     * Optionally wait the configured startup delay before the first load.
     * 0 = load immediately.
     */
    fun delayedInitialLoad(load: () -> Unit) {
        // A negative delay counts as zero, so the load then runs at once on the caller's thread.
        val delayMs = settings().startupDelaySeconds.coerceAtLeast(0) * 1_000L
        if (delayMs == 0L) {
            load()
        } else {
            handler.postDelayed({ load() }, delayMs)
        }
    }

    private fun onIdle(action: IdleAction) {
        when (action) {
            IdleAction.RELOAD -> reload("idle")
            IdleAction.HOME -> {
                clearBrowsingData()
                loadStartUrl()
            }
            IdleAction.SCREEN_OFF -> onScreenOff()
            IdleAction.SCREENSAVER -> onScreensaver()
            IdleAction.NOTHING -> Unit
        }
    }

    private fun reload(reason: String) {
        val s = settings()
        val here = currentUrl()
        // Skip the reload when already on the start URL, with or without a trailing slash.
        if (s.skipIfOnStartUrl && here != null &&
            here.trimEnd('/') == startUrl().trimEnd('/')
        ) return

        // Clearing happens before both branches, so even a plain reload starts with the selected
        // data gone.
        clearBrowsingData()
        // With no known current URL there is nothing to reload, so the start URL is loaded
        // instead.
        if (s.reloadCurrentPage && here != null) {
            webView.reload()
        } else {
            loadStartUrl()
        }
    }

    /** Clears the browsing data selected in the settings. */
    fun clearBrowsingData() {
        val s = settings()
        if (s.clearCache) webView.clearCache(true)
        if (s.clearHistory) webView.clearHistory()
        if (s.clearWebStorage) WebStorage.getInstance().deleteAllData()
        if (s.clearCookies) {
            // Passing null skips the completion callback; flush() then writes the cookie store's
            // state to disk.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
    }
}
