/*
 * Robolectric tests that drive SettingsActivity the way a user would. Each test stores a starting
 * config, builds the screen, finds views by their visible label text, and then clicks or types
 * into them. It checks the outcome by reading the persisted config back from ConfigStore, or by
 * reading the intents the screen started. Some tests also build a MainActivity beside it, to check
 * that the kiosk reapplies saved edits once the settings screen pauses and that it handles the
 * exit intents.
 */
package com.syvivio.kiosk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyCharacterMap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * A getter, so each access reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so even a test that stores nothing of its own starts from a fresh
     * default config and cleared singletons.
     */
    @Before
    fun clean() {
        storeConfig()
    }

    /**
     * The config is stored before the activity is built, so the screen reads the edited values
     * when it is created.
     */
    private fun open(edit: KioskConfig.() -> Unit = {}): SettingsActivity {
        storeConfig(edit)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * Runs the work posted to the main looper, such as recreation after a night-mode change or
     * display and pause handling.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * When a label appears more than once, the last match in layout order wins. If there is no
     * match, the test fails and names the label.
     */
    private fun Activity.text(label: String): TextView =
        texts(window.decorView).lastOrNull { it.text.toString() == label } ?: error("No \"$label\" on screen")

    /** The settings row whose label reads [label]: label -> text column -> row. */
    private fun Activity.row(label: String): View = text(label).parent.parent as View

    /** The input field of the row labelled [label]. */
    private fun Activity.field(label: String): EditText = (text(label).parent as View).findViewById(R.id.rowInput)

    /**
     * Switches tabs by clicking the tab view with the given id.
     */
    private fun Activity.tab(id: Int) = findViewById<View>(id).performClick()

    /**
     * Reads what was persisted rather than an in-memory copy. The double-bang fails the test if
     * nothing is stored or the JSON does not parse.
     */
    private fun stored(): KioskConfig = KioskConfig.fromJson(ConfigStore.get(app).load()!!)!!

    /**
     * Each call pops one queued started intent, and returns null once the queue is empty.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Clicks the row and returns the activity it started. */
    private fun Activity.open(label: String): Intent {
        // Drains intents left by earlier steps, so the intent returned below is the one this click
        // started.
        while (nextStarted() != null) Unit
        row(label).performClick()
        return nextStarted()!!
    }

    @Test
    fun fourTabsRenderAndAnEditIsSaved() {
        val activity = open()
        activity.text("Identity")
        activity.tab(R.id.tabSystem)
        activity.row("Disable the volume keys").performClick()
        // There is no save step: toggling a row stores the change straight away.
        assertTrue(stored().admin.lockdown.disableVolumeKeys)

        activity.tab(R.id.tabContent)
        activity.field("Allowed URLs").setText("*.example.com")
        assertEquals("*.example.com", stored().pageContent.allowedUrls)
        activity.tab(R.id.tabDisplay)
        activity.text("Screen and power")
    }

    @Test
    fun themeChoiceAppliesAtOnce() {
        val activity = open()
        activity.tab(R.id.tabDisplay)
        // The expectation is the stored config with only the theme changed, so the comparison
        // below also proves that nothing else was altered.
        val expected = stored().apply { display.themeMode = ThemeMode.LIGHT }.toJson()
        activity.text("Light").performClick()
        // The night mode is a process-wide default and is set on the click itself, before the
        // looper runs.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        idle() // the night-mode change recreates the screen, which stores nothing of its own
        assertEquals(expected, stored().toJson())
    }

    @Test
    fun typedEditsAreStoredAtOnceAndTheKioskReappliesThemWhenTheScreenIsLeft() {
        // The kiosk is built first, so it is already running when the settings change.
        val kiosk = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val url = settings.get().field("Display URL")
        "https://typed.example/".forEach { url.append(it.toString()) }
        idle()
        assertEquals("https://typed.example/", stored().general.kioskUrl)
        // The edit is stored, but the kiosk has not loaded it while the settings screen is still
        // resumed.
        assertNull(shadowOf(kiosk.webView).lastLoadedUrl)
        // Leaving the settings screen is what makes the kiosk load the stored URL.
        settings.pause()
        idle()
        assertEquals("https://typed.example/", shadowOf(kiosk.webView).lastLoadedUrl)
    }

    @Test
    fun aNumberFieldTakesAMinusSign() {
        val activity = open { display.power.brightness = 128 }
        activity.tab(R.id.tabDisplay)
        val brightness = activity.field("Brightness (0-255)")
        brightness.setText("")
        brightness.requestFocus()
        // Real key events from the virtual keyboard map are dispatched, so the field's input type
        // must accept the minus key.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("-1".toCharArray()).forEach(brightness::dispatchKeyEvent)
        // The value is stored as typed, even though it falls outside the 0-255 range shown in the
        // label.
        assertEquals(-1, stored().display.power.brightness)
    }

    @Test
    fun actionsOpenWhatTheirRowsSay() {
        val activity = open()
        activity.tab(R.id.tabSystem)
        assertEquals(AllowedAppsActivity::class.java.name, activity.open("Allowed apps").component!!.className)
        assertEquals("android.app.role.action.REQUEST_ROLE", activity.open("Set as home app").action)
        // This row requests permissions rather than starting an activity, so it is clicked
        // directly instead of through open.
        activity.row("Grant permissions").performClick()
        assertEquals(MainActivity.KIOSK_PERMISSIONS.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(MainActivity.EXIT_WEB_PANEL, activity.open("Remote management").getStringExtra(MainActivity.EXTRA_EXIT))

        activity.tab(R.id.tabDisplay)
        val layouts = activity.open("Screens and layouts")
        assertEquals(LayoutDesignerActivity::class.java.name, layouts.component!!.className)
        // The library flag sets this entry apart from the per-display "Design the layout" row
        // tested elsewhere.
        assertTrue(layouts.getBooleanExtra(LayoutDesignerActivity.EXTRA_SHOW_LIBRARY, false))

        activity.tab(R.id.tabGeneral)
        activity.text("Wi-Fi")
        assertEquals(Settings.Panel.ACTION_WIFI, activity.open("Wi-Fi settings").action)
    }

    @Test
    fun exportThenImportRoundTripsAndAnUnreadableFileIsRefused() {
        val activity = open { admin.deviceName = "Exported" }
        // A plain file URI stands in for the document picker's result, in both directions.
        val file = File(app.filesDir, "kiosk-config.json")
        activity.tab(R.id.tabSystem)
        activity.row("Export settings").performClick()
        val export = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.action)
        // Delivers the result as if the picker had returned the chosen file.
        shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("Exported", KioskConfig.fromJson(file.readText())!!.admin.deviceName)

        // Changes the config that ConfigManager hands out, so the import has a different value to
        // replace.
        ConfigManager.loadConfig(app).admin.deviceName = "Changed"
        activity.row("Import settings").performClick()
        val import = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, import.intent.action)
        shadowOf(activity).receiveResult(import.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("Exported", stored().admin.deviceName)

        // A file that does not parse as settings brings up the toast and leaves the stored name
        // unchanged.
        file.writeText("not settings")
        activity.row("Import settings").performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(file)))
        assertEquals("That file could not be read as settings", ShadowToast.getTextOfLatestToast())
        assertEquals("Exported", stored().admin.deviceName)
    }

    @Test
    fun externalDisplayGetsItsSectionWhileTheScreenIsOpen() {
        val activity = open()
        activity.tab(R.id.tabDisplay)
        // The display is added after the screen is open, and idling lets the screen react and add
        // a section for it.
        addPresentationDisplay("Lobby wall")
        idle()
        activity.text("Lobby wall")
        val design = activity.open("Design the layout")
        assertEquals(LayoutDesignerActivity::class.java.name, design.component!!.className)
        // The display's name is passed along as its key.
        assertEquals("Lobby wall", design.getStringExtra(LayoutDesignerActivity.EXTRA_DISPLAY_KEY))
    }

    /**
     * Shows that the launcher exit asks for the PIN only while it is required, and that the
     * app-drawer exit lists only apps that are both installed and allowed.
     */
    @Test
    fun theExitsAskForThePinOnlyWhileRequired() {
        val settings = open()
        val kiosk = Robolectric.buildActivity(MainActivity::class.java).setup()
        settings.tab(R.id.tabSystem)
        settings.row("Change launcher").performClick()
        val exit = nextStarted()!!
        assertEquals(MainActivity.EXIT_LAUNCHER, exit.getStringExtra(MainActivity.EXTRA_EXIT))
        // The exit intent is delivered to the running kiosk, as starting it would.
        kiosk.newIntent(exit)
        // Nothing is started yet, because the kiosk shows the PIN dialog first.
        assertNull(nextStarted())
        val dialog = ShadowDialog.getLatestDialog()
        // The default config's PIN, which the dialog accepts.
        dialog.findViewById<EditText>(R.id.etPinDisplay).setText("1234")
        dialog.findViewById<View>(R.id.btnOk).performClick()
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted()!!.action)

        // Changes the config the kiosk reads, with no need to store it.
        ConfigManager.loadConfig(app).admin.lockdown.requirePinForExit = false
        kiosk.newIntent(Intent().putExtra(MainActivity.EXTRA_EXIT, MainActivity.EXIT_LAUNCHER))
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted()!!.action)
        // No apps are allowed yet, so the drawer reports that it is empty instead of opening.
        kiosk.newIntent(Intent().putExtra(MainActivity.EXTRA_EXIT, MainActivity.EXIT_APP_DRAWER))
        assertEquals(app.getString(R.string.drawer_empty_title), ShadowToast.getTextOfLatestToast())

        installLauncherApp("com.example.maps")
        ConfigManager.loadConfig(app).admin.lockdown.allowedApps.add("com.example.maps")
        kiosk.newIntent(Intent().putExtra(MainActivity.EXTRA_EXIT, MainActivity.EXIT_APP_DRAWER))
        val drawer = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Clicking the only entry launches that app's package.
        drawer.listView.performItemClick(null, 0, 0)
        assertEquals("com.example.maps", nextStarted()!!.component!!.packageName)
    }
}
