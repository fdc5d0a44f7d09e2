/*
 * Hosts a WebView that shows either a saved-layouts page or a layout designer, both served from a
 * local HTTP server on port 8080. The designer page gets its inputs as URL query parameters: the
 * target display's pixel size, the display key, the attached screens and the chosen layout, with
 * the last two serialized as JSON. A JavaScript bridge named KioskDesigner lets the page close
 * this activity or open another layout in it. Lockdown settings are re-read from config and
 * reapplied whenever the window regains focus.
 */
package com.syvivio.kiosk

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.view.Display
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.syvivio.kiosk.ui.Lockdown

/** Hosts the web-based layout designer. */
class LayoutDesignerActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = false
            loadWithOverviewMode = false
        }
        webView.webViewClient = WebViewClient()
        // JavascriptInterface methods are invoked off the UI thread, so each bridge method posts
        // its work with runOnUiThread.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun close() {
                this@LayoutDesignerActivity.runOnUiThread { finish() }
            }

            @JavascriptInterface
            fun openLayout(layoutId: String) {
                this@LayoutDesignerActivity.runOnUiThread {
                    // This starts a new instance on top of the current one rather than reloading
                    // it. The intent carries no display key, so the new designer sizes its canvas
                    // to the main display.
                    startActivity(
                        Intent(this@LayoutDesignerActivity, LayoutDesignerActivity::class.java)
                            .putExtra(EXTRA_LAYOUT_ID, layoutId)
                    )
                }
            }
        }, "KioskDesigner")

        val config = ConfigManager.loadConfig(this)
        // Show the saved-layouts page instead of opening the designer.
        if (intent.getBooleanExtra(EXTRA_SHOW_LIBRARY, false)) {
            webView.loadUrl("http://127.0.0.1:8080/screens.html")
            return
        }
        // A missing extra becomes an empty string; unless some layout has an empty id, find
        // returns null and no layout parameter is sent.
        val layoutId = intent.getStringExtra(EXTRA_LAYOUT_ID).orEmpty()
        val layout = config.display.layouts.find { it.id == layoutId }
        // Size the canvas to the target display's real resolution.
        val targetKey = intent.getStringExtra(EXTRA_DISPLAY_KEY).orEmpty()
        val (tw, th) = resolveTargetSize(targetKey)
        // For example, a 1920x1080 target keyed "HDMI" yields
        // designer.html?w=1920&h=1080&display=HDMI&screens=…. The JSON values are URL-encoded so
        // their quotes and ampersands cannot split the query string.
        val url = buildString {
            append("http://127.0.0.1:8080/designer.html?w=").append(tw).append("&h=").append(th)
            if (targetKey.isNotBlank()) append("&display=").append(java.net.URLEncoder.encode(targetKey, "UTF-8"))
            append("&screens=").append(java.net.URLEncoder.encode(Gson().toJson(screenList(config)), "UTF-8"))
            if (layout != null) append("&layout=").append(java.net.URLEncoder.encode(Gson().toJson(layout), "UTF-8"))
        }
        webView.loadUrl(url)
    }

    /** Real pixel size of the target presentation display (or the main display when blank). */
    private fun resolveTargetSize(displayKey: String): Pair<Int, Int> {
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = if (displayKey.isNotBlank()) {
            // The key is compared with the display name. If no presentation display matches, the
            // default display is used.
            dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
                .firstOrNull { (it.name ?: "") == displayKey } ?: dm.getDisplay(Display.DEFAULT_DISPLAY)
        } else {
            dm.getDisplay(Display.DEFAULT_DISPLAY)
        }
        val point = Point()
        display?.getRealSize(point)
        // A null display leaves the Point at 0,0, so each axis falls back to 1920 or 1080.
        val w = point.x.takeIf { it > 0 } ?: 1920
        val h = point.y.takeIf { it > 0 } ?: 1080
        return w to h
    }

    /** Attached screens for the "apply to" picker: built-in (blank key) + externals. */
    private fun screenList(config: KioskConfig): List<Map<String, String>> {
        val out = mutableListOf<Map<String, String>>()
        // The blank key matches the blank targetKey that onCreate treats as the main display.
        out += mapOf("key" to "", "label" to "Built-in display", "attached" to config.display.primaryLayoutId)
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).forEach { d ->
            if (d.displayId != Display.DEFAULT_DISPLAY) {
                // An unnamed display gets a key built from its id. attached is empty when no
                // externalDisplays entry has that key.
                val key = d.name ?: "display-${d.displayId}"
                val attached = config.display.externalDisplays.firstOrNull { it.displayKey == key }?.layoutId ?: ""
                out += mapOf("key" to key, "label" to key, "attached" to attached)
            }
        }
        return out
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Config is reloaded on each focus gain, so lockdown changes take effect without
            // restarting the activity.
            val lockdown = ConfigManager.loadConfig(this).admin.lockdown
            Lockdown.apply(this, lockdown.hideStatusBar, lockdown.hideNavigationBar)
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity still holds it.
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_LAYOUT_ID = "layoutId"
        const val EXTRA_SHOW_LIBRARY = "showLibrary"
        const val EXTRA_DISPLAY_KEY = "displayKey"
    }
}
