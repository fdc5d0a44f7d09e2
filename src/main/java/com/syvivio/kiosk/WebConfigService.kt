/*
 * Runs a foreground service that hosts the configuration web server on port 8080 with a discovery
 * service beside it. onCreate posts the ongoing notification first, then starts the server, then
 * starts discovery and hands it to the server; onDestroy stops them in reverse order. The
 * notification's link is built once from the Wi-Fi address at creation and is not refreshed
 * afterwards.
 */
package com.syvivio.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

class WebConfigService : Service() {
    private var webServer: ConfigWebServer? = null
    private var discovery: DiscoveryService? = null

    private fun getIPAddress(): String {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        val ip = wifiInfo.ipAddress
        return String.format("%d.%d.%d.%d",
            ip and 0xff,
            ip shr 8 and 0xff,
            ip shr 16 and 0xff,
            ip shr 24 and 0xff
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notification = createNotification()
        // startForeground needs a non-zero notification id; this notification stays up for as long
        // as the service runs.
        startForeground(1, notification)
        startWebServer()

        // Start discovery and wire it into the web server
        val disc = DiscoveryService(this)
        disc.start()
        discovery = disc
        // webServer is still null when startWebServer failed, so the ?. skips the wiring and
        // discovery keeps running until stopSelf leads to onDestroy.
        webServer?.discovery = disc
    }

    override fun onDestroy() {
        discovery?.stop()
        webServer?.stop()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and rebuilds both the server and discovery.
        return START_STICKY
    }

    private fun createNotification(): Notification {
        val channelId = "kiosk_service"
        val channel = NotificationChannel(
            channelId,
            "Kiosk Service",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Web configuration service"
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)

        val ipAddress = getIPAddress()
        // Port 8080 also appears in startWebServer and in the big text below; all three must
        // change together.
        val url = "http://$ipAddress:8080"

        // Create intent to open browser when notification is clicked
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            browserIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("\uD83D\uDDA5\uFE0F Kiosk Web Service Running")
            .setContentText("$url - Tap to open")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("Web Control Panel: $url\nPort: 8080\nIP: $ipAddress\n\nTap to open in browser")
            )
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    private fun startWebServer() {
        try {
            webServer = ConfigWebServer(8080, this)
            webServer?.start()
            Log.d("WebConfigService", "Web server started on port 8080")
        } catch (e: Exception) {
            Log.e("WebConfigService", "Failed to start web server", e)
            // The notification would claim a panel that is not there.
            stopSelf()
        }
    }
}
