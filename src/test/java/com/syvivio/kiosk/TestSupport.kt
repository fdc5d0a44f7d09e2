package com.syvivio.kiosk

import org.robolectric.RuntimeEnvironment

/**
 * ConfigStore and ConfigManager keep process-wide singletons, which outlive one Robolectric test's
 * application: drop them, then store the config the test starts from.
 */
fun storeConfig(edit: KioskConfig.() -> Unit = {}): KioskConfig {
    val field = ConfigStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as ConfigStore?)?.close()
    field.set(null, null)
    ConfigManager.invalidate()
    val app = RuntimeEnvironment.getApplication()
    return KioskConfig().apply(edit).also { ConfigManager.saveConfig(app, it) }
}
