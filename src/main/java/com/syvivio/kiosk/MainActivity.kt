package com.syvivio.kiosk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.app.ActivityCompat

import com.syvivio.kiosk.ui.ExternalDisplayManager
import com.syvivio.kiosk.ui.KioskPresentation
import com.syvivio.kiosk.ui.KioskStateOverlays
import com.syvivio.kiosk.ui.Lockdown
import com.syvivio.kiosk.ui.ReloadController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The kiosk screen: the configured page full screen, the welcome view while no URL is set,
 * the PIN-guarded way into the settings, and the remote commands the web panel broadcasts.
 */
class MainActivity : AppCompatActivity() {

    val handler = Handler(Looper.getMainLooper())
    var pinSecondsLeft = 0

    private lateinit var config: KioskConfig
    internal lateinit var webView: WebView
    private lateinit var overlays: KioskStateOverlays
    private lateinit var reloadController: ReloadController
    private lateinit var externalDisplays: ExternalDisplayManager
    private lateinit var welcome: View
    private lateinit var toolbar: View

    private var pinDialog: Dialog? = null
    private var countdown: CountdownRunnable? = null
    private var loadedStartUrl: String? = null
    private var pageFailed = false
    private var screenOff = false
    private var screenSaverShowing = false
    private var networkLost = false
    private var swipeStartY = -1f
    private var lastScheduleMinute = ""
    private var pendingUpload: ValueCallback<Array<Uri>>? = null

