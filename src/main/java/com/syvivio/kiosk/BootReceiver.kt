package com.syvivio.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Brings the kiosk up after boot when `admin.lockdown.launchOnBoot` is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!ConfigManager.loadConfig(context).admin.lockdown.launchOnBoot) return
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
