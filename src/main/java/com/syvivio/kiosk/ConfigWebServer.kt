/*
 * An embedded NanoHTTPD server that lets a browser on the network configure and control the kiosk.
 * serve() matches each request against exact URI strings, and for some routes the HTTP method. The
 * login page, login endpoint, discovery description, identity and bundled web assets are open to
 * anyone; every other route first passes isAuthenticated. Sessions live only in memory as a map
 * from token to last-access time: handleLogin creates them, each authenticated request refreshes
 * them, and they are dropped on expiry or logout. Handlers that change settings load the config
 * through ConfigManager, modify it, usually save it, and then send a package-restricted broadcast
 * for other components to act on.
 */
package com.syvivio.kiosk

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Display

import com.google.gson.Gson
import com.google.gson.JsonParser

import fi.iki.elonen.NanoHTTPD

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Web server for remote configuration
 */
class ConfigWebServer(port: Int, private val context: Context) : NanoHTTPD(port) {

    // Simple in-memory session storage (session token -> last access timestamp)
    private val sessions = ConcurrentHashMap<String, Long>()
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. isAuthenticated measures it from a session's last access, not
     * from login. handleLogin divides it by 1000 to get the cookie Max-Age of 1800 seconds.
     */
    private val SESSION_TIMEOUT = 30 * 60 * 1000L // 30 minutes

    /**
     * Optional LAN discovery service. Without it description.xml is served empty and the
     * identity carries a blank deviceId.
     */
    var discovery: DiscoveryService? = null

