/*
 * Tests how the kiosk configuration is stored. ConfigManager loads and saves KioskConfig through
 * the ConfigStore database, recovers from rows that won't parse, moves the old shared-preferences
 * copy into the database and patches single settings through SettingsSchema. Tests that need a
 * blank database call emptyStore first. ConfigManager.invalidate is called after writing to the
 * store directly and before loading.
 */
package com.syvivio.kiosk

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigStorageTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun corruptStoredConfigIsRecoveredFromHistory() {
        storeConfig { admin.deviceName = "First" }
        ConfigManager.saveConfig(app, KioskConfig().apply { admin.deviceName = "Second" })
        ConfigStore.get(app).save("{broken")
        ConfigManager.invalidate()
        // The newest row cannot be parsed, so the load falls back to the save before it, "Second".
        // The next assertion shows that the recovered config is then written back as the newest
        // row.
        assertEquals("Second", ConfigManager.loadConfig(app).admin.deviceName)
        assertEquals("Second", KioskConfig.fromJson(ConfigStore.get(app).load()!!)!!.admin.deviceName)
    }

    private fun emptyStore() {
        storeConfig()
        ConfigStore.get(app).close()
        app.deleteDatabase("syvivio_config.db")
        // Clears the static instance field by reflection, so the next ConfigStore.get opens a new
        // store on the deleted database instead of returning the closed one.
        ConfigStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ConfigManager.invalidate()
    }

    @Test
    fun noReadableHistoryFallsBackToDefaults() {
        emptyStore()
        ConfigStore.get(app).save("{broken")
        ConfigStore.get(app).save("[also broken")
        // Both rows fail to parse and the deleted database holds no earlier good row, so the load
        // yields a default KioskConfig.
        assertEquals(KioskConfig(), ConfigManager.loadConfig(app))
    }

    @Test
    fun legacyPreferencesAreMigratedIntoTheDatabase() {
        emptyStore()
        val legacy = KioskConfig().apply { general.kioskUrl = "https://legacy.example/" }.toJson()
        app.getSharedPreferences("KioskConfig", Context.MODE_PRIVATE).edit().putString("config", legacy).commit()
        assertEquals("https://legacy.example/", ConfigManager.loadConfig(app).general.kioskUrl)
        // The legacy JSON string is copied into the database byte for byte.
        assertEquals(legacy, ConfigStore.get(app).load())
    }

    @Test
    fun settingsPatchChangesOnlyExistingKeysAndCoercesNumbers() {
        val config = storeConfig()
        // The string "30" becomes the number 30 and "home" becomes IdleAction.HOME, and the status
        // key does not make the patch fail. The load below sees the change, so applyJson also
        // saves. An unknown key, a value that is not a number, or text that is not JSON each make
        // applyJson return null.
        val changed = SettingsSchema.applyJson(app, config,
            """{"general.reload.intervalSeconds": "30", "general.reload.idleAction": "home", "status.ipAddress": "x"}""")!!
        assertEquals(30, changed.general.reload.intervalSeconds)
        assertEquals(IdleAction.HOME, ConfigManager.loadConfig(app).general.reload.idleAction)
        assertNull(SettingsSchema.applyJson(app, config, """{"general.noSuchSetting": true}"""))
        assertNull(SettingsSchema.applyJson(app, config, """{"general.reload.intervalSeconds": "soon"}"""))
        assertNull(SettingsSchema.applyJson(app, config, "not json"))
    }
}
