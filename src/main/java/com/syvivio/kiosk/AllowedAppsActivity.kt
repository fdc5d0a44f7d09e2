/*
 * Shows every launchable app from other packages as a row with a switch that adds or removes its
 * package in the lockdown allowed-apps list. The config is loaded once in onCreate and edited in
 * memory by the switches. onPause saves it and sends a broadcast limited to this package. Each
 * time the window regains focus, the status-bar and navigation-bar hiding from the lockdown
 * settings is applied again.
 */
package com.syvivio.kiosk

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.syvivio.kiosk.ui.Lockdown

class AllowedAppsActivity : AppCompatActivity() {

    private lateinit var config: KioskConfig
    private lateinit var rows: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allowed_apps)
        // The only config instance here: render edits it and onPause saves it, so switch changes
        // are not stored until the activity pauses.
        config = ConfigManager.loadConfig(this)
        rows = findViewById(R.id.allowedAppRows)
        Lockdown.applyImeInsets(findViewById<View>(R.id.allowedAppRows))
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        render()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val ls = config.admin.lockdown
            Lockdown.apply(this, ls.hideStatusBar, ls.hideNavigationBar)
        }
    }

    private fun render() {
        // The config's own list, not a copy, so the switch listeners below change the saved config
        // directly.
        val allowed = config.admin.lockdown.allowedApps
        val inflater = LayoutInflater.from(this)

        // Query every launchable activity, skipping this app and
        // duplicate packages, sorted by label.
        val launchIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launchIntent, 0)
            .filter { it.activityInfo.packageName != packageName }
            .distinctBy { it.activityInfo.packageName }
            .map {
                Triple(
                    it.loadLabel(packageManager).toString(),
                    it.activityInfo.packageName,
                    it.loadIcon(packageManager)
                )
            }
            .sortedBy { it.first.lowercase() }

        // The allowed count can include packages that are not installed, so with 3 allowed and
        // only 2 installed it still reads "3 of N".
        findViewById<TextView>(R.id.allowedAppsCount).text =
            "${allowed.size} of ${apps.size} allowed"

        // Clears old rows so that calling render again does not duplicate them.
        rows.removeAllViews()
        apps.forEach { (name, pkg, icon) ->
            val row = inflater.inflate(R.layout.item_allowed_app, rows, false)
            row.findViewById<ImageView>(R.id.appIcon).setImageDrawable(icon)
            row.findViewById<TextView>(R.id.appName).text = name
            row.findViewById<TextView>(R.id.appPackage).text = pkg
            val sw = row.findViewById<SwitchCompat>(R.id.appSwitch)
            // Set before the listener is attached, so the starting state adds or removes nothing.
            sw.isChecked = allowed.contains(pkg)
            sw.setOnCheckedChangeListener { _, on ->
                // Update the list and the count label in place.
                if (on && !allowed.contains(pkg)) allowed.add(pkg)
                else if (!on) allowed.remove(pkg)
                findViewById<TextView>(R.id.allowedAppsCount).text =
                    "${allowed.size} of ${apps.size} allowed"
            }
            // Tapping anywhere on the row toggles the switch, which runs the listener above.
            row.setOnClickListener { sw.toggle() }
            rows.addView(row)
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including when the back button finishes the activity, so edits are
        // saved on each exit.
        ConfigManager.saveConfig(this, config)
        sendBroadcast(Intent("com.syvivio.kiosk.CONFIG_CHANGED").setPackage(packageName))
    }
}