    /**
     * Checks run top to bottom and the first match returns. Every branch placed above the
     * isAuthenticated check is reachable without a cookie, so moving a route above it makes that
     * route public.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method

        // `/` and `/index.html` hand back the login page.
        if (uri == "/" || uri == "/index.html") {
            // No method check here, so any method on these two paths gets the login page.
            return serveLoginPage()
        }

        // Login endpoint
        if (uri == "/api/login" && method == Method.POST) {
            // Only POST matches. A GET to /api/login falls through to the auth gate: it gets 401
            // without a session, and with a session it reaches the final Not Found.
            return handleLogin(session)
        }

        // Device description for UPnP discovery, served without authentication.
        if (uri == "/description.xml") {
            // With no discovery service attached, this is a 200 response with an empty body, not a
            // 404.
            val xml = discovery?.descriptionXml() ?: ""
            return newFixedLengthResponse(Response.Status.OK, "text/xml", xml)
        }

        // Identity, served without authentication so a device can be identified before login.
        if (uri == "/api/identity") {
            // Served before the auth gate, so it must not carry anything meant only for logged-in
            // users.
            return newFixedLengthResponse(Response.Status.OK, "application/json", identityJson())
        }

        // Serve CSS files
        if (uri == "/tokens.css") {
            // Each asset has its own fixed URI-to-path branch, and there is no generic mapping. A
            // new file under web/ is unreachable until a branch like this one is added above the
            // auth gate.
            return serveAssetFile("web/tokens.css", "text/css")
        }

        if (uri == "/base.css") {
            return serveAssetFile("web/base.css", "text/css")
        }

        if (uri == "/styles.css") {
            return serveAssetFile("web/styles.css", "text/css")
        }

        if (uri == "/icons.css") {
            return serveAssetFile("web/icons.css", "text/css")
        }

        // Layout renderer, also reachable from a regular browser.
        if (uri == "/renderer.html") {
            // Served without a session, like every other asset branch here.
            return serveAssetFile("web/renderer.html", "text/html")
        }

        // Layout designer
        if (uri == "/designer.html") {
            return serveAssetFile("web/designer.html", "text/html")
        }

        // Widget definitions shared by the renderer and the designer.
        if (uri == "/widgets.js") {
            return serveAssetFile("web/widgets.js", "application/javascript")
        }
        if (uri == "/widgets.css") {
            return serveAssetFile("web/widgets.css", "text/css")
        }

        if (uri == "/designer.js") {
            return serveAssetFile("web/designer.js", "application/javascript")
        }
        if (uri == "/designer.css") {
            return serveAssetFile("web/designer.css", "text/css")
        }

        if (uri == "/screens.html") {
            return serveAssetFile("web/screens.html", "text/html")
        }
        if (uri == "/screens.js") {
            return serveAssetFile("web/screens.js", "application/javascript")
        }
        if (uri == "/screens.css") {
            return serveAssetFile("web/screens.css", "text/css")
        }

        // Last open route. Everything after the following check requires a live session.
        if (uri == "/script.js") {
            return serveAssetFile("web/script.js", "application/javascript")
        }

        // Check authentication for all other routes
        if (!isAuthenticated(session)) {
            // The refused request's body is never read: closing the connection keeps it from being
            // parsed as the next request.
            return newFixedLengthResponse(
                Response.Status.UNAUTHORIZED,
                "application/json",
                """{"error": "Unauthorized"}"""
            ).apply { closeConnection(true) }
        }

        // Routes restricted to authenticated users only
        if (uri == "/dashboard.html") {
            // The dashboard is read from web/index.html, even though the URIs "/" and
            // "/index.html" return the login page above.
            return serveDashboard()
        }
        if (uri == "/api/config" && method == Method.GET) {
            return getConfig()
        }
        if (uri == "/api/config" && method == Method.POST) {
            return updateConfig(session)
        }
        if (uri == "/api/settings/schema" && method == Method.GET) {
            // The schema is built from the config as loaded at request time, so it reflects the
            // current values.
            return newFixedLengthResponse(
                Response.Status.OK, "application/json",
                SettingsSchema.schemaJson(context, ConfigManager.loadConfig(context))
            )
        }
        if (uri == "/api/settings" && method == Method.POST) {
            return applySettings(session)
        }
        if (uri == "/api/layout" && method == Method.POST) {
            return saveLayout(session)
        }
        if (uri == "/api/layout/delete" && method == Method.POST) {
            return deleteLayout(session)
        }
        if (uri == "/api/screens" && method == Method.GET) {
            return listScreens()
        }
        if (uri == "/api/screens/assign" && method == Method.POST) {
            return assignLayout(session)
        }
        // No method check, so any method returns the status report.
        if (uri == "/api/status") {
            return newFixedLengthResponse(
                Response.Status.OK, "application/json",
                DeviceReport.json(context, discovery)
            )
        }
        if (uri == "/api/reload" && method == Method.POST) {
            return reloadPage()
        }
        if (uri == "/api/sleep" && method == Method.POST) {
            return sleepDevice()
        }
        if (uri == "/api/brightness" && method == Method.POST) {
            return setBrightness(session)
        }
        if (uri == "/api/permissions/request" && method == Method.POST) {
            return requestPermissions()
        }
        if (uri == "/api/apps" && method == Method.GET) {
            return getInstalledApps()
        }
        if (uri == "/api/apps/launch" && method == Method.POST) {
            return launchApp(session)
        }
        if (uri == "/api/logout" && method == Method.POST) {
            return handleLogout(session)
        }

        // Only authenticated requests get this far. An unauthenticated request to an unknown path
        // gets 401 instead of 404.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
    }

    /**
     * Identity of this kiosk: product, device id and name, kiosk title, address, config URL
     * and hardware model.
     */
    private fun identityJson(): String {
        // Config and device status are read fresh on every call. Nothing is cached between
        // identity requests.
        val config = ConfigManager.loadConfig(context)
        val status = DeviceController.getDeviceStatus(context)
        return Gson().toJson(
            mapOf(
                "product" to "SYVIVIO Kiosk",
                "deviceId" to (discovery?.deviceId ?: ""),
                "deviceName" to config.admin.deviceName,
                "kioskTitle" to config.general.kioskTitle,
                "ipAddress" to status.ipAddress,
                "configUrl" to "http://${status.ipAddress}:8080/",
                "androidRelease" to Build.VERSION.RELEASE,
                "model" to "${Build.MANUFACTURER} ${Build.MODEL}"
            )
        )
    }

