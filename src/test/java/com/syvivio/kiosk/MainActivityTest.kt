/*
 * Drives MainActivity under Robolectric to check how stored KioskConfig settings reach the screen.
 * These settings cover the web view, the offline card, the PIN dialog, the toolbar, window flags,
 * brightness, timers and external displays. Each test stores a config, builds the activity, then
 * advances the paused main looper with idle so timed work runs on simulated time. Broadcasts sent
 * to the app's own package stand in for remote commands. Started activities and services are read
 * back from the Robolectric queues. Several tests edit the object returned by
 * ConfigManager.loadConfig in place, and the activity then picks up the change without a save.
 */
package com.syvivio.kiosk

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import com.syvivio.kiosk.ui.KioskPresentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Stores an unedited config before each test, so no test starts from settings left by another.
     */
    @Before
    fun clean() {
        storeConfig()
    }

    /**
     * The config is stored before setup, because setup drives the activity through create, start
     * and resume, where the settings these tests check are first applied.
     */
    private fun launch(edit: KioskConfig.() -> Unit = {}): MainActivity {
        storeConfig(edit)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Advances the main looper clock by millis and runs every task that falls due in that span.
     * With 0, it runs only what is due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Setting the package keeps the broadcast inside the app. The idle afterwards lets the
     * receiver run before the caller asserts.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras))
        idle()
    }

    /**
     * The URL passed to the last loadUrl call, or null if nothing has been loaded yet.
     */
    private val MainActivity.loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl
    /**
     * BRIGHTNESS_OVERRIDE_NONE (-1) means the system brightness applies, and 0 to 1 is an
     * override. For example, a setting of 51 gives 51 / 255 = 0.2.
     */
    private val MainActivity.brightness: Float get() = window.attributes.screenBrightness
    /**
     * Each call takes the next intent off the started-activity queue, so a second call without a
     * new start returns null.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Sends a single touch at x = 100 with the given y. A small y starts near the top edge, which
     * the swipe test relies on.
     */
    private fun touch(activity: MainActivity, action: Int, y: Float) {
        val now = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f, y, 0))
    }

    /**
     * A main-frame GET, so the error and override paths under test treat it as the page itself
     * rather than a sub-resource.
     */
    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * One fixed error object stands in for every failed page load in these tests.
     */
    private val failure = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "unreachable"
    }

    /**
     * Accepts any type and asks for no capture; only the chooser's return value and callback are
     * checked.
     */
    private val chooserParams = object : android.webkit.WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun startAppliesStoredThemeAndInstallsCrashGuard() {
        // The stored LIGHT theme must be in place before onCreate runs again, since onCreate is
        // where the night mode and the uncaught-exception handler get set.
        storeConfig { display.themeMode = ThemeMode.LIGHT }
        (app as KioskApp).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashGuard)
    }

    @Test
    fun launcherIntentResolvesToMainActivityWhichStartsTheWebService() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // The first service MainActivity starts while coming up is WebConfigService.
        val activity = launch()
        assertEquals(WebConfigService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun blankUrlKeepsTheWelcomeScreenWithThePanelAddress() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contentContainer).visibility)
        assertEquals(View.GONE, activity.webView.visibility)
        // The welcome screen shows the panel address with port 8080; in this test environment the
        // host reads 0.0.0.0.
        assertEquals("http://0.0.0.0:8080/", activity.findViewById<TextView>(R.id.tvIpAddress).text.toString())
    }

    @Test
    fun kioskUrlLoadsAfterTheStartupDelay() {
        val activity = launch {
            general.kioskUrl = "https://example.com/"
            general.reload.startupDelaySeconds = 3
        }
        // With a 3 s startup delay, nothing is loaded right after setup. Only 3000 ms of looper
        // time brings the kiosk URL.
        assertNull(activity.loadedUrl)
        idle(3000)
        assertEquals("https://example.com/", activity.loadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.contentContainer).visibility)
    }

    @Test
    fun primaryLayoutWithWidgetsIsShownThroughTheRenderer() {
        val activity = launch {
            general.kioskUrl = "https://example.com/"
            display.layouts.add(ScreenLayout(id = "lobby", widgets = mutableListOf(LayoutWidget(id = "w1"))))
            display.primaryLayoutId = "lobby"
        }
        // A primary layout that has widgets replaces the kiosk URL with the local renderer page,
        // with the layout id in the query.
        assertTrue(activity.loadedUrl!!.startsWith("http://127.0.0.1:8080/renderer.html?layout="))
        assertTrue(activity.loadedUrl!!.contains("lobby"))
    }

    @Test
    fun pageErrorShowsTheOfflineCardByReasonAndRetries() {
        val activity = launch {
            general.kioskUrl = "https://example.com/"
            general.reload.errorRetrySeconds = 5
        }
        val client = shadowOf(activity.webView).webViewClient
        client.onReceivedError(activity.webView, mainFrameRequest("https://example.com/"), failure)
        val subtitle = activity.findViewById<TextView>(R.id.offlineSubtitle)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlineOverlay).visibility)
        assertEquals(app.getString(R.string.offline_subtitle_network), subtitle.text.toString())

        // Without an internet capability the card gives the network reason. Once the active
        // network reports NET_CAPABILITY_INTERNET, the same error shows the generic subtitle.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        client.onReceivedError(activity.webView, mainFrameRequest("https://example.com/"), failure)
        assertEquals(app.getString(R.string.offline_subtitle), subtitle.text.toString())

        // Changed in place only, so the retry after errorRetrySeconds = 5 must read the current
        // config to load example.org.
        ConfigManager.loadConfig(app).general.kioskUrl = "https://example.org/"
        idle(5000)
        assertEquals("https://example.org/", activity.loadedUrl)
        // A retry that fails while the card is still fading out keeps it up.
        client.onReceivedError(activity.webView, mainFrameRequest("https://example.org/"), failure)
        idle(1000)
        // A manual retry followed by another failure must also leave the card visible after the
        // fade time.
        activity.findViewById<View>(R.id.offlineRetry).performClick()
        client.onReceivedError(activity.webView, mainFrameRequest("https://example.org/"), failure)
        idle(1000)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlineOverlay).visibility)
    }

    @Test
    fun intervalReloadSkipsTheStartPageWithOrWithoutItsTrailingSlash() {
        val activity = launch {
            general.kioskUrl = "https://example.com"
            general.reload.intervalSeconds = 1
            general.reload.skipIfOnStartUrl = true
        }
        // The page at "/" still counts as the start page, so the 1 s reload is skipped and the
        // last load stays this one.
        activity.webView.loadUrl("https://example.com/")
        idle(1000)
        assertEquals("https://example.com/", activity.loadedUrl)
        activity.webView.loadUrl("https://example.com/news")
        idle(1000)
        // Away from the start page, the reload loads the start URL exactly as stored, without the
        // slash.
        assertEquals("https://example.com", activity.loadedUrl)
    }

    @Test
    fun customErrorPageReplacesTheOfflineCard() {
        val activity = launch {
            general.kioskUrl = "https://example.com/"
            pageContent.customErrorUrl = "https://example.com/offline.html"
        }
        // With a custom error URL, a failure loads that page instead of showing the card.
        shadowOf(activity.webView).webViewClient
            .onReceivedError(activity.webView, mainFrameRequest("https://example.com/"), failure)
        assertEquals("https://example.com/offline.html", activity.loadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offlineOverlay).visibility)

        // The custom page failing too brings the built-in card, not another load of it.
        shadowOf(activity.webView).webViewClient
            .onReceivedError(activity.webView, mainFrameRequest("https://example.com/offline.html"), failure)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlineOverlay).visibility)
    }

    @Test
    fun pinDialogOpensSettingsOnTheRightPinOnly() {
        val activity = launch()
        activity.findViewById<View>(R.id.btnToolbarSettings).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val pin = dialog.findViewById<EditText>(R.id.etPinDisplay)
        // A wrong PIN shows a toast, clears the field and keeps the dialog open. The default
        // config accepts 1234, which closes it and starts SettingsActivity.
        pin.setText("0000")
        dialog.findViewById<View>(R.id.btnOk).performClick()
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        assertEquals("", pin.text.toString())
        assertTrue(dialog.isShowing)

        pin.setText("1234")
        dialog.findViewById<View>(R.id.btnOk).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(SettingsActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pinDialogTextReadsOnItsBackgroundInTheDarkTheme() {
        val activity = launch() // dark by default
        activity.findViewById<View>(R.id.btnToolbarSettings).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        // Draws the dialog into a bitmap and samples the pixel 4 px inside the top-left corner of
        // the PIN field's parent as the background. Each text view under that parent must then
        // reach a contrast of at least 3.0 against it.
        val decor = dialog.window!!.decorView
        val drawn = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(drawn))
        val root = dialog.findViewById<View>(R.id.etPinDisplay).parent as ViewGroup
        val at = IntArray(2).also(root::getLocationInWindow)
        val background = drawn.getPixel(at[0] + 4, at[1] + 4)
        val labels = texts(root)
        assertEquals(5, labels.size) // title, countdown, PIN field, Cancel, OK
        labels.forEach { assertTrue(ColorUtils.calculateContrast(it.currentTextColor, background) >= 3.0) }
    }

    @Test
    fun emptyAdminPinFallsBackToTheTopLevelPin() {
        // With admin.adminPin empty, the top-level adminPin 9876 is the one checked; the config
        // button opens the same dialog.
        val activity = launch { admin.adminPin = ""; adminPin = "9876" }
        activity.findViewById<View>(R.id.btnConfigSettings).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etPinDisplay).setText("9876")
        dialog.findViewById<View>(R.id.btnOk).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun pinDialogTimesOut() {
        val activity = launch()
        activity.findViewById<View>(R.id.btnToolbarSettings).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        idle(10_500)
        // After 10.5 s the countdown reads 20s, so the session lasts about 30 s. By 30.5 s the
        // dialog has closed with a toast, and no settings screen has started.
        assertEquals("20s", dialog.findViewById<TextView>(R.id.tvCountdown).text.toString())
        idle(20_000)
        assertFalse(dialog.isShowing)
        assertEquals("Session timed out", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted())
    }

    @Test
    fun remoteCommandsReachTheKiosk() {
        val activity = launch { general.kioskUrl = "https://example.com/" }
        // Saved, not edited in place, so the config-changed broadcast must reload the stored URL
        // and device name.
        ConfigManager.saveConfig(app, KioskConfig().apply { general.kioskUrl = "https://example.org/"; admin.deviceName = "Lobby" })
        send(MainActivity.ACTION_CONFIG_CHANGED)
        assertEquals("https://example.org/", activity.loadedUrl)
        assertEquals("Lobby", activity.findViewById<TextView>(R.id.displayName).text.toString())

        // An in-place edit: the reload command loads whatever URL the current config holds.
        ConfigManager.loadConfig(app).general.kioskUrl = "https://example.net/"
        send(MainActivity.ACTION_RELOAD_PAGE)
        assertEquals("https://example.net/", activity.loadedUrl)

        // An extra of 51 gives 51 / 255 = 0.2, and the sleep command sets an override of 0.
        send(MainActivity.ACTION_BRIGHTNESS_CHANGED) { putExtra("brightness", 51) }
        assertEquals(0.2f, activity.brightness, 0.001f)
        send(MainActivity.ACTION_SLEEP_DEVICE)
        assertEquals(0f, activity.brightness, 0f)

        send(MainActivity.ACTION_REQUEST_PERMISSIONS)
        assertEquals(MainActivity.KIOSK_PERMISSIONS.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // The launch-app command starts the launcher activity of the named package.
        installLauncherApp("com.example.app")
        send(MainActivity.ACTION_LAUNCH_APP) { putExtra("packageName", "com.example.app") }
        assertEquals("com.example.app", nextStarted()!!.component!!.packageName)
    }

    @Test
    fun configChangedAppliesTheThemeMode() {
        launch()
        // A saved LIGHT theme, applied by the config-changed broadcast, maps to MODE_NIGHT_NO.
        ConfigManager.saveConfig(app, KioskConfig().apply { display.themeMode = ThemeMode.LIGHT })
        send(MainActivity.ACTION_CONFIG_CHANGED)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun screenOffLastsUntilATouchOrPowerWakesIt() {
        val activity = launch {
            general.kioskUrl = "https://example.com/"
            general.reloadOnScreenOn = true
            // A brightness of -1 means no override, so a screen that wakes from off returns to
            // BRIGHTNESS_OVERRIDE_NONE.
            display.power.brightness = -1
        }
        activity.screenOff()
        touch(activity, MotionEvent.ACTION_DOWN, 300f)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.brightness, 0f)

        activity.screenOff()
        ConfigManager.loadConfig(app).general.kioskUrl = "https://example.org/"
        // Connecting power also wakes the screen. With reloadOnScreenOn set, it loads the URL
        // edited in place just before.
        send(Intent.ACTION_POWER_CONNECTED)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.brightness, 0f)
        assertEquals("https://example.org/", activity.loadedUrl)
    }

    @Test
    fun dailyScheduleTurnsTheScreenOff() {
        // sleepAt is set to the current minute, so the daily schedule matches within the first 100
        // ms of looper time.
        val now = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        val activity = launch { display.power.sleepAt = now }
        idle(100)
        assertEquals(0f, activity.brightness, 0f)
    }

    @Test
    fun idleActionStartsTheScreenSaver() {
        launch {
            // The idle period is 2 s. Thread.sleep passes real time, and idle then runs the looper
            // check.
            general.reload.idleSeconds = 2
            general.reload.idleAction = IdleAction.SCREENSAVER
        }
        // ReloadController measures idleness on the wall clock.
        Thread.sleep(2100)
        idle(1000)
        val saver = nextStarted()!!
        assertEquals(ScreenSaverActivity::class.java.name, saver.component!!.className)
        // The saver gets the whole current config as JSON in the "config" extra.
        assertEquals(ConfigManager.loadConfig(app).toJson(), saver.getStringExtra("config"))
        // The next idle period, with that saver still up, starts no second one.
        Thread.sleep(2100)
        idle(1000)
        assertNull(nextStarted())
    }

    @Test
    fun screenSaverStartsAfterItsTimeoutWithoutATouch() {
        val activity = launch { display.screenSaver.enabled = true; display.screenSaver.timeoutMinutes = 1 }
        // With a 1 minute timeout, a touch at 50 s restarts the wait. At 50 s after the touch
        // nothing has started, and at 60.5 s after it the saver has.
        idle(50_000)
        touch(activity, MotionEvent.ACTION_DOWN, 300f)
        idle(50_000)
        assertNull(nextStarted())
        idle(10_500)
        assertEquals(ScreenSaverActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun screenSaverTimeoutIsReArmedWhenTheKioskIsBackInFront() {
        storeConfig { display.screenSaver.enabled = true; display.screenSaver.timeoutMinutes = 1 }
        val kiosk = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first saver starts after 60.5 s. The kiosk then goes to the back and comes to the
        // front again, and the same wait must start a second saver.
        idle(60_500)
        assertEquals(ScreenSaverActivity::class.java.name, nextStarted()!!.component!!.className)
        kiosk.pause().stop() // the saver is in front, until a touch closes it
        kiosk.restart().resume()
        idle(60_500)
        assertEquals(ScreenSaverActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun lockdownAndPowerSettingsShapeTheWindow() {
        // Each of these settings maps to a window flag, a brightness override, a fixed
        // orientation, or a volume key that dispatchKeyEvent swallows by returning true.
        val activity = launch {
            admin.lockdown.blockScreenshots = true
            admin.lockdown.disableVolumeKeys = true
            display.power.keepScreenOn = true
            display.power.brightness = 51
            display.lockScreenOrientation = true
            display.orientation = ScreenOrientation.PORTRAIT
        }
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        assertEquals(0.2f, activity.brightness, 0.001f)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))

        // The save starts from a default config with the three settings off. Screenshot blocking
        // drops too, because the default leaves it off. Brightness goes back to no override, and
        // an unlocked orientation follows the sensor.
        ConfigManager.saveConfig(app, KioskConfig().apply {
            admin.lockdown.showOverLockscreen = false
            display.power.keepScreenOn = false
            display.lockScreenOrientation = false
        })
        send(MainActivity.ACTION_CONFIG_CHANGED)
        val after = activity.window.attributes.flags
        assertEquals(0, after and (WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED))
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.brightness, 0f)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    }

    @Test
    fun pageContentSettingsReachTheWebView() {
        val activity = launch {
            general.kioskUrl = "https://example.com/"
            pageContent.enableJavaScript = false
            pageContent.pageZooming = true
            pageContent.desktopMode = true
            pageContent.allowPopups = true
            pageContent.blockedUrls = "*.ads.example"
            pageContent.redirectBlockedToStart = true
        }
        // Desktop mode shows as an X11 Linux user agent, and popups allow scripts to open windows.
        val settings = activity.webView.settings
        assertFalse(settings.javaScriptEnabled)
        assertTrue(settings.builtInZoomControls)
        assertTrue(settings.userAgentString.contains("X11; Linux"))
        assertTrue(settings.javaScriptCanOpenWindowsAutomatically)

        val client = shadowOf(activity.webView).webViewClient
        // A same-site link is left to the web view. A blocked host is overridden, and with
        // redirectBlockedToStart the start URL loads again.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, mainFrameRequest("https://example.com/next")))
        activity.webView.loadUrl("https://example.com/next")
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, mainFrameRequest("https://x.ads.example/")))
        assertEquals("https://example.com/", activity.loadedUrl)

        // Certificate errors and downloads are refused until the in-place edit turns on
        // ignoreCertificateErrors and allowDownloads. After that, the handler proceeds and the
        // download starts an activity for the file URL.
        var proceeded = false
        val ssl = object : android.webkit.SslErrorHandler() {
            override fun proceed() { proceeded = true }
            override fun cancel() = Unit
        }
        val sslError = SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://example.com/")
        client.onReceivedSslError(activity.webView, ssl, sslError)
        assertFalse(proceeded)
        val download = shadowOf(activity.webView).downloadListener
        download.onDownloadStart("https://example.com/file.pdf", "", "", "application/pdf", 10)
        assertNull(nextStarted())
        ConfigManager.loadConfig(app).pageContent.apply { ignoreCertificateErrors = true; allowDownloads = true }
        client.onReceivedSslError(activity.webView, ssl, sslError)
        assertTrue(proceeded)
        download.onDownloadStart("https://example.com/file.pdf", "", "", "application/pdf", 10)
        assertEquals("https://example.com/file.pdf", nextStarted()!!.dataString)

        // Starts as a non-null empty array, so reading null afterwards shows the callback ran and
        // reported no file, while onShowFileChooser returned true.
        var chosen: Array<Uri>? = arrayOf()
        val chrome = shadowOf(activity.webView).webChromeClient!!
        assertTrue(chrome.onShowFileChooser(activity.webView, { chosen = it }, chooserParams))
        assertNull(chosen)
    }

    @Test
    fun urlRulesCheckBlockedFirstThenTheAllowList() {
        // The blocked list is checked first, so the shop host fails even though it matches
        // *.example.com. Outside the allow list a URL fails, and empty settings allow everything.
        val page = PageContentSettings(allowedUrls = "*.example.com\nhttps://intranet/*", blockedUrls = "https://shop.example.com/*")
        assertTrue(MainActivity.urlAllowed(page, "https://www.example.com/a"))
        assertTrue(MainActivity.urlAllowed(page, "https://intranet/page"))
        assertFalse(MainActivity.urlAllowed(page, "https://shop.example.com/cart"))
        assertFalse(MainActivity.urlAllowed(page, "https://elsewhere.org/"))
        assertTrue(MainActivity.urlAllowed(PageContentSettings(), "https://elsewhere.org/"))
    }

    @Test
    fun toolbarFollowsItsSettingsAndASwipeDownShowsIt() {
        val activity = launch {
            toolbar.alwaysHideToolbar = true
            toolbar.browserControls.refreshButton = false
            admin.deviceName = "Front desk"
        }
        val bar = activity.findViewById<View>(R.id.customToolbar)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnToolbarReload).visibility)
        assertEquals("Front desk", activity.findViewById<TextView>(R.id.displayName).text.toString())
        // Moving down from y = 5 to y = 200 counts as a swipe from the top and shows the hidden
        // toolbar. It hides again after 5 s.
        touch(activity, MotionEvent.ACTION_DOWN, 5f)
        touch(activity, MotionEvent.ACTION_MOVE, 200f)
        assertEquals(View.VISIBLE, bar.visibility)
        idle(5000)
        assertEquals(View.GONE, bar.visibility)
    }

    /**
     * single() fails unless exactly one KioskPresentation is showing. The search goes depth first
     * through the presentation's views and returns the first WebView it finds.
     */
    private fun presentationWebView(): android.webkit.WebView {
        val presentation = ShadowDialog.getShownDialogs().filterIsInstance<KioskPresentation>().single()
        fun find(view: View): android.webkit.WebView? = view as? android.webkit.WebView
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(presentation.window!!.decorView)!!
    }

    @Test
    fun externalDisplayShowsItsOwnUrlOrItsLayout() {
        addPresentationDisplay("Lobby wall")
        launch {
            general.kioskUrl = "https://example.com/"
            display.externalDisplays.add(
                ExternalDisplaySettings("Lobby wall", "Lobby wall", url = "https://example.com/board", zoomPercent = 150))
        }
        val web = presentationWebView()
        // The external display's own URL loads, and its zoomPercent of 150 becomes a text zoom of
        // 150.
        assertEquals("https://example.com/board", shadowOf(web).lastLoadedUrl)
        assertEquals(150, web.settings.textZoom)

        ConfigManager.saveConfig(app, ConfigManager.loadConfig(app).apply {
            display.layouts.add(ScreenLayout(id = "wall", widgets = mutableListOf(LayoutWidget(id = "w1"))))
            display.externalDisplays[0].layoutId = "wall"
        })
        send(MainActivity.ACTION_CONFIG_CHANGED)
        // The same WebView loads the renderer once the display has a layout id, so the
        // presentation is updated rather than replaced.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("http://127.0.0.1:8080/renderer.html?layout="))
    }

    @Test
    fun bootReceiverStartsTheKioskOnlyWhenLaunchOnBootIsOn() {
        // Off, the boot broadcast starts nothing. After the in-place edit turns it on, the same
        // broadcast starts MainActivity.
        storeConfig { admin.lockdown.launchOnBoot = false }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(nextStarted())
        ConfigManager.loadConfig(app).admin.lockdown.launchOnBoot = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