    private val commands = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_CONFIG_CHANGED -> {
                    applyConfig()
                    KioskApp.applyThemeMode(config.display.themeMode)
                }
                ACTION_RELOAD_PAGE -> loadStartPage()
                ACTION_SLEEP_DEVICE -> screenOff()
                ACTION_BRIGHTNESS_CHANGED -> setWindowBrightness(intent.getIntExtra("brightness", 255) / 255f)
                ACTION_REQUEST_PERMISSIONS -> ActivityCompat.requestPermissions(this@MainActivity, KIOSK_PERMISSIONS, 1)
                ACTION_LAUNCH_APP -> intent.getStringExtra("packageName")
                    ?.let { packageManager.getLaunchIntentForPackage(it) }?.let { startActivity(it) }
                Intent.ACTION_SCREEN_ON -> if (config.general.reloadOnScreenOn) loadStartPage()
                Intent.ACTION_POWER_CONNECTED -> if (config.display.power.wakeOnPowerConnect) wake()
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            networkLost = true
        }

        override fun onAvailable(network: Network) {
            // Called once at registration too; only a network coming back after a loss counts.
            if (networkLost) handler.post { networkLost = false; reloadController.onNetworkReconnected() }
        }
    }

    private val screenSaverTask = Runnable { startScreenSaver() }

    private val scheduleTask = object : Runnable {
        override fun run() {
            val now = SimpleDateFormat("HH:mm", Locale.US).format(Date())
            if (now != lastScheduleMinute) {
                lastScheduleMinute = now
                val power = config.display.power
                if (now == power.sleepAt) screenOff() else if (now == power.wakeAt) wake()
            }
            handler.postDelayed(this, 15_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        config = ConfigManager.loadConfig(this)
        webView = findViewById(R.id.webView)
        welcome = findViewById(R.id.contentContainer)
        toolbar = findViewById(R.id.customToolbar)
        overlays = KioskStateOverlays(findViewById(R.id.offlineOverlay), findViewById(R.id.loadingOverlay))
        findViewById<View>(R.id.btnToolbarReload).setOnClickListener { loadStartPage() }
        findViewById<View>(R.id.btnToolbarSettings).setOnClickListener { askPin(::openSettings) }
        findViewById<View>(R.id.btnConfigSettings).setOnClickListener { askPin(::openSettings) }
        setupWebView()

        reloadController = ReloadController(
            webView,
            settings = { config.general.reload },
            startUrl = ::startUrl,
            currentUrl = { webView.url },
            loadStartUrl = ::loadStartPage,
            onScreenOff = ::screenOff,
            onScreensaver = ::startScreenSaver,
        )
        startForegroundService(Intent(this, WebConfigService::class.java))
        externalDisplays = ExternalDisplayManager(this).also { it.start() }

        val filter = IntentFilter().apply {
            listOf(
                ACTION_CONFIG_CHANGED, ACTION_RELOAD_PAGE, ACTION_SLEEP_DEVICE, ACTION_BRIGHTNESS_CHANGED,
                ACTION_REQUEST_PERMISSIONS, ACTION_LAUNCH_APP, Intent.ACTION_SCREEN_ON, Intent.ACTION_POWER_CONNECTED,
            ).forEach(::addAction)
        }
        registerReceiver(commands, filter)
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(networkCallback)
        handler.post(scheduleTask)

        applyConfig()
        reloadController.delayedInitialLoad(::loadStartPage)
        handleExit(intent)
    }

    override fun onResume() {
        super.onResume()
        screenSaverShowing = false
        scheduleScreenSaver()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleExit(intent)
    }

    /** Re-reads the stored config and applies every setting; reloads when the start page changed. */
    private fun applyConfig() {
        config = ConfigManager.loadConfig(this)
        val lockdown = config.admin.lockdown
        val power = config.display.power
        reloadController.start()
        Lockdown.apply(this, lockdown.hideStatusBar, lockdown.hideNavigationBar)
        Lockdown.applyLockscreenVisibility(this, lockdown.showOverLockscreen)
        setWindowFlag(WindowManager.LayoutParams.FLAG_SECURE, lockdown.blockScreenshots)
        setWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, power.keepScreenOn)
        requestedOrientation = if (config.display.lockScreenOrientation) config.display.orientation.value
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR
        if (!screenOff) applyBrightness()

        val page = config.pageContent
        webView.settings.apply {
            javaScriptEnabled = page.enableJavaScript
            setSupportZoom(page.pageZooming)
            builtInZoomControls = page.pageZooming
            displayZoomControls = false
            userAgentString = if (page.desktopMode) DESKTOP_USER_AGENT else null
            // Without multiple-window support a pop-up opens in this same view.
            setSupportMultipleWindows(!page.allowPopups)
            javaScriptCanOpenWindowsAutomatically = page.allowPopups
        }

        toolbar.visibility = if (config.toolbar.alwaysHideToolbar) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnToolbarReload).visibility =
            if (config.toolbar.browserControls.refreshButton) View.VISIBLE else View.GONE
        val name = findViewById<TextView>(R.id.displayName)
        name.text = config.admin.deviceName
        val theme = ThemeConfig.getThemeConfig(config.display.theme)
        toolbar.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.parseColor(theme.toolbarGradientStart), Color.parseColor(theme.toolbarGradientEnd)),
        )
        name.setTextColor(Color.parseColor(theme.textColor))
        overlays.setLoadingTitle(config.general.kioskTitle)

        scheduleScreenSaver()
        externalDisplays.refresh()
        if (loadedStartUrl != null && loadedStartUrl != startUrl()) loadStartPage()
    }

    private fun setWindowFlag(flag: Int, on: Boolean) {
        if (on) window.addFlags(flag) else window.clearFlags(flag)
    }

    /** kioskUrl, or the renderer page when the built-in display has a designed layout. */
    private fun startUrl(): String {
        val layout = config.display.layouts.firstOrNull { it.id == config.display.primaryLayoutId }
        return if (layout != null && layout.widgets.isNotEmpty()) KioskPresentation.rendererUrl(layout)
            else config.general.kioskUrl
    }

    private fun loadStartPage() {
        val url = startUrl()
        loadedStartUrl = url
        overlays.hideOffline()
        if (url.isBlank()) {
            webView.visibility = View.GONE
            welcome.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvIpAddress).text = panelAddress()
            return
        }
        welcome.visibility = View.GONE
        webView.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
                pageFailed = false
                overlays.showLoading()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                overlays.hideLoading()
                if (!pageFailed && url != config.pageContent.customErrorUrl) {
                    overlays.hideOffline()
                    reloadController.onPageLoaded()
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                pageFailed = true
                reloadController.onPageError()
                val custom = config.pageContent.customErrorUrl
                // When the custom error page itself fails, the built-in card below takes over.
                if (custom.isNotBlank() && request.url.toString() != custom) {
                    view.loadUrl(custom)
                    return
                }
                val reload = config.general.reload
                // DeviceController's "wifiConnected" is any active network with internet capability.
                val online = DeviceController.getDeviceStatus(this@MainActivity).wifiConnected
                val reason = if (online) KioskStateOverlays.OfflineReason.CONTENT_UNREACHABLE
                    else KioskStateOverlays.OfflineReason.NO_NETWORK
                overlays.showOffline(reason, if (reload.afterPageError) reload.errorRetrySeconds.coerceAtLeast(5) else 0) {
                    loadStartPage()
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                if (config.pageContent.ignoreCertificateErrors) handler.proceed() else handler.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (urlAllowed(config.pageContent, url)) return false
                if (config.pageContent.redirectBlockedToStart) loadStartPage()
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams,
            ): Boolean {
                if (config.pageContent.preventUploads) {
                    callback.onReceiveValue(null)
                    return true
                }
                pendingUpload = callback
                @Suppress("DEPRECATION")
                startActivityForResult(params.createIntent(), REQUEST_UPLOAD)
                return true
            }
        }
        webView.setDownloadListener { url, _, _, _, _ ->
            if (config.pageContent.allowDownloads) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_UPLOAD) return
        pendingUpload?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        pendingUpload = null
    }

    // ── Screen, brightness and screen saver ──────────────────────────────

    private fun applyBrightness() {
        val brightness = config.display.power.brightness
        setWindowBrightness(if (brightness < 0) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else brightness / 255f)
    }

    private fun setWindowBrightness(value: Float) {
        window.attributes = window.attributes.apply { screenBrightness = value }
    }

    /** "Screen off": the window at brightness 0 until a wake, a touch or power connecting. */
    internal fun screenOff() {
        screenOff = true
        setWindowBrightness(0f)
    }

    private fun wake() {
        if (!screenOff) return
        screenOff = false
        applyBrightness()
        if (config.general.reloadOnScreenOn) loadStartPage()
    }

    private fun scheduleScreenSaver() {
        handler.removeCallbacks(screenSaverTask)
        val saver = config.display.screenSaver
        if (saver.enabled && saver.timeoutMinutes > 0) handler.postDelayed(screenSaverTask, saver.timeoutMinutes * 60_000L)
    }

    /** One saver at a time: the next can start once the kiosk is back in front (onResume). */
    private fun startScreenSaver() {
        if (screenSaverShowing) return
        screenSaverShowing = true
        startActivity(Intent(this, ScreenSaverActivity::class.java).putExtra("config", config.toJson()))
    }

    // ── Touch, keys and focus ─────────────────────────────────────────────

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        reloadController.noteInteraction()
        scheduleScreenSaver()
        if (screenOff) {
            wake()
            return true
        }
        val edge = 32 * resources.displayMetrics.density
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> swipeStartY = if (event.y <= edge) event.y else -1f
            MotionEvent.ACTION_MOVE -> if (swipeStartY >= 0 && event.y - swipeStartY > 2 * edge) {
                swipeStartY = -1f
                revealToolbar()
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /** A swipe down from the top edge: the bars and a hidden toolbar come back for revealSeconds. */
    private fun revealToolbar() {
        val lockdown = config.admin.lockdown
        val millis = lockdown.revealSeconds * 1000L
        Lockdown.revealTemporarily(this, millis, lockdown.hideStatusBar, lockdown.hideNavigationBar)
        if (!config.toolbar.showToolbarOnSwipeDown || toolbar.visibility == View.VISIBLE) return
        toolbar.visibility = View.VISIBLE
        handler.postDelayed({ if (config.toolbar.alwaysHideToolbar) toolbar.visibility = View.GONE }, millis)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val volume = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        if (volume && config.admin.lockdown.disableVolumeKeys) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val lockdown = config.admin.lockdown
            Lockdown.apply(this, lockdown.hideStatusBar, lockdown.hideNavigationBar)
        }
    }

    // ── PIN dialog and the exits it guards ────────────────────────────────

    private fun askPin(onSuccess: () -> Unit) {
        dismissPinDialog()
        val dialog: Dialog = AppCompatDialog(this, R.style.ThemeOverlay_Syvivio_Dialog)
        dialog.setContentView(R.layout.dialog_pin)
        dialog.setCancelable(false)
        val tvCountdown = dialog.findViewById<TextView>(R.id.tvCountdown)
        val pinInput = dialog.findViewById<EditText>(R.id.etPinDisplay)
        pinSecondsLeft = PIN_SECONDS
        tvCountdown.text = "${pinSecondsLeft}s"
        dialog.findViewById<Button>(R.id.btnCancel).setOnClickListener { dismissPinDialog() }
        dialog.findViewById<Button>(R.id.btnOk).setOnClickListener {
            if (pinInput.text.toString() == config.admin.adminPin.ifEmpty { config.adminPin }) {
                dismissPinDialog()
                onSuccess()
            } else {
                showToast("Wrong PIN")
                pinInput.text.clear()
            }
        }
        pinDialog = dialog
        countdown = CountdownRunnable(this, tvCountdown, dialog).also { handler.postDelayed(it, 1000) }
        dialog.show()
    }

    fun dismissPinDialog() {
        countdown?.let(handler::removeCallbacks)
        countdown = null
        pinDialog?.dismiss()
        pinDialog = null
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /** The settings screen's ways out of the kiosk run here, behind the PIN when requirePinForExit is on. */
    private fun handleExit(intent: Intent) {
        val exit: () -> Unit = when (intent.getStringExtra(EXTRA_EXIT)) {
            EXIT_WEB_PANEL -> {
                { openUrl(panelAddress()) }
            }
            EXIT_APP_DRAWER -> ::showAppDrawer
            EXIT_LAUNCHER -> {
                { startActivity(Intent(Settings.ACTION_HOME_SETTINGS)) }
            }
            else -> return
        }
        intent.removeExtra(EXTRA_EXIT)
        if (config.admin.lockdown.requirePinForExit) askPin(exit) else exit()
    }

    /** The web panel's address on this device (WebConfigService serves it on 8080). */
    private fun panelAddress() = "http://${DeviceController.getDeviceStatus(this).ipAddress}:8080/"

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** The allowed apps that can be launched; picking one launches it. */
    private fun showAppDrawer() {
        val apps = config.admin.lockdown.allowedApps.mapNotNull { pkg ->
            packageManager.getLaunchIntentForPackage(pkg)?.let { launch ->
                val label = runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)) }
                    .getOrDefault(pkg).toString()
                label to launch
            }
        }
        if (apps.isEmpty()) {
            showToast(getString(R.string.drawer_empty_title))
            return
        }
        AlertDialog.Builder(this, R.style.ThemeOverlay_Syvivio_Dialog)
            .setTitle(R.string.drawer_title)
            .setItems(apps.map { it.first }.toTypedArray()) { _, which -> startActivity(apps[which].second) }
            .show()
    }

    override fun onDestroy() {
        dismissPinDialog()
        handler.removeCallbacksAndMessages(null)
        reloadController.stop()
        externalDisplays.stop()
        overlays.release()
        unregisterReceiver(commands)
        getSystemService(ConnectivityManager::class.java).runCatching { unregisterNetworkCallback(networkCallback) }
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONFIG_CHANGED = "com.syvivio.kiosk.CONFIG_CHANGED"
        const val ACTION_RELOAD_PAGE = "com.syvivio.kiosk.RELOAD_PAGE"
        const val ACTION_SLEEP_DEVICE = "com.syvivio.kiosk.SLEEP_DEVICE"
        const val ACTION_BRIGHTNESS_CHANGED = "com.syvivio.kiosk.BRIGHTNESS_CHANGED"
        const val ACTION_REQUEST_PERMISSIONS = "com.syvivio.kiosk.REQUEST_PERMISSIONS"
        const val ACTION_LAUNCH_APP = "com.syvivio.kiosk.LAUNCH_APP"

        const val EXTRA_EXIT = "exit"
        const val EXIT_WEB_PANEL = "webPanel"
        const val EXIT_APP_DRAWER = "appDrawer"
        const val EXIT_LAUNCHER = "launcher"

        val KIOSK_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
        )

        private const val PIN_SECONDS = 30
        private const val REQUEST_UPLOAD = 7
        private const val DESKTOP_USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        /**
         * Blocked patterns are checked first; an empty allow list allows everything. A pattern is one
         * line, `*` matches anything, and it may match the whole URL or just its host.
         */
        fun urlAllowed(page: PageContentSettings, url: String): Boolean {
            val host = Uri.parse(url).host.orEmpty()
            fun matches(patterns: String) = patterns.lines().map { it.trim() }.filter { it.isNotEmpty() }.any { pattern ->
                val regex = pattern.split("*").joinToString(".*") { Regex.escape(it) }.toRegex(RegexOption.IGNORE_CASE)
                regex.matches(url) || regex.matches(host)
            }
            if (matches(page.blockedUrls)) return false
            return page.allowedUrls.isBlank() || matches(page.allowedUrls)
        }
    }
}
