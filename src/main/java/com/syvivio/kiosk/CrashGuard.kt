package com.syvivio.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.system.exitProcess

/**
 * Keeps the kiosk relaunching after an app crash.
 *
 * When the configured `lockdown.restartAfterCrash` policy is enabled, this default
 * [Thread.UncaughtExceptionHandler] schedules a relaunch of [MainActivity] via
 * [AlarmManager] shortly after the crash, hands the exception to the previous
 * handler and then ends the process.
 */
class CrashGuard(
    private val context: Context,
    private val previous: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e(TAG, "Uncaught exception; relaunching the kiosk", throwable)

        try {
            // This may open the database mid-crash; any failure is caught below so the crash still
            // chains and the process ends.
            val config = ConfigManager.loadConfig(context)
            if (config.admin.lockdown.restartAfterCrash) {
                val launch = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // FLAG_IMMUTABLE gives the required mutability flag on API 31+; FLAG_ONE_SHOT lets
                // the intent fire once.
                val pending = PendingIntent.getActivity(
                    context,
                    RELAUNCH_REQUEST,
                    launch,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
                val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // RTC does not wake the device; the relaunch fires 1500 ms after the crash or when
                // the device is next awake.
                alarm.set(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + RELAUNCH_DELAY_MS,
                    pending
                )
            }
        } catch (e: Exception) {
            // Never let the guard itself prevent the crash from being reported.
            Log.e(TAG, "Could not schedule the relaunch", e)
        }

        // Pass the crash to the previous handler, then end the process so the
        // alarm-scheduled MainActivity takes over.
        previous?.uncaughtException(thread, throwable)
        exitProcess(2)
    }

    companion object {
        private const val TAG = "CrashGuard"
        private const val RELAUNCH_DELAY_MS = 1500L
        private const val RELAUNCH_REQUEST = 1001

        /** Install once per process; safe to call repeatedly. */
        fun install(context: Context) {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            // Prevents wrapping a CrashGuard around itself on repeated calls.
            if (current is CrashGuard) return // already installed
            val app = context.applicationContext
            // Application context so the process-wide handler holds no Activity.
            Thread.setDefaultUncaughtExceptionHandler(CrashGuard(app, current))
        }
    }
}
