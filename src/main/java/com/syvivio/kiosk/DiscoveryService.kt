package com.syvivio.kiosk

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Makes the kiosk discoverable on the local network over SSDP/UPnP.
 *
 *  - Joins the SSDP multicast group (239.255.255.250:1900) and replies to
 *    M-SEARCH queries for `ssdp:all`, `upnp:rootdevice` or this device type
 *    with a search response whose LOCATION points at this device's own
 *    `/description.xml`.
 *  - Sends three `ssdp:alive` NOTIFYs when started so passive listeners
 *    can find the device without searching first.
 *  - Builds the UPnP device-description XML (see [descriptionXml]).
 *  - Holds a [WifiManager.MulticastLock]; without it Android may drop
 *    inbound multicast traffic, so searches would not be received.
 */
class DiscoveryService(private val context: Context, private val httpPort: Int = 8080) {

    companion object {
        private const val TAG = "DiscoveryService"
        private const val PREFS = "KioskDiscovery"
        private const val KEY_UUID = "device_uuid"

        private const val SSDP_ADDRESS = "239.255.255.250"
        private const val SSDP_PORT = 1900

        // UPnP device type of the kiosk display panel.
        private const val DEVICE_TYPE = "urn:northwind-example:device:Kiosk:1"
        /**
         * In seconds (30 minutes); sent as CACHE-CONTROL max-age in both NOTIFYs and search
         * responses.
         */
        private const val MAX_AGE = 1800
    }

