package com.syvivio.kiosk

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The README's start command: Robolectric plays the Android device. It starts the app and MainActivity
 * from the launcher intent, creates each service and activity the app asks for, keeps the main looper
 * turning and writes the screen to target/screen.png about once a second, for -Dkiosk.seconds.
 * Left out of the normal test run (pom.xml); run it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land")
class KioskHost {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activities = mutableListOf<ActivityController<out Activity>>(
            Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        )
        val services = mutableListOf<Service>()
        println("Web panel: http://localhost:8080/ (admin / admin123)")

        val ticks = System.getProperty("kiosk.seconds", "600").toLong() * 10
        for (tick in 0 until ticks) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app).nextStartedService?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                services += Robolectric.buildService(type, intent).create().startCommand(0, services.size + 1).get()
            }
            shadowOf(app).nextStartedActivity?.let { intent -> start(intent, activities) }
            activities.removeAll { controller ->
                controller.get().isFinishing.also { if (it) controller.pause().stop().destroy() }
            }
            if (tick % 10 == 0L) activities.lastOrNull()?.let { snapshot(it.get()) }
        }
        activities.asReversed().forEach { it.pause().stop().destroy() }
        services.forEach { it.onDestroy() }
    }

    private fun start(intent: Intent, activities: MutableList<ActivityController<out Activity>>) {
        val name = intent.component?.className
        if (name == null || !name.startsWith(APP_PACKAGE)) {
            println("The app asks Android to open: $intent ${intent.dataString ?: ""}")
            return
        }
        val running = activities.firstOrNull { it.get().javaClass.name == name }
        if (running != null && name == MainActivity::class.java.name) {
            // singleTask: the activities above it close and it gets the intent.
            while (activities.last() !== running) activities.removeAt(activities.lastIndex).pause().stop().destroy()
            running.newIntent(intent)
            return
        }
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
    }

    private fun snapshot(activity: Activity) {
        val root = activity.window.decorView
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        const val APP_PACKAGE = "com.syvivio.kiosk."
    }
}