    /**
     * Every screen the kiosk knows about plus the saved layouts. The first entry is the
     * built-in display with key "", followed by each configured external display.
     */
    private fun listScreens(): Response {
        val config = ConfigManager.loadConfig(context)
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Only presentation-category displays are considered, and the built-in display is filtered
        // out because it is listed separately below.
        val present = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .filter { it.displayId != Display.DEFAULT_DISPLAY }
        // Displays are keyed by name, falling back to "display-<id>" when the name is null. A
        // nameless display with id 3 becomes "display-3", and a configured displayKey must equal
        // this string to be seen as connected. If two displays share a name, associateBy keeps the
        // last one.
        val byKey = present.associateBy { it.name ?: "display-${it.displayId}" }

        val screens = mutableListOf<Map<String, Any?>>()
        // The built-in display always comes first, with key "" and connected set to true.
        val primarySize = displaySize(dm.getDisplay(Display.DEFAULT_DISPLAY))
        screens += mapOf<String, Any?>(
            "key" to "", "label" to "Built-in display", "primary" to true, "connected" to true,
            "width" to primarySize.first, "height" to primarySize.second,
            "layoutId" to config.display.primaryLayoutId
        )
        // The loop walks the configured screens, not the present displays. A connected display
        // that has no entry in config.display.externalDisplays never appears in the list.
        for (ext in config.display.externalDisplays) {
            // A null result here means the screen is disconnected. The display is then reported as
            // connected=false with size 0 x 0.
            val display = byKey[ext.displayKey]
            val size = displaySize(display)
            // Configured screens are listed even while disconnected.
            screens += mapOf<String, Any?>(
                "key" to ext.displayKey,
                "label" to ext.label.ifBlank { ext.displayKey },
                "primary" to false, "connected" to (display != null),
                "width" to size.first, "height" to size.second,
                "layoutId" to ext.layoutId
            )
        }
        // The response has the shape {"screens":[...], "layouts":[...]}, where layouts is the
        // saved layout list as stored in the config.
        return newFixedLengthResponse(
            Response.Status.OK, "application/json",
            Gson().toJson(mapOf("screens" to screens, "layouts" to config.display.layouts))
        )
    }

    /**
     * The Point starts at 0,0. When display is null the safe call skips getRealSize, so the pair
     * stays (0, 0). Negative coordinates are also clamped to 0.
     */
    private fun displaySize(display: Display?): Pair<Int, Int> {
        // Real pixel size; 0 x 0 when the display is absent.
        val p = Point()
        @Suppress("DEPRECATION")
        display?.getRealSize(p)
        val w = if (p.x > 0) p.x else 0
        val h = if (p.y > 0) p.y else 0
        return w to h
    }

    /**
     * POST { "screenKey": "EXTERNAL-1", "layoutId": "lobby-wall" }
     *
     * An empty `screenKey` targets the built-in display.
     */
    private fun assignLayout(session: IHTTPSession): Response {
        return try {
            val body = HashMap<String, String>()
            session.parseBody(body)
            // A missing body makes postData null, and Gson's fromJson returns null for null input.
            // That case ends as "Malformed request" instead of an exception.
            val p = Gson().fromJson(body["postData"], AssignPayload::class.java)
                ?: return badRequest("Malformed request")
            val config = ConfigManager.loadConfig(context)
            // A blank key, including one of only whitespace, selects the built-in display.
            if (p.screenKey.isBlank()) {
                config.display.primaryLayoutId = p.layoutId
            } else {
                // An unknown screen key returns 400 before anything is saved, so the stored config
                // is left unchanged.
                val ext = config.display.externalDisplays.firstOrNull { it.displayKey == p.screenKey }
                    ?: return badRequest("No such screen")
                // Gson may leave layoutId null despite its declared type.
                ext.layoutId = p.layoutId ?: return badRequest("Malformed request")
            }
            // The config is saved before the broadcast, so receivers that reload it see the new
            // assignment. setPackage limits delivery to this app.
            ConfigManager.saveConfig(context, config)
            context.sendBroadcast(Intent("com.syvivio.kiosk.CONFIG_CHANGED").setPackage(context.packageName))
            newFixedLengthResponse(Response.Status.OK, "application/json", """{"success": true}""")
        } catch (e: Exception) {
            // Any failure, including a JSON parse error, is reported as 400 with the exception
            // message, or "Failed" when there is none.
            badRequest(e.message ?: "Failed")
        }
    }
    /**
     * Both fields default to "". An empty screenKey is the built-in display's key.
     */
    private data class AssignPayload(val screenKey: String = "", val layoutId: String = "")

