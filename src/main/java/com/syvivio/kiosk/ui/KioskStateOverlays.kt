package com.syvivio.kiosk.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.syvivio.kiosk.R

/**
 * Controls the loading and offline overlays that cover the WebView.
 *
 * Both states are drawn as full-screen overlays on top of the WebView.
 *
 * The loading overlay is deliberately delayed by ~250 ms: brief, fast loads
 * should stay invisible rather than causing a spinner-flash.
 */
class KioskStateOverlays(
    private val offlineView: View,
    private val loadingView: View? = null,
) {

    /** True while the full-screen error/recovery panel is visible over the page. */
    val isOfflineVisible: Boolean
        get() = offlineView.visibility == View.VISIBLE

    private val context = offlineView.context
    private val handler = Handler(Looper.getMainLooper())
    private val offlineAnimation: ImageView = offlineView.findViewById(R.id.offlineAnimation)
    private val offlineSubtitle: TextView = offlineView.findViewById(R.id.offlineSubtitle)
    private val offlineCountdown: TextView = offlineView.findViewById(R.id.offlineCountdown)
    private val offlineRetry: Button = offlineView.findViewById(R.id.offlineRetry)
    private val loadingSubtitle: TextView? = loadingView?.findViewById(R.id.loadingSubtitle)

    private var showLoadingRunnable: Runnable? = null
    private var countdownRunnable: Runnable? = null
    private var gifLoaded = false

    fun showLoading(subtitleRes: Int = R.string.loading_subtitle, delayMs: Long = SHOW_DELAY_MS) {
        val view = loadingView ?: return
        if (isOfflineVisible) return
        loadingSubtitle?.setText(subtitleRes)
        cancelPendingLoading()
        // Still up, perhaps fading out: it comes back at once.
        if (view.visibility == View.VISIBLE) return fadeIn(view)
        showLoadingRunnable = Runnable { fadeIn(view) }
        handler.postDelayed(showLoadingRunnable!!, delayMs)
    }

    fun showLoadingNow(subtitleRes: Int = R.string.loading_subtitle) {
        val view = loadingView ?: return
        loadingSubtitle?.setText(subtitleRes)
        cancelPendingLoading()
        view.alpha = 1f
        view.visibility = View.VISIBLE
    }

    fun hideLoading() {
        cancelPendingLoading()
        loadingView?.let { fadeOut(it) }
    }

    fun setLoadingTitle(title: String) {
        if (title.isBlank()) return
        loadingView?.findViewById<TextView>(R.id.loadingTitle)?.text = title
    }

    /**
     * Show the full-screen recovery panel with a message and an optional
     * live countdown before an automatic retry.
     * [autoRetrySeconds] = 0 disables the countdown (manual-retry only).
     */
    fun showOffline(reason: OfflineReason, autoRetrySeconds: Int = AUTO_RETRY_SECONDS, onRetry: () -> Unit) {
        hideLoading()
        offlineSubtitle.setText(reason.subtitleRes)
        playOfflineAnimation()

        offlineRetry.setOnClickListener {
            stopCountdown()
            hideOffline()
            onRetry()
        }

        // Also brings back a panel that is still fading out.
        fadeIn(offlineView)

        startCountdown(autoRetrySeconds) {
            hideOffline()
            onRetry()
        }
    }

    fun hideOffline() {
        stopCountdown()
        fadeOut(offlineView)
    }

    /** Loads the animated offline illustration; the GIF loads only once. */
    private fun playOfflineAnimation() {
        if (gifLoaded) return
        gifLoaded = true
        GifLoader.loadFromAssets(offlineAnimation, OFFLINE_GIF_ASSET)
    }

    private fun startCountdown(seconds: Int, onElapsed: () -> Unit) {
        stopCountdown()
        if (seconds <= 0) {
            offlineCountdown.visibility = View.GONE
            return
        }
        offlineCountdown.visibility = View.VISIBLE

        var remaining = seconds
        countdownRunnable = object : Runnable {
            override fun run() {
                offlineCountdown.text = context.getString(R.string.offline_retry_countdown, remaining)
                if (remaining <= 0) {
                    onElapsed()
                } else {
                    remaining--
                    handler.postDelayed(this, 1_000)
                }
            }
        }
        handler.post(countdownRunnable!!)
    }

    private fun stopCountdown() {
        countdownRunnable?.let { handler.removeCallbacks(it) }
        countdownRunnable = null
    }

    private fun cancelPendingLoading() {
        showLoadingRunnable?.let { handler.removeCallbacks(it) }
        showLoadingRunnable = null
    }

    private fun fadeIn(view: View) {
        view.animate().cancel()
        // A view already up fades in from where it is.
        if (view.visibility != View.VISIBLE) view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(FADE_MS).start()
    }

    private fun fadeOut(view: View) {
        if (view.visibility != View.VISIBLE) return
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            view.visibility = View.GONE
        }.start()
    }

    fun release() {
        cancelPendingLoading()
        stopCountdown()
        loadingView?.animate()?.cancel()
        offlineView.animate().cancel()
    }

    // region Types

    enum class OfflineReason(val subtitleRes: Int) {
        CONTENT_UNREACHABLE(R.string.offline_subtitle),
        MEDIA_MISSING(R.string.offline_subtitle_media),
        NO_NETWORK(R.string.offline_subtitle_network),
    }

    companion object {
        private const val AUTO_RETRY_SECONDS = 30

        const val OFFLINE_GIF_ASSET = "media/kiosk_offline.gif"

        /** Delay before showing the loading overlay (avoids a spinner flash on fast loads). */
        private const val SHOW_DELAY_MS = 250L
        private const val FADE_MS = 300L
    }

    // endregion
}
