/*
 * Builds a list of per-interface connectivity summaries for display: one Link each for Wi-Fi,
 * wired, mobile data and hotspot, plus a VPN entry when the active network uses VPN. links reads
 * the active network's capabilities once and hands them to each builder, so "connected" means that
 * transport carries the default network, not merely that it is up. Addresses come from
 * ConnectivityManager link properties, except for hotspot, which scans interfaces by name.
 * systemIntent maps a Link's kind back to a settings screen, so those kind strings must match the
 * ones set in the builders.
 */
package com.syvivio.kiosk

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import java.net.NetworkInterface
import java.util.Collections

/** Reads the connectivity state of every interface the box might be plugged into. */
object NetworkInfoProvider {

    /**
     * kind is the key systemIntent switches on, while label and detail are user-facing text;
     * metered defaults to false and only the Wi-Fi and cellular builders set it.
     */
    data class Link(
        val kind: String,
        val label: String,
        val connected: Boolean,
        val detail: String,
        val addresses: List<String>,
        val metered: Boolean = false,
    )

    fun links(context: Context): List<Link> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        /**
         * caps is null when there is no active network or its capabilities cannot be read; every
         * builder then reports not connected, and vpn returns null.
         */
        val caps = active?.let(cm::getNetworkCapabilities)
        return buildList {
            add(wifi(context, cm, caps))
            add(ethernet(cm, caps))
            add(cellular(cm, caps))
            add(hotspot(context))
            // vpn adds an entry only when it returns non-null, so the list holds four or five
            // links.
            vpn(caps)?.let(::add)
        }
    }

    private fun wifi(context: Context, cm: ConnectivityManager, caps: NetworkCapabilities?): Link {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val on = wm.isWifiEnabled
        // Only the default network counts, so Wi-Fi that is associated but not active reports
        // false here, though addressesFor may still list its addresses.
        val connected = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        // SSID needs location permission on modern Android; otherwise we say so rather than guess.
        val raw = wm.connectionInfo?.ssid?.trim('"').orEmpty()
        // trim strips the quotes Android wraps around SSIDs; a blank name or the "<unknown ssid>"
        // placeholder becomes null.
        val ssid = raw.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
        val detail = when {
            !on -> "Turned off"
            connected && ssid != null -> ssid
            connected -> "Connected (network name needs location permission)"
            else -> "On, not connected"
        }
        // metered is true only when Wi-Fi is active and lacks NOT_METERED; with caps null the
        // check is null == false, which yields false.
        return Link(
            kind = "wifi",
            label = "Wi-Fi",
            connected = connected,
            detail = detail,
            addresses = addressesFor(cm, NetworkCapabilities.TRANSPORT_WIFI),
            metered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false && connected,
        )
    }

    private fun ethernet(cm: ConnectivityManager, caps: NetworkCapabilities?): Link {
        val connected = caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        val addresses = addressesFor(cm, NetworkCapabilities.TRANSPORT_ETHERNET)
        // An "eth" interface counts as an adapter being present even without a link.
        val present = connected || addresses.isNotEmpty() || hasInterface("eth")
        return Link(
            kind = "ethernet",
            label = "Wired",
            connected = connected,
            detail = when {
                connected -> "Connected"
                // For example, a USB adapter named eth0 with no cable and no address gives
                // "Adapter present, no link".
                present -> "Adapter present, no link"
                else -> "No adapter"
            },
            addresses = addresses,
        )
    }

    private fun cellular(cm: ConnectivityManager, caps: NetworkCapabilities?): Link {
        val connected = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        // Mobile data is always flagged metered while it is the active transport.
        return Link(
            kind = "cellular",
            label = "Mobile data",
            connected = connected,
            detail = if (connected) "Connected" else "Not in use",
            addresses = addressesFor(cm, NetworkCapabilities.TRANSPORT_CELLULAR),
            metered = connected,
        )
    }

    /**
     * Hotspot and USB tethering show up as interfaces rather than networks, so they are
     * found by interface name; only their IPv4 addresses are reported.
     */
    private fun hotspot(context: Context): Link {
        // Only interfaces that are up are kept, and matching is by prefix, so "ap0" or "usb0"
        // match. Any exception during enumeration yields an empty list, which reports "Off".
        val ifaces = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp }
                .filter { iface ->
                    listOf("ap", "wlan1", "swlan", "rndis", "usb").any { iface.name.startsWith(it) }
                }
        }.getOrDefault(emptyList())

        val addresses = buildList {
            for (iface in ifaces) {
                for (addr in Collections.list(iface.inetAddresses)) {
                    if (addr.isLoopbackAddress) continue
                    val host = addr.hostAddress ?: continue
                    // A colon marks an IPv6 textual address, so only dotted IPv4 forms remain.
                    if (':' in host) continue
                    add(host)
                }
            }
        }
        // connected means a matching interface is up, even if it has no IPv4 address.
        return Link(
            kind = "hotspot",
            label = "Hotspot / tethering",
            connected = ifaces.isNotEmpty(),
            detail = if (ifaces.isNotEmpty()) {
                "Sharing on " + ifaces.joinToString { it.name }
            } else {
                "Off"
            },
            addresses = addresses,
        )
    }

    private fun vpn(caps: NetworkCapabilities?): Link? {
        if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null
        return Link(
            kind = "vpn",
            label = "VPN",
            connected = true,
            detail = "Active — local addresses may be unreachable",
            addresses = emptyList(),
        )
    }

    private fun addressesFor(cm: ConnectivityManager, transport: Int): List<String> =
        cm.allNetworks.mapNotNull { net ->
            val c = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
            if (!c.hasTransport(transport)) return@mapNotNull null
            cm.getLinkProperties(net)?.linkAddresses
        }.flatten()
            .map { it.toString() }
            .filterNot { it.startsWith("fe80") }

    private fun hasInterface(prefix: String): Boolean =
        runCatching {
            // Interface state is not checked here, so a down adapter still counts as present.
            Collections.list(NetworkInterface.getNetworkInterfaces()).any { it.name.startsWith(prefix) }
        }.getOrDefault(false)

    /**
     * Intent that opens the system settings screen for the given link kind,
     * or null for kinds without one.
     */
    fun systemIntent(kind: String): Intent? = when (kind) {
        "wifi" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29 and later opens a settings panel; older versions open the full Wi-Fi settings
            // screen.
            Intent(Settings.Panel.ACTION_WIFI)
        } else {
            Intent(Settings.ACTION_WIFI_SETTINGS)
        }
        "hotspot" -> Intent().setClassName(
            "com.android.settings",
            "com.android.settings.TetherSettings",
        )
        "ethernet", "cellular" -> Intent(Settings.ACTION_WIRELESS_SETTINGS)
        else -> null
    }
}