    /**
     * POST { "id": "lobby-wall" } — deletes the layout and unassigns it from every screen.
     */
    private fun deleteLayout(session: IHTTPSession): Response {
        return try {
            val body = HashMap<String, String>()
            session.parseBody(body)
            val p = Gson().fromJson(body["postData"], DeletePayload::class.java)
                ?: return badRequest("Malformed request")
            val config = ConfigManager.loadConfig(context)
            // Removing an id that does not exist is a no-op, and the request still saves and
            // reports success. A missing id becomes "", and saveLayout never stores a blank id, so
            // nothing is removed.
            config.display.layouts.removeAll { it.id == p.id }
            // Unassign the deleted layout from every screen that showed it.
            config.display.primaryLayoutId.let { if (it == p.id) config.display.primaryLayoutId = "" }
            for (e in config.display.externalDisplays) if (e.layoutId == p.id) e.layoutId = ""
            ConfigManager.saveConfig(context, config)
            context.sendBroadcast(Intent("com.syvivio.kiosk.CONFIG_CHANGED").setPackage(context.packageName))
            newFixedLengthResponse(Response.Status.OK, "application/json", """{"success": true}""")
        } catch (e: Exception) {
            badRequest(e.message ?: "Failed")
        }
    }
    private data class DeletePayload(val id: String = "")

    /**
     * Gson builds the body, so quotes in the message are escaped, which the string templates
     * elsewhere in this class do not do.
     */
    private fun badRequest(message: String): Response = newFixedLengthResponse(
        Response.Status.BAD_REQUEST, "application/json",
        Gson().toJson(mapOf("success" to false, "error" to message))
    )