    private var running = false
    private var socket: MulticastSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /** Stable per-device UUID, persisted in shared preferences. */
    val deviceId: String by lazy {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The first access generates and stores a UUID, and later launches read it back, so the
        // USN and UDN survive restarts.
        prefs.getString(KEY_UUID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_UUID, it).apply()
        }
    }

    /**
     * Takes the form uuid:<deviceId>::<DEVICE_TYPE>, which is the UDN plus the type it is
     * announced as.
     */
    private val usn: String get() = "uuid:$deviceId::$DEVICE_TYPE"

    fun start() {
        // running is set before the thread starts, so a second start() returns without opening
        // another socket or lock.
        if (running) return
        running = true
        acquireMulticastLock()
        thread(name = "ssdp-responder", isDaemon = true) {
            var opened: MulticastSocket? = null
            try {
                val group = InetAddress.getByName(SSDP_ADDRESS)
                val s = MulticastSocket(SSDP_PORT).also { opened = it; socket = it }.apply {
                    reuseAddress = true
                    joinGroup(InetSocketAddress(group, SSDP_PORT), null)
                }
                // Initial NOTIFYs so passive/alive listeners find us right away.
                repeat(3) { sendNotify(s, group); Thread.sleep(300) }

                // The receive loop starts only after the three NOTIFYs, about 900 ms in. Datagrams
                // longer than 2048 bytes are truncated.
                val buf = ByteArray(2048)
                while (running) {
                    // A new packet each pass restores the full buffer length, because receive()
                    // shrinks it to the last datagram's size.
                    val packet = DatagramPacket(buf, buf.size)
                    s.receive(packet) // blocks until a packet arrives
                    val msg = String(packet.data, 0, packet.length)
                    if (isSearchForUs(msg)) {
                        // Replies go unicast to the searcher's own address and port, not to the
                        // group, and name what was searched for; ssdp:all gets this device type.
                        val st = msg.lineSequence().first { it.startsWith("ST:", ignoreCase = true) }.substringAfter(':').trim()
                        respond(s, packet.address, packet.port, if (st == "ssdp:all") DEVICE_TYPE else st)
                    }
                }
            } catch (e: Exception) {
                // stop() clears running before closing the socket, so the exception that unblocks
                // receive() is not logged.
                if (running) Log.w(TAG, "SSDP responder stopped: ${e.message}")
            } finally {
                // A responder that ended on its own (no interface to join, say) is stopped, so a later
                // start() runs again; one that stop() ended, or got to first, still closes its socket.
                if (socket === opened) stop() else opened?.close()
            }
        }
    }

    fun stop() {
        running = false
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = null
    }

    /** True for M-SEARCH requests that should get a reply (ssdp:all, root device or our type). */
    private fun isSearchForUs(msg: String): Boolean {
        if (!msg.startsWith("M-SEARCH", ignoreCase = true)) return false
        // Keeps the text after the first colon, so "ST: ssdp:all" gives "ssdp:all". The value
        // comparison below is case-sensitive.
        val st = msg.lineSequence().firstOrNull { it.startsWith("ST:", ignoreCase = true) }
            ?.substringAfter(':')?.trim() ?: return false
        return st == "ssdp:all" || st == DEVICE_TYPE ||
            st == "upnp:rootdevice"
    }

    private fun respond(sock: MulticastSocket, to: InetAddress, toPort: Int, st: String) {
        val body = buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("CACHE-CONTROL: max-age=$MAX_AGE\r\n")
            append("EXT:\r\n")
            append("LOCATION: ${descriptionUrl()}\r\n")
            append("SERVER: Android/UPnP/1.0 NorthwindKiosk/1.0\r\n")
            append("ST: $st\r\n")
            append("USN: $usn\r\n")
            append("X-KIOSK-NAME: ${deviceName()}\r\n")
            append("X-KIOSK-ID: $deviceId\r\n")
            append("\r\n")
        }.toByteArray()
        sock.send(DatagramPacket(body, body.size, to, toPort))
    }

    private fun sendNotify(sock: MulticastSocket, group: InetAddress) {
        val body = buildString {
            append("NOTIFY * HTTP/1.1\r\n")
            append("HOST: $SSDP_ADDRESS:$SSDP_PORT\r\n")
            append("CACHE-CONTROL: max-age=$MAX_AGE\r\n")
            append("LOCATION: ${descriptionUrl()}\r\n")
            append("NT: $DEVICE_TYPE\r\n")
            append("NTS: ssdp:alive\r\n")
            append("SERVER: Android/UPnP/1.0 NorthwindKiosk/1.0\r\n")
            append("USN: $usn\r\n")
            append("X-KIOSK-NAME: ${deviceName()}\r\n")
            append("X-KIOSK-ID: $deviceId\r\n")
            append("\r\n")
        }.toByteArray()
        sock.send(DatagramPacket(body, body.size, group, SSDP_PORT))
    }

    private fun descriptionUrl(): String {
        // The IP is read on every call, so LOCATION follows the current address.
        val ip = DeviceController.getDeviceStatus(context).ipAddress
        return "http://$ip:$httpPort/description.xml"
    }

    private fun deviceName(): String =
        ConfigManager.loadConfig(context).admin.deviceName.ifBlank { "Northwind Kiosk" }

    /** Escapes text for use inside XML element content. */
    private fun escapeXml(text: String): String =
        text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

    /**
     * The UPnP device-description document that LOCATION points at
     * (/description.xml).
     */
    fun descriptionXml(): String {
        val ip = DeviceController.getDeviceStatus(context).ipAddress
        // trimIndent strips the shared indent and the leading newline, which puts the XML
        // declaration first in the document, as XML requires.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <root xmlns="urn:schemas-upnp-org:device-1-0">
              <specVersion><major>1</major><minor>0</minor></specVersion>
              <device>
                <deviceType>$DEVICE_TYPE</deviceType>
                <friendlyName>${escapeXml(deviceName())}</friendlyName>
                <manufacturer>Northwind</manufacturer>
                <modelName>Northwind Kiosk</modelName>
                <modelDescription>Kiosk display panel</modelDescription>
                <UDN>uuid:$deviceId</UDN>
                <presentationURL>http://$ip:$httpPort/</presentationURL>
              </device>
            </root>
        """.trimIndent()
    }

    private fun acquireMulticastLock() {
        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wm.createMulticastLock("northwind-ssdp").apply {
                // The lock is not reference-counted, so the single release() in stop() frees it.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            Log.w(TAG, "No multicast lock; searches may not be received")
        }
    }
}
