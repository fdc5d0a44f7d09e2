package com.syvivio.kiosk

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManagerGlobal
import android.os.Looper
import android.view.Display
import android.view.DisplayInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowDisplayManagerGlobal

/**
 * ConfigStore, ConfigManager and AppCompat's list of live activities are process-wide singletons, which
 * outlive one Robolectric test's application: drop them, then store the config the test starts from and
 * apply its theme mode, as KioskApp does at start. A night-mode change re-themes every listed activity,
 * and an earlier test's can no longer be destroyed.
 */
fun storeConfig(edit: KioskConfig.() -> Unit = {}): KioskConfig {
    val field = ConfigStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as ConfigStore?)?.close()
    field.set(null, null)
    ConfigManager.invalidate()
    val delegates = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
    (delegates.get(null) as MutableCollection<*>).clear()
    val app = RuntimeEnvironment.getApplication()
    return KioskConfig().apply(edit).also {
        ConfigManager.saveConfig(app, it)
        KioskApp.applyThemeMode(it.display.themeMode)
    }
}

/**
 * Adds an external presentation display. Robolectric's public addDisplay makes internal displays, and a
 * Display keeps the type and flags it was created with, so the display info is built whole first.
 */
fun addPresentationDisplay(name: String): Int {
    val create = ShadowDisplayManager::class.java.getDeclaredMethod(
        "createDisplayInfo", String::class.java, Integer::class.java, String::class.java, Int::class.javaPrimitiveType,
    ).apply { isAccessible = true }
    val info = create.invoke(null, "w800dp-h600dp", null, name, 0) as DisplayInfo
    info.type = Display.TYPE_EXTERNAL
    info.flags = Display.FLAG_PRESENTATION
    val global = Shadow.extract<ShadowDisplayManagerGlobal>(DisplayManagerGlobal.getInstance())
    val add = ShadowDisplayManagerGlobal::class.java.getDeclaredMethod("addDisplay", DisplayInfo::class.java)
        .apply { isAccessible = true }
    val id = add.invoke(global, info) as Int
    shadowOf(Looper.getMainLooper()).idle()
    return id
}

/** Installs an app with a launcher activity. */
fun installLauncherApp(pkg: String) {
    val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val component = ComponentName(pkg, "$pkg.Main")
    packages.addActivityIfNotPresent(component)
    packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Every TextView (buttons and fields too) under [view], in layout order. */
fun texts(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
