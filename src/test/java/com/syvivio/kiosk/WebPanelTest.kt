package com.syvivio.kiosk

import android.app.AppOpsManager
import android.os.Looper
import android.os.Process
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URL

/** The web panel as the app runs it: WebConfigService serving ConfigWebServer on 8080, with discovery. */
@RunWith(RobolectricTestRunner::class)
class WebPanelTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created in start and destroyed in stop.
     */
    private lateinit var service: WebConfigService
    /**
     * Holds the name=value pair of the latest Set-Cookie header and is sent with every later call.
     * It starts as null in each test.
     */
    private var cookie: String? = null

    private class Reply(val status: Int, val body: String)

    @Before
    fun start() {
        storeConfig()
        /**
         * Only create is run, and the tests rely on it alone to bring up the server and discovery.
         */
        service = Robolectric.buildService(WebConfigService::class.java).create().get()
    }

    @After
    fun stop() {
        // Calls onDestroy directly to shut the server down and release port 8080.
        service.onDestroy()
    }

    /**
     * A null body sends a GET. Any other body, even an empty one, sends a POST, which is how the
     * command routes are called.
     */
    private fun call(path: String, body: String? = null): Reply {
        val connection = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        cookie?.let { connection.setRequestProperty("Cookie", it) }
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        // Drops cookie attributes such as Path and replaces the cookie whenever a reply sets one.
        connection.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
        // Error replies are read from the error stream, since the input stream throws for them. A
        // missing stream yields an empty body.
        val text = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.reader().readText() }.orEmpty()
        return Reply(status, text)
    }

    /**
     * Logs in with the default config's credentials, and call keeps the session cookie it returns.
     */
    private fun login() = assertEquals(200, call("/api/login", """{"username":"admin","password":"admin123"}""").status)

    private fun stored() = KioskConfig.fromJson(ConfigStore.get(app).load()!!)!!

    /**
     * Actions of every broadcast the app has sent, in the order they were sent.
     */
    private fun broadcasts() = shadowOf(app).broadcastIntents.map { it.action }

    @Test
    fun loginSessionGuardsEveryProtectedRoute() {
        // The login page and the identity route are served without a session, and the page must
        // not contain the default password.
        val loginPage = call("/").body
        assertTrue(loginPage.contains("loginForm"))
        assertFalse(loginPage.contains(KioskConfig().admin.webPassword))
        assertTrue(call("/api/identity").body.contains("\"deviceName\":\"Kiosk Display\""))
        assertEquals(401, call("/dashboard.html").status)
        assertEquals(401, call("/api/status").status)
        // A refused POST leaves no body behind on the kept-alive connection for the next request.
        assertEquals(401, call("/api/settings", """{"general.kioskUrl":"https://example.com/"}""").status)
        assertEquals(401, call("/api/login", """{"username":"admin","password":"nope"}""").status)
        login()
        assertTrue(call("/dashboard.html").body.contains("/script.js"))
        assertTrue(call("/api/status").body.contains("\"kioskUrl\""))
        // After logout, the same cookie no longer opens protected routes.
        assertEquals(200, call("/api/logout", "").status)
        assertEquals(401, call("/api/config").status)
    }

    @Test
    fun pagesAndStylesAreServed() {
        for (page in listOf("/tokens.css", "/base.css", "/styles.css", "/icons.css", "/script.js", "/screens.html",
                "/screens.js", "/screens.css", "/designer.html", "/designer.js", "/designer.css", "/renderer.html",
                "/widgets.js", "/widgets.css")) {
            // The page path is the assertion message, so a failure names the page.
            assertEquals(page, 200, call(page).status)
        }
    }

    @Test
    fun settingsAndConfigRoutesChangeTheStoredConfig() {
        login()
        val schema = call("/api/settings/schema").body
        // The schema lists all four settings tabs by title.
        for (tab in listOf("General", "Display", "Content", "System")) assertTrue(schema.contains("\"title\":\"$tab\""))
        // Brightness is sent as a string and stored as the integer 100.
        val saved = call("/api/settings", """{"general.kioskUrl":"https://example.com/","display.power.brightness":"100"}""")
        // The reply carries settings, including the untouched default theme mode, and puts a space
        // after each colon.
        assertTrue(saved.body.contains("\"themeMode\": \"dark\""))
        assertEquals("https://example.com/", stored().general.kioskUrl)
        assertEquals(100, stored().display.power.brightness)
        // An unknown key rejects the whole request with 400.
        assertEquals(400, call("/api/settings", """{"general.noSuchKey":1}""").status)

        val refused = call("/api/config", "{not json")
        assertEquals(400, refused.status)
        assertTrue(refused.body.contains("Malformed"))
        // Posting a full config replaces the stored one.
        assertEquals(200, call("/api/config", KioskConfig().apply { admin.deviceName = "Hall" }.toJson()).status)
        assertEquals("Hall", stored().admin.deviceName)
        assertTrue(call("/api/config").body.contains("\"deviceName\":\"Hall\""))
        // A config change is broadcast so that the running kiosk picks it up.
        assertTrue(MainActivity.ACTION_CONFIG_CHANGED in broadcasts())
    }

    @Test
    fun commandsAndAppsAreBroadcastToTheKiosk() {
        login()
        call("/api/reload", "")
        call("/api/sleep", "")
        call("/api/permissions/request", "")
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // With the write-settings app op refused, brightness is rejected with 403 and sends no
        // broadcast, as the exact list below shows.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        assertEquals(403, call("/api/brightness", """{"brightness":80}""").status)
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(200, call("/api/brightness", """{"brightness":80}""").status)

        installLauncherApp("com.example.maps")
        assertTrue(call("/api/apps").body.contains("\"packageName\":\"com.example.maps\""))
        call("/api/apps/launch", """{"packageName":"com.example.maps"}""")
        // The exact list and its order show one broadcast per accepted command. Listing the apps
        // sends nothing.
        assertEquals(
            listOf(MainActivity.ACTION_RELOAD_PAGE, MainActivity.ACTION_SLEEP_DEVICE, MainActivity.ACTION_REQUEST_PERMISSIONS,
                MainActivity.ACTION_BRIGHTNESS_CHANGED, MainActivity.ACTION_LAUNCH_APP),
            broadcasts(),
        )
    }

    @Test
    fun aSettingSentFromThePanelReachesTheRunningKiosk() {
        val kiosk = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login()
        call("/api/settings", """{"general.kioskUrl":"https://example.com/"}""")
        // Lets the kiosk's receiver handle the broadcast before the loaded URL is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://example.com/", shadowOf(kiosk.webView).lastLoadedUrl)
    }

    @Test
    fun layoutsAreSavedAttachedReassignedAndDeleted() {
        login()
        val layout = """{"name":"Lobby","columns":4,"rows":2,"widgets":[{"type":"clock","x":0,"y":0,"w":2,"h":2}]}"""
        // An empty screen key in attachTo stands for the primary display, as the next assertion
        // shows.
        val saved = call("/api/layout", """{"layout":$layout,"attachTo":[""]}""").body
        // The pattern allows whitespace after the colon, because the reply is formatted.
        val id = Regex("\"id\":\\s*\"([^\"]+)\"").find(saved)!!.groupValues[1]
        assertEquals(id, stored().display.primaryLayoutId)
        assertTrue(call("/api/screens").body.contains("\"name\":\"Lobby\""))

        // An empty layout id detaches the layout from the screen.
        call("/api/screens/assign", """{"screenKey":"","layoutId":""}""")
        assertEquals("", stored().display.primaryLayoutId)
        call("/api/screens/assign", """{"screenKey":"","layoutId":"$id"}""")
        // The layout is reassigned first, so deleting it must also clear the primary layout id.
        call("/api/layout/delete", """{"id":"$id"}""")
        assertTrue(stored().display.layouts.isEmpty())
        assertEquals("", stored().display.primaryLayoutId)
    }

    @Test
    fun discoveryAnnouncesItselfAndAnswersSearches() {
        // The discovery description uses the default device name.
        assertTrue(call("/description.xml").body.contains("<friendlyName>Kiosk Display</friendlyName>"))
        // The standard SSDP multicast group and port.
        val group = InetAddress.getByName("239.255.255.250")
        // The socket is created unbound so that reuseAddress can be set before binding. This lets
        // it share port 1900 with the service's responder.
        MulticastSocket(null as java.net.SocketAddress?).use { socket ->
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(1900))
            socket.joinGroup(InetSocketAddress(group, 1900), null)
            // Each receive waits up to three seconds. A timeout ends that round and triggers
            // another search.
            socket.soTimeout = 3000
            val heard = mutableListOf<String>()
            val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nST: ssdp:all\r\nMX: 1\r\n\r\n"
                .toByteArray()
            // The responder listens once its three NOTIFYs are out, so the search is sent until answered.
            repeat(10) {
                socket.send(DatagramPacket(search, search.size, group, 1900))
                try {
                    while (true) {
                        val packet = DatagramPacket(ByteArray(2048), 2048)
                        socket.receive(packet)
                        heard += String(packet.data, 0, packet.length)
                        // Returns from the whole block as soon as any 200 answer arrives. NOTIFYs
                        // heard earlier are kept in heard.
                        if (heard.any { it.startsWith("HTTP/1.1 200 OK") }) return@use assertDiscovery(heard)
                    }
                } catch (_: SocketTimeoutException) {
                }
            }
            // After ten rounds with no answer, the checks below fail.
            assertDiscovery(heard)
        }
    }

    private fun assertDiscovery(heard: List<String>) {
        // At least one ssdp:alive NOTIFY must have been heard along the way.
        assertTrue(heard.any { it.startsWith("NOTIFY * HTTP/1.1") && it.contains("NTS: ssdp:alive") })
        val answer = heard.first { it.startsWith("HTTP/1.1 200 OK") }
        assertTrue(answer.contains("LOCATION: http://"))
        // The kiosk id header must not be empty.
        assertFalse(answer.contains("X-KIOSK-ID: \r\n"))
    }
}
