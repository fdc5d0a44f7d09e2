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
                // A service that runs already gets only the new start command, as on a device.
                val running = services.firstOrNull { it.javaClass.name == intent.component!!.className }
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                if (running != null) running.onStartCommand(intent, 0, services.size + 1)
                else services += Robolectric.buildService(type, intent).create().startCommand(0, services.size + 1).get()
            }
            shadowOf(app).nextStartedActivity?.let { intent -> start(intent, activities) }
            val top = activities.lastOrNull()
            activities.removeAll { controller -> controller.get().isFinishing.also { if (it) close(controller, top) } }
            // The activity below a closed one comes back to the front.
            activities.lastOrNull()?.takeIf { it !== top }?.restart()?.resume()
            if (tick % 10 == 0L) activities.lastOrNull()?.let { snapshot(it.get()) }
        }
        activities.lastOrNull()?.let { top -> activities.asReversed().forEach { close(it, top) } }
        services.forEach { it.onDestroy() }
    }

    private fun start(intent: Intent, activities: MutableList<ActivityController<out Activity>>) {
        val name = intent.component?.className
        if (name == null || !name.startsWith(APP_PACKAGE)) {
            println("The app asks Android to open: $intent ${intent.dataString ?: ""}")
            return
        }
        val running = activities.firstOrNull { it.get().javaClass.name == name }
        val top = activities.last()
        if (running != null && name == MainActivity::class.java.name) {
            // singleTask: the activities above it close, it gets the intent and comes back to the front.
            while (activities.last() !== running) close(activities.removeAt(activities.lastIndex), top)
            running.newIntent(intent)
            if (running !== top) running.restart().resume()
            return
        }
        // The new activity goes in front: the one it covers is paused and stopped.
        top.pause().stop()
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
    }

    /** Ends an activity: the one in front is resumed, those behind it are stopped already. */
    private fun close(controller: ActivityController<out Activity>, top: ActivityController<out Activity>?) {
        if (controller === top) controller.pause().stop()
        controller.destroy()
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
