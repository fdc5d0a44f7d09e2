/*
 * Builds the view tree once in onCreate: a full-screen WebView with an idle card stacked above it.
 * Then apply picks one of three states. A layout with widgets loads the local renderer page, with
 * the layout as JSON in the query string. Otherwise the WebView loads the primary kiosk URL or the
 * display's own URL. A blank URL hides the WebView and shows the idle message instead.
 */
package com.syvivio.kiosk.ui

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.syvivio.kiosk.ExternalDisplaySettings
import com.syvivio.kiosk.KioskConfig
import com.syvivio.kiosk.R
import com.syvivio.kiosk.ScreenLayout
import java.net.URLEncoder

/**
 * What an external display shows: either the kiosk page (mirroring the primary screen,
 * or a different URL) or a designed layout drawn by the local renderer page.
 */
class KioskPresentation(
    outerContext: Context,
    display: Display
) : Presentation(outerContext, display) {

    /**
     * All four views are created in onCreate, and apply checks webView to tell whether that has
     * run.
     */
    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var idleText: TextView
    private lateinit var idleCard: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        root = FrameLayout(context).apply {
            setBackgroundColor(context.resolveToken(R.attr.tokenBg))
        }

        webView = WebView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Scripts and DOM storage are enabled for every page this view loads, including the
            // renderer page.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            webViewClient = WebViewClient()
        }

        idleText = TextView(context).apply {
            setTextColor(context.resolveToken(R.attr.tokenMuted))
            textSize = 16f
            gravity = android.view.Gravity.CENTER
        }
        idleCard = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(idleText)
        }

        // idleCard is added after webView, so it draws on top; apply switches visibility so that
        // only one of them shows.
        root.addView(webView)
        root.addView(idleCard)
        setContentView(root)
    }

    /** Apply the per-display settings + the (possibly just-changed) layout. */
    fun apply(settings: ExternalDisplaySettings, config: KioskConfig) {
        // If this is called before onCreate has built the views, the call is ignored.
        if (!::webView.isInitialized) return

        // When no layout has settings.layoutId, or that layout has no widgets, the URL mode below
        // is used.
        val layout = config.display.layouts.firstOrNull { it.id == settings.layoutId }

        // A designed layout takes over: render it with the local renderer page.
        if (layout != null && layout.widgets.isNotEmpty()) {
            idleCard.visibility = View.GONE
            webView.visibility = View.VISIBLE
            // Zoom is reset to 100 so that the zoomPercent used in URL mode does not scale the
            // layout.
            webView.settings.textZoom = 100
            webView.loadUrl(rendererUrl(layout))
            return
        }

        // Otherwise mirror the primary screen (its URL) or show this display's own URL.
        val url = if (settings.mirrorPrimary) config.general.kioskUrl else settings.url

        // Clamped to the 50 to 300 range: 20 becomes 50, 400 becomes 300 and 120 stays 120.
        webView.settings.textZoom = settings.zoomPercent.coerceIn(50, 300)
        if (url.isBlank()) {
            webView.visibility = View.GONE
            idleCard.visibility = View.VISIBLE
            idleText.text = context.getString(R.string.external_display_idle, settings.label)
        } else {
            idleCard.visibility = View.GONE
            webView.visibility = View.VISIBLE
            // The load is skipped when the same URL is already showing, so repeated applies do not
            // reload the page.
            if (webView.url != url) webView.loadUrl(url)
        }
    }

    companion object {
        /** The local renderer page, with the layout passed in the query string. */
        fun rendererUrl(layout: ScreenLayout): String {
            // Serialized and URL-encoded so the whole layout travels as one query parameter; for
            // example, a space becomes + and { becomes %7B.
            val json = Gson().toJson(layout)
            val encoded = URLEncoder.encode(json, "UTF-8")
            return "http://127.0.0.1:8080/renderer.html?layout=$encoded"
        }
    }
}