    /**
     * POST { "layout": ScreenLayout, "attachTo": ["" (primary) | external displayKey, ...] }
     *
     * Saves the layout (replacing one with the same id) and, when `attachTo` is given, points the
     * listed screens at it and unassigns it from screens not listed.
     */
    private fun saveLayout(session: IHTTPSession): Response {
        return try {
            val body = HashMap<String, String>()
            session.parseBody(body)
            // A missing body is rejected here, before Gson sees it.
            val payload = body["postData"] ?: return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "application/json", """{"success": false, "error": "No data"}"""
            )
            val p = Gson().fromJson(payload, LayoutPayload::class.java)
                ?: return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST, "application/json", """{"success": false, "error": "Malformed layout"}"""
                )
            // LayoutPayload.layout is nullable, so a body without a "layout" object is caught here
            // instead of failing later.
            val layout = p.layout ?: return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "application/json", """{"success": false, "error": "Malformed layout"}"""
            )

            val config = ConfigManager.loadConfig(context)
            // A blank id is replaced with "layout-" followed by the current epoch milliseconds.
            // The generated id is returned in the response, so the client can learn it.
            if (layout.id.isBlank()) layout.id = "layout-${System.currentTimeMillis()}"
            val idx = config.display.layouts.indexOfFirst { it.id == layout.id }
            // An existing id is replaced in place, which keeps its position in the list. A new id
            // is appended.
            if (idx >= 0) config.display.layouts[idx] = layout else config.display.layouts.add(layout)

            // With attachTo null, the current assignments are left alone. With an empty list, the
            // layout is detached from every screen. For ["", "EXT-1"], the primary display and
            // EXT-1 point at it, and any other screen showing it is cleared. Keys that match no
            // configured display are ignored.
            p.attachTo?.let { targets ->
                if ("" in targets) config.display.primaryLayoutId = layout.id
                else if (config.display.primaryLayoutId == layout.id) config.display.primaryLayoutId = ""
                for (ext in config.display.externalDisplays) {
                    if (ext.displayKey in targets) ext.layoutId = layout.id
                    else if (ext.layoutId == layout.id) ext.layoutId = ""
                }
            }
            ConfigManager.saveConfig(context, config)
            context.sendBroadcast(Intent("com.syvivio.kiosk.CONFIG_CHANGED").setPackage(context.packageName))
            newFixedLengthResponse(Response.Status.OK, "application/json", Gson().toJson(mapOf("success" to true, "id" to layout.id)))
        } catch (e: Exception) {
            // Failures here return 500, whereas assignLayout and deleteLayout return 400 for the
            // same kinds of error.
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", Gson().toJson(mapOf("success" to false, "error" to e.message)))
        }
    }

    /**
     * POST a map of setting values; applied through [SettingsSchema.applyJson].
     */
    private fun applySettings(session: IHTTPSession): Response {
        return try {
            val body = HashMap<String, String>()
            session.parseBody(body)
            val payload = body["postData"] ?: return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "application/json", """{"success": false, "error": "No data"}"""
            )
            val config = ConfigManager.loadConfig(context)
            // A null result from applyJson means nothing in the payload applied, and that becomes
            // a 400. This method makes no saveConfig call of its own; it only broadcasts.
            val changed = SettingsSchema.applyJson(context, config, payload) ?: return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "application/json",
                """{"success": false, "error": "No applicable settings in that payload"}"""
            )
            context.sendBroadcast(Intent("com.syvivio.kiosk.CONFIG_CHANGED").setPackage(context.packageName))
            // The enum constant name is lowercased into the JSON, so a constant named DARK becomes
            // "dark".
            newFixedLengthResponse(Response.Status.OK, "application/json", """{"success": true, "themeMode": "${changed.display.themeMode.name.lowercase()}"}""")
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", Gson().toJson(mapOf("success" to false, "error" to e.message)))
        }
    }
    /**
     * Both fields are nullable, so saveLayout can tell an absent layout or attachTo from an empty
     * one.
     */
    private data class LayoutPayload(val layout: ScreenLayout? = null, val attachTo: List<String>? = null)

    /**
     * Check if request is authenticated
     */
    private fun isAuthenticated(session: IHTTPSession): Boolean {
        /**
         * The token comes only from the session_token cookie. The token that handleLogin also
         * returns in its JSON body is not accepted as a header.
         */
        val sessionToken = parseCookies(session.headers)["session_token"] ?: return false
        
        /**
         * Tokens exist only in memory, so every session is unknown after the server object is
         * recreated.
         */
        val timestamp = sessions[sessionToken] ?: return false
        
        // Check if session expired
        if (System.currentTimeMillis() - timestamp > SESSION_TIMEOUT) {
            sessions.remove(sessionToken)
            return false
        }
        
        // Refresh session timestamp
        sessions[sessionToken] = System.currentTimeMillis()
        return true
    }

    /**
     * Parse cookies from headers
     */
    private fun parseCookies(headers: Map<String, String>): Map<String, String> {
        val cookies = mutableMapOf<String, String>()
        // NanoHTTPD stores header names in lower case, which is why the lookup is "cookie" and not
        // "Cookie".
        val cookieHeader = headers["cookie"] ?: return cookies
        
        cookieHeader.split(";").forEach { cookie ->
            val parts = cookie.trim().split("=", limit = 2)
            // Pieces without '=' are skipped. A repeated cookie name keeps its last value.
            if (parts.size == 2) {
                cookies[parts[0]] = parts[1]
            }
        }
        return cookies
    }

    /**
     * Handle login request
     */
    private fun handleLogin(session: IHTTPSession): Response {
        return try {
            val body = HashMap<String, String>()
            session.parseBody(body)
            val payload = body["postData"]
            // A missing body or a non-object body throws here, and the catch turns that into a
            // 500, not a 401.
            val json = JsonParser.parseString(payload).asJsonObject
            
            // A missing field makes get() return null, so this throws and also ends as a 500.
            val username = json.get("username").asString
            val password = json.get("password").asString
            
            val config = ConfigManager.loadConfig(context)
            
            // Plain string equality against the stored admin credentials, checked on every login
            // with a freshly loaded config.
            if (username == config.admin.webUsername && password == config.admin.webPassword) {
                // Each successful login adds a new random token. Earlier tokens stay valid until
                // they expire or are logged out.
                val token = UUID.randomUUID().toString()
                sessions[token] = System.currentTimeMillis()
                
                val response = newFixedLengthResponse(
                    Response.Status.OK,
                    "application/json",
                    """{"success": true, "token": "$token"}"""
                )
                // Max-Age is fixed at login to 1800 seconds. The server-side window slides with
                // each request, but this cookie is not reissued afterwards.
                response.addHeader("Set-Cookie", "session_token=$token; Path=/; HttpOnly; Max-Age=${SESSION_TIMEOUT / 1000}")
                response
            } else {
                newFixedLengthResponse(
                    Response.Status.UNAUTHORIZED,
                    "application/json",
                    """{"success": false, "error": "Invalid credentials"}"""
                )
            }
        } catch (e: Exception) {
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "application/json",
                Gson().toJson(mapOf("success" to false, "error" to e.message))
            )
        }
    }

    /**
     * Handle logout request
     */
    private fun handleLogout(session: IHTTPSession): Response {
        // Logout sits behind the auth gate, so a token only gets here if it is still valid.
        val sessionToken = parseCookies(session.headers)["session_token"]
        if (sessionToken != null) {
            sessions.remove(sessionToken)
        }
        
        val response = newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            """{"success": true}"""
        )
        // Max-Age=0 tells the browser to drop the cookie, whatever the server side held.
        response.addHeader("Set-Cookie", "session_token=; Path=/; HttpOnly; Max-Age=0")
        return response
    }

    /**
     * Serve login page HTML
     */
    private fun serveLoginPage(): Response {
        // The login page is inline, not an asset. Its script posts JSON to /api/login and, on
        // success, moves to /dashboard.html, which depends on the Set-Cookie header of that login
        // response.
        val html = """
<!DOCTYPE html>
<!-- no data-palette: :root is the default ground, so the login page follows
     whatever tokens.css declares rather than pinning itself to one palette -->
<html>
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>Kiosk Login</title>
    <link rel="stylesheet" href="/tokens.css">
    <link rel="stylesheet" href="/base.css">
    <link rel="stylesheet" href="/styles.css">
    <link rel="stylesheet" href="/icons.css">
</head>
<body>
    <div class="login-page">
        <div class="login-card">
            <div class="login-header">
                <div class="login-logo"><span class="ic ic-display" style="width:28px;height:28px;background:var(--accent-ink)"></span></div>
                <h1>Display Configuration</h1>
                <p>Sign in to manage your display</p>
            </div>
            
            <div class="login-error" id="loginError">
                Invalid username or password
            </div>
            
            <form class="login-form" id="loginForm">
                <div class="login-form-group">
                    <label for="username">Username</label>
                    <input 
                        type="text" 
                        id="username" 
                        name="username" 
                        required 
                        autofocus
                        autocomplete="username">
                </div>
                
                <div class="login-form-group">
                    <label for="password">Password</label>
                    <input 
                        type="password" 
                        id="password" 
                        name="password" 
                        required
                        autocomplete="current-password">
                </div>
                
                <button type="submit" class="login-btn">Sign In</button>
            </form>
            
            <div class="login-footer">
                The username and password are set in the kiosk's settings, under System, Access.
            </div>
        </div>
    </div>

    <script>
        document.getElementById('loginForm').addEventListener('submit', async (e) => {
            e.preventDefault();
            
            const username = document.getElementById('username').value;
            const password = document.getElementById('password').value;
            const errorDiv = document.getElementById('loginError');
            const submitBtn = e.target.querySelector('button[type="submit"]');
            
            errorDiv.style.display = 'none';
            submitBtn.disabled = true;
            submitBtn.textContent = 'Signing in...';
            
            try {
                const response = await fetch('/api/login', {
                    method: 'POST',
                    headers: { 'Content-Type': 'application/json' },
                    body: JSON.stringify({ username, password })
                });
                
                const data = await response.json();
                
                if (data.success) {
                    window.location.href = '/dashboard.html';
                } else {
                    errorDiv.textContent = 'Invalid username or password';
                    errorDiv.style.display = 'block';
                    document.getElementById('password').value = '';
                    submitBtn.disabled = false;
                    submitBtn.textContent = 'Sign In';
                    document.getElementById('password').focus();
                }
            } catch (error) {
                errorDiv.textContent = 'Connection error. Please try again.';
                errorDiv.style.display = 'block';
                submitBtn.disabled = false;
                submitBtn.textContent = 'Sign In';
            }
        });
    </script>
</body>
</html>
        """.trimIndent()
        
        return newFixedLengthResponse(Response.Status.OK, "text/html", html)
    }

    /**
     * Serve the dashboard from the bundled web/index.html.
     */
    private fun serveDashboard(): Response {
        return try {
            // Read from assets folder
            val inputStream = context.assets.open("web/index.html")
            val html = inputStream.bufferedReader().use { it.readText() }
            newFixedLengthResponse(Response.Status.OK, "text/html", html)
        } catch (e: IOException) {
            // Only IOException is caught. A missing web/index.html returns 404 with a plain-text
            // body.
            newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Dashboard not found")
        }
    }

    /**
     * Serve static file from assets
     */
    private fun serveAssetFile(assetPath: String, mimeType: String): Response {
        // The whole asset is read into a String, UTF-8 by Kotlin's default. This suits text files;
        // binary assets would not survive the conversion.
        return try {
            // Read from assets folder
            val inputStream = context.assets.open(assetPath)
            val content = inputStream.bufferedReader().use { it.readText() }
            newFixedLengthResponse(Response.Status.OK, mimeType, content)
        } catch (e: IOException) {
            // The failure is logged together with the asset path, and the client gets 404.
            Log.e("ConfigWebServer", "Error loading asset: $assetPath", e)
            newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found: $assetPath")
        }
    }

    /**
     * Get installed apps
     */
    private fun getInstalledApps(): Response {
        try {
            val pm = context.packageManager
            val apps = mutableListOf<AppInfo>()
            
            // API 33 and later use the ApplicationInfoFlags overload, while older releases use the
            // int-flag call.
            val installedApps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledApplications(android.content.pm.PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledApplications(0)
            }
            
            for (appInfo in installedApps) {
                // Only include apps with launcher intents
                if (pm.getLaunchIntentForPackage(appInfo.packageName) != null) {
                    apps.add(AppInfo(
                        name = appInfo.loadLabel(pm).toString(),
                        packageName = appInfo.packageName,
                        isSystemApp = (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
                    ))
                }
            }
            
            // User apps first, then by name
            apps.sortWith(compareBy({ it.isSystemApp }, { it.name }))
            
            return newFixedLengthResponse(Response.Status.OK, "application/json", Gson().toJson(apps))
        } catch (e: Exception) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", Gson().toJson(mapOf("error" to e.message)))
        }
    }

    /**
     * Launch app
     */
    private fun launchApp(session: IHTTPSession): Response {
        return try {
            val body = HashMap<String, String>()
            session.parseBody(body)
            val payload = body["postData"]
            val json = JsonParser.parseString(payload).asJsonObject
            
            // A missing packageName field throws, and the request is answered with 500.
            val packageName = json.get("packageName").asString
            
            // Broadcast launch request
            val intent = Intent("com.syvivio.kiosk.LAUNCH_APP").setPackage(context.packageName)
            intent.putExtra("packageName", packageName)
            context.sendBroadcast(intent)
            
            newFixedLengthResponse(Response.Status.OK, "application/json", """{"success": true}""")
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", Gson().toJson(mapOf("success" to false, "error" to e.message)))
        }
    }

    /**
     * Get current configuration
     */
    private fun getConfig(): Response {
        val config = ConfigManager.loadConfig(context)
        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            config.toJson()
        )
    }

    /**
     * Get device status
     */
    private fun getDeviceStatus(): Response {
        val status = DeviceController.getDeviceStatus(context)
        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            status.toJson()
        )
    }

    /**
     * Update configuration
     */
    private fun updateConfig(session: IHTTPSession): Response {
        return try {
            val body = HashMap<String, String>()
            session.parseBody(body)

            // This branch answers with text/plain, unlike the JSON error bodies used by the other
            // writers.
            val payload = body["postData"] ?: return newFixedLengthResponse(
                Response.Status.BAD_REQUEST,
                "text/plain",
                "No data"
            )

            // fromJson returns null for a payload it cannot turn into a configuration.
            val config = KioskConfig.fromJson(payload) ?: return newFixedLengthResponse(
                Response.Status.BAD_REQUEST,
                "application/json",
                """{"success": false, "error": "Malformed configuration payload"}"""
            )
            // The config is saved before the system settings are applied and before the broadcast,
            // so receivers read the new config.
            ConfigManager.saveConfig(context, config)
            
            // Apply screen timeout via system settings
            applySystemSettings(config)
            
            // Notify activity that config changed
            val intent = Intent("com.syvivio.kiosk.CONFIG_CHANGED").setPackage(context.packageName)
            context.sendBroadcast(intent)

            newFixedLengthResponse(
                Response.Status.OK,
                "application/json",
                """{"success": true}"""
            )
        } catch (e: Exception) {
            // The error body is the bare exception message as plain text.
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                e.message
            )
        }
    }

    /**
     * Reload web page
     */
    private fun reloadPage(): Response {
        // Reload and sleep only broadcast and return success at once. Another component does the
        // actual work.
        val intent = Intent("com.syvivio.kiosk.RELOAD_PAGE").setPackage(context.packageName)
        context.sendBroadcast(intent)
        
        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            """{"success": true}"""
        )
    }

    /**
     * Sleep device
     */
    private fun sleepDevice(): Response {
        val intent = Intent("com.syvivio.kiosk.SLEEP_DEVICE").setPackage(context.packageName)
        context.sendBroadcast(intent)
        
        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            """{"success": true}"""
        )
    }

    /**
     * Set brightness
     */
    private fun setBrightness(session: IHTTPSession): Response {
        return try {
            val body = HashMap<String, String>()
            session.parseBody(body)

            val payload = body["postData"]
            val json = JsonParser.parseString(payload).asJsonObject
            // The value is passed through to the system setting and the config without any range
            // check in this method.
            val brightness = json.get("brightness").asInt

            // Without write-settings permission the request returns 403, and neither the system
            // setting nor the config is changed.
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    brightness
                )
                
                // Save to config
                val config = ConfigManager.loadConfig(context)
                // The value is stored in the config only after the system write has gone through,
                // so the two stay in step.
                config.brightness = brightness
                ConfigManager.saveConfig(context, config)
                
                // Broadcast brightness change
                val intent = Intent("com.syvivio.kiosk.BRIGHTNESS_CHANGED").setPackage(context.packageName)
                intent.putExtra("brightness", brightness)
                context.sendBroadcast(intent)

                newFixedLengthResponse(
                    Response.Status.OK,
                    "application/json",
                    """{"success": true}"""
                )
            } else {
                newFixedLengthResponse(
                    Response.Status.FORBIDDEN,
                    "application/json",
                    """{"success": false, "error": "Write settings permission required"}"""
                )
            }
        } catch (e: Exception) {
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                e.message
            )
        }
    }

    /**
     * Request permissions
     */
    private fun requestPermissions(): Response {
        // Only a broadcast; any permission prompt is left to its receiver.
        val intent = Intent("com.syvivio.kiosk.REQUEST_PERMISSIONS").setPackage(context.packageName)
        context.sendBroadcast(intent)
        
        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            """{"success": true}"""
        )
    }

    /**
     * Apply system settings from config
     */
    private fun applySystemSettings(config: KioskConfig) {
        try {
            if (Settings.System.canWrite(context)) {
                // Set screen timeout
                val timeoutMillis = if (config.screenTimeout > 0) {
                    config.screenTimeout * 1000
                } else {
                    // Set to maximum (never sleep)
                    Int.MAX_VALUE
                }
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.SCREEN_OFF_TIMEOUT,
                    timeoutMillis
                )
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed, so updateConfig still reports success when this
            // step fails or lacks permission.
            Log.e("ConfigWebServer", "Failed to apply system settings", e)
        }
    }
}
