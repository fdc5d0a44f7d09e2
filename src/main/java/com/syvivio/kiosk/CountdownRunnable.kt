package com.syvivio.kiosk

import android.app.Dialog
import android.widget.TextView

// Ticks the PIN dialog countdown once a second and closes the dialog when time runs out.
class CountdownRunnable(private val activity: MainActivity, private val tvCountdown: TextView?, private val dialog: Dialog) : Runnable {
    override fun run() {
        activity.pinSecondsLeft--
        tvCountdown?.text = "${activity.pinSecondsLeft}s"
        if (activity.pinSecondsLeft <= 0) {
            // Skips the timeout toast if the dialog was already closed.
            if (dialog.isShowing) {
                activity.dismissPinDialog()
                activity.showToast("Session timed out")
            }
            return
        }
        // Reschedules itself each second until the count reaches zero.
        activity.handler.postDelayed(this, 1000)
    }
}
