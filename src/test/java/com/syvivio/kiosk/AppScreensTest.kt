package com.syvivio.kiosk

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The allowed-apps list and the screen saver. */
@RunWith(RobolectricTestRunner::class)
class AppScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clean() {
        storeConfig()
    }

    @Test
    fun allowedAppsAreSwitchedAndSavedOnPause() {
        installLauncherApp("com.example.maps")
        val controller = Robolectric.buildActivity(AllowedAppsActivity::class.java).setup()
        val activity = controller.get()
        val count = activity.findViewById<TextView>(R.id.allowedAppsCount)
        assertEquals("0 of 1 allowed", count.text.toString())
        val rows = activity.findViewById<android.view.ViewGroup>(R.id.allowedAppRows)
        rows.getChildAt(0).performClick()
        assertTrue(rows.getChildAt(0).findViewById<SwitchCompat>(R.id.appSwitch).isChecked)
        assertEquals("1 of 1 allowed", count.text.toString())
        controller.pause()
        assertEquals(listOf("com.example.maps"),
            KioskConfig.fromJson(ConfigStore.get(app).load()!!)!!.admin.lockdown.allowedApps)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == MainActivity.ACTION_CONFIG_CHANGED })
    }

    private fun saver(edit: KioskConfig.() -> Unit) = Robolectric.buildActivity(
        ScreenSaverActivity::class.java,
        Intent(app, ScreenSaverActivity::class.java).putExtra("config", KioskConfig().apply(edit).toJson()),
    ).setup().get()

    @Test
    fun screenSaverWithoutMediaSaysSo() {
        val activity = saver { display.screenSaver.type = ScreenSaverType.IMAGE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlineOverlay).visibility)
        assertEquals(app.getString(R.string.offline_subtitle_media),
            activity.findViewById<TextView>(R.id.offlineSubtitle).text.toString())
    }

    @Test
    fun screenSaverShowsItsImagesAndATouchClosesIt() {
        val dir = File(app.filesDir, "screensaver").apply { mkdirs() }
        File(dir, "a.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val activity = saver { display.screenSaver.type = ScreenSaverType.IMAGE }
        val image = activity.findViewById<ImageView>(R.id.screensaverImage)
        assertEquals(View.VISIBLE, image.visibility)
        assertTrue(image.drawable != null)
        val now = SystemClock.uptimeMillis()
        activity.findViewById<View>(android.R.id.content)
            .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun urlScreenSaverLoadsItsPagesAndATouchOnThemClosesIt() {
        val activity = saver {
            display.screenSaver.type = ScreenSaverType.URL
            display.screenSaver.urls = "https://example.com/a, https://example.com/b"
            display.screenSaver.slideDelaySeconds = 5
        }
        assertEquals("https://example.com/a", shadowOf(activity.webView).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        assertEquals("https://example.com/b", shadowOf(activity.webView).lastLoadedUrl)
        val now = SystemClock.uptimeMillis()
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertTrue(activity.isFinishing)
    }
}
