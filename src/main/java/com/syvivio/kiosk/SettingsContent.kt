/*
 * Builds the whole settings panel as plain data: four tabs of titled sections, each holding rows
 * whose get and set lambdas read and write fields of the passed KioskConfig, plus action rows that
 * only invoke the callbacks passed in. Nothing is drawn or saved here. Because the lambdas capture
 * config, status and the callbacks, a row reads the current config value each time its getter
 * runs, and an edit changes the config object in place. Sections are built first as locals, then
 * grouped into tabs, and the returned list fixes the tab order. Building has one side effect: each
 * listed external display with no stored settings gets a new entry appended to
 * config.display.externalDisplays.
 */
package com.syvivio.kiosk

import com.syvivio.kiosk.ui.SettingRow
import com.syvivio.kiosk.ui.SettingSection
import com.syvivio.kiosk.ui.SettingsTab

/**
 * Every setting the panel has, as data.
 *
 * Each row reads from and writes to [config] directly; the actions hand the
 * work to the callbacks passed in.
 */
fun buildSettingsTabs(
    config: KioskConfig,
    status: DeviceStatus,
    onOpenWebConfig: () -> Unit,
    onChangeLauncher: () -> Unit,
    onGrantPermissions: () -> Unit,
    onOpenAppDrawer: () -> Unit,
    onThemeModeChanged: (ThemeMode) -> Unit,
    onExportConfig: () -> Unit,
    onImportConfig: () -> Unit,
    onSetAsHome: () -> Unit,
    onPickAllowedApps: () -> Unit,
    externalDisplays: List<Pair<String, String>> = emptyList(),
    onDesignLayout: (String) -> Unit = {},
    onOpenLayouts: () -> Unit = {},
    onOpenNetworkSettings: (String) -> Unit = {},
    networkLinks: List<NetworkInfoProvider.Link> = emptyList()
): List<SettingsTab> {

    // Built first but placed in the Display tab, between orientation and power. It holds a single
    // action row, and it is the only row that uses onOpenLayouts, which stays a no-op when the
    // caller omits it.
    val screens = SettingSection(
        title = "Screens and layouts",
        description = "Compose what each screen shows from widgets, and choose which layout goes where.",
        rows = listOf(
            SettingRow.Action(
                "action.screens_and_layouts",
                "Screens and layouts",
                "Design layouts and assign them to the built-in display or any attached screen.",
                R.drawable.ic_display,
                onClick = onOpenLayouts,
            ),
        ),
    )

    // Three free-text rows that write straight into string fields of config.admin and
    // config.general. The set lambdas store exactly what was typed, with no trimming and no URL
    // check, so a cleared Display URL is stored as an empty string. Only the title row passes
    // placeholder by name and skips the description.
    val identity = SettingSection(
        title = "Identity",
        description = "How this panel names itself and what it shows.",
        rows = listOf(
            SettingRow.Input(
                "admin.deviceName", "Device name", "Shown in the toolbar and in the web panel.",
                "Kiosk display", get = { config.admin.deviceName }, set = { config.admin.deviceName = it },
            ),
            SettingRow.Input(
                "general.kioskTitle", "Kiosk title", placeholder = "Acme Kiosk",
                get = { config.general.kioskTitle }, set = { config.general.kioskTitle = it },
            ),
            SettingRow.Input(
                "general.kioskUrl", "Display URL",
                "The page this panel shows. Left empty, the welcome screen stays up.",
                "https://example.com",
                get = { config.general.kioskUrl }, set = { config.general.kioskUrl = it },
            ),
        ),
    )

    // Numeric rows parse with toIntOrNull and fall back to 0, so a blank or non-numeric entry such
    // as abc stores 0, the value the descriptions say turns a trigger off. A negative entry such
    // as -5 parses and is stored as it is, because nothing clamps it. The idle choice round-trips
    // through the enum: get lowercases the enum name, so SCREEN_OFF shows as the option key
    // screen_off, and set maps each key back by a when, storing RELOAD for any key it does not
    // recognise.
    val reload = SettingSection(
        title = "Refresh",
        description = "When the page is fetched again. The three triggers are independent: a dashboard nobody touches needs the interval, a panel people use needs the idle timer.",
        rows = listOf(
            SettingRow.Input(
                "general.reload.intervalSeconds", "Reload every (seconds)",
                "Fixed interval, regardless of activity. 0 turns it off.", "0", true,
                get = { config.general.reload.intervalSeconds.toString() },
                set = { config.general.reload.intervalSeconds = it.toIntOrNull() ?: 0 },
            ),
            SettingRow.Input(
                "general.reload.idleSeconds", "Idle before acting (seconds)",
                "How long with nobody touching the panel. 0 turns it off.", "0", true,
                get = { config.general.reload.idleSeconds.toString() },
                set = { config.general.reload.idleSeconds = it.toIntOrNull() ?: 0 },
            ),
            SettingRow.Choice(
                "general.reload.idleAction", "When idle",
                "Reloading is not always right — a lobby panel may want the screen off.",
                listOf(
                    SettingRow.Choice.Option("reload", "Reload"),
                    SettingRow.Choice.Option("home", "Home"),
                    SettingRow.Choice.Option("screensaver", "Saver"),
                    SettingRow.Choice.Option("screen_off", "Screen off"),
                    SettingRow.Choice.Option("nothing", "Nothing"),
                ),
                get = { config.general.reload.idleAction.name.lowercase() },
                set = {
                    config.general.reload.idleAction = when (it) {
                        "screen_off" -> IdleAction.SCREEN_OFF
                        "screensaver" -> IdleAction.SCREENSAVER
                        "home" -> IdleAction.HOME
                        "nothing" -> IdleAction.NOTHING
                        else -> IdleAction.RELOAD
                    }
                },
            ),
            SettingRow.Toggle(
                "general.reload.reloadCurrentPage", "Reload the current page",
                "Off returns to the start URL, which is usually what a kiosk should do.",
                get = { config.general.reload.reloadCurrentPage },
                set = { config.general.reload.reloadCurrentPage = it },
            ),
            SettingRow.Toggle(
                "general.reload.skipIfOnStartUrl", "Skip if already on the start page",
                "Stops a dashboard being re-fetched when it is already showing the right page.",
                get = { config.general.reload.skipIfOnStartUrl },
                set = { config.general.reload.skipIfOnStartUrl = it },
            ),
        ),
    )

    // errorRetrySeconds falls back to 30 when the text does not parse, the same value as its
    // placeholder, while startupDelaySeconds falls back to 0. The screen-wake toggle writes
    // config.general.reloadOnScreenOn, not a field under config.general.reload like the other rows
    // in this section.
    val resilience = SettingSection(
        title = "Recovery",
        description = "How the panel gets itself back after a network or page failure — the paths that matter when nobody is in the building.",
        rows = listOf(
            SettingRow.Toggle(
                "general.reload.onNetworkReconnect", "Reload when the network returns",
                "Recovers a panel that lost the link, e.g. after a switch reboot.",
                get = { config.general.reload.onNetworkReconnect },
                set = { config.general.reload.onNetworkReconnect = it },
            ),
            SettingRow.Toggle(
                "general.reload.afterPageError", "Retry after a page error",
                "Otherwise an error page stays up until someone walks over to it.",
                get = { config.general.reload.afterPageError },
                set = { config.general.reload.afterPageError = it },
            ),
            SettingRow.Input(
                "general.reload.errorRetrySeconds", "Retry after (seconds)", placeholder = "30", numeric = true,
                get = { config.general.reload.errorRetrySeconds.toString() },
                set = { config.general.reload.errorRetrySeconds = it.toIntOrNull() ?: 30 },
            ),
            SettingRow.Input(
                "general.reload.startupDelaySeconds", "Delay the first load (seconds)",
                "Waits at boot so the panel is not racing DHCP and showing an error for the first few seconds of every power cycle.",
                "0", true,
                get = { config.general.reload.startupDelaySeconds.toString() },
                set = { config.general.reload.startupDelaySeconds = it.toIntOrNull() ?: 0 },
            ),
            SettingRow.Toggle(
                "general.reloadOnScreenOn", "Reload when the screen wakes",
                "Fetch fresh content the moment the panel comes back on.",
                get = { config.general.reloadOnScreenOn },
                set = { config.general.reloadOnScreenOn = it },
            ),
        ),
    )

    // Four independent toggles, each bound to one boolean under config.general.reload. This
    // section only stores the switches. Deciding when a cache, storage, cookie or history clear
    // actually runs is not done here.
    val reloadClearing = SettingSection(
        title = "Clear on reload",
        description = "What gets wiped each time the page is fetched again. Four separate switches because they cost very different things — dropping cookies signs the panel out of whatever it was logged in to.",
        rows = listOf(
            SettingRow.Toggle(
                "general.reload.clearCache", "Cache",
                "Forces a genuinely fresh fetch. Slower, but defeats stale content.",
                get = { config.general.reload.clearCache },
                set = { config.general.reload.clearCache = it },
            ),
            SettingRow.Toggle(
                "general.reload.clearWebStorage", "Web storage", "localStorage and IndexedDB.",
                get = { config.general.reload.clearWebStorage },
                set = { config.general.reload.clearWebStorage = it },
            ),
            SettingRow.Toggle(
                "general.reload.clearCookies", "Cookies", "Ends any session the page was holding.",
                get = { config.general.reload.clearCookies },
                set = { config.general.reload.clearCookies = it },
            ),
            SettingRow.Toggle(
                "general.reload.clearHistory", "History", "Stops Back walking to whatever the last visitor was looking at.",
                get = { config.general.reload.clearHistory },
                set = { config.general.reload.clearHistory = it },
            ),
        ),
    )

    // The General tab lists the four sections above first, then builds the Network section inline
    // from status and networkLinks. Its rows are Info rows with no setter. For the Wi-Fi row the
    // text and the tint are lambdas read whenever the row asks, but the icon is picked once, here,
    // from wifiConnected at build time. flatMap adds one or two rows per link, and listOfNotNull
    // drops the action when systemIntent returns null: two links where only one has a system
    // screen give three rows. Row keys embed link.kind, so two links of the same kind share keys.
    val general = SettingsTab(
        title = "General",
        sections = listOf(
            identity, reload, resilience, reloadClearing,
            SettingSection(
                title = "Network",
                description = "Read-only. Shown here because the panel has no other way to report it.",
                rows = listOf(
                    SettingRow.Info("status.ipAddress", "IP address", { status.ipAddress }),
                    SettingRow.Info(
                        "status.wifiConnected", "Wi-Fi",
                        { if (status.wifiConnected) "Connected" else "Disconnected" },
                        if (status.wifiConnected) R.drawable.ic_check else R.drawable.ic_close,
                        { if (status.wifiConnected) R.attr.tokenSuccess else R.attr.tokenDanger },
                    ),
                ) + networkLinks.flatMap { link ->
                    // Each link with its state; a link with a system screen also gets a row that opens it.
                    listOfNotNull(
                        SettingRow.Info(
                            "status.network.${link.kind}", link.label, { link.detail },
                            if (link.connected) R.drawable.ic_check else R.drawable.ic_close,
                            { if (link.connected) R.attr.tokenSuccess else R.attr.tokenDanger },
                        ),
                        NetworkInfoProvider.systemIntent(link.kind)?.let {
                            // The intent from systemIntent is only checked for null here and is
                            // not passed on. The click hands link.kind to onOpenNetworkSettings,
                            // which stays a no-op if the caller omits it.
                            SettingRow.Action(
                                "action.network.${link.kind}", "${link.label} settings",
                                "Open the system screen for this connection.", R.drawable.ic_globe,
                                onClick = { onOpenNetworkSettings(link.kind) },
                            )
                        },
                    )
                },
            ),
        ),
    )

    // The option keys are the lowercased ThemeMode names, so DARK, LIGHT and AUTO show as dark,
    // light and auto, and any other key is stored as DARK. The setter assigns
    // config.display.themeMode before calling onThemeModeChanged, so a callback that reads the
    // config already sees the new mode.
    val appearance = SettingSection(
        title = "Appearance",
        description = "The ground the interface is drawn on.",
        rows = listOf(
            SettingRow.Choice(
                "display.themeMode", "Theme",
                "Dark suits a panel that is lit all day. Automatic follows the device.",
                listOf(
                    SettingRow.Choice.Option("dark", "Dark"),
                    SettingRow.Choice.Option("light", "Light"),
                    SettingRow.Choice.Option("auto", "Auto"),
                ),
                get = { config.display.themeMode.name.lowercase() },
                set = {
                    val mode = when (it) {
                        "light" -> ThemeMode.LIGHT
                        "auto" -> ThemeMode.AUTO
                        else -> ThemeMode.DARK
                    }
                    config.display.themeMode = mode
                    // Tells the caller about the new mode right away.
                    onThemeModeChanged(mode)
                },
            ),
        ),
    )

    // The lock toggle and the angle choice are separate fields. Picking an angle does not turn the
    // lock on, and turning the lock off leaves the stored angle as it was.
    val orientation = SettingSection(
        title = "Orientation",
        description = "Which way up the panel is mounted.",
        rows = listOf(
            SettingRow.Toggle(
                "display.lockScreenOrientation", "Lock the orientation",
                "Off follows the sensor. A mounted panel should be locked, or a passer-by tilting it re-lays out the page.",
                get = { config.display.lockScreenOrientation },
                set = { config.display.lockScreenOrientation = it },
            ),
            SettingRow.Choice(
                "display.orientation", "Locked to",
                "Angles are relative to the device's natural orientation, so on a " +
                    "natively-landscape tablet 0 is landscape. Keep current holds whatever is on screen now.",
                listOf(
                    SettingRow.Choice.Option("rotation_0", "0"),
                    SettingRow.Choice.Option("rotation_90", "90"),
                    SettingRow.Choice.Option("rotation_180", "180"),
                    SettingRow.Choice.Option("rotation_270", "270"),
                    SettingRow.Choice.Option("locked", "Keep current"),
                ),
                get = {
                    when (config.display.orientation) {
                        // The enum is read with more values than the picker offers. LANDSCAPE
                        // shares the 90 key with ROTATION_90, and the set branch below writes only
                        // the ROTATION values or LOCKED, so saving the picker turns a stored
                        // LANDSCAPE into ROTATION_90.
                        ScreenOrientation.ROTATION_90, ScreenOrientation.LANDSCAPE -> "rotation_90"
                        // REVERSE_PORTRAIT shares the 180 key with ROTATION_180, and saving the
                        // picker stores ROTATION_180 in its place.
                        ScreenOrientation.ROTATION_180, ScreenOrientation.REVERSE_PORTRAIT -> "rotation_180"
                        // REVERSE_LANDSCAPE shares the 270 key with ROTATION_270, and saving the
                        // picker stores ROTATION_270 in its place.
                        ScreenOrientation.ROTATION_270, ScreenOrientation.REVERSE_LANDSCAPE -> "rotation_270"
                        // LOCKED maps to the Keep current option. Every value not matched above,
                        // ROTATION_0 included, shows as the 0 option, and the setter also turns
                        // any unknown key into ROTATION_0.
                        ScreenOrientation.LOCKED -> "locked"
                        else -> "rotation_0"
                    }
                },
                set = {
                    config.display.orientation = when (it) {
                        "rotation_90" -> ScreenOrientation.ROTATION_90
                        "rotation_180" -> ScreenOrientation.ROTATION_180
                        "rotation_270" -> ScreenOrientation.ROTATION_270
                        "locked" -> ScreenOrientation.LOCKED
                        else -> ScreenOrientation.ROTATION_0
                    }
                },
            ),
        ),
    )

    // Brightness falls back to -1 when the text does not parse, the value its description reserves
    // for leaving the device setting alone. A number outside 0-255, such as 300, is stored
    // unchanged because the setter has no range check. The two Time rows pass their values
    // straight through to wakeAt and sleepAt, and this code does not compare them with each other.
    val power = SettingSection(
        title = "Screen and power",
        description = "A wall panel is on for months, so the settings that matter are the ones deciding when it is not.",
        rows = listOf(
            SettingRow.Toggle(
                "display.power.keepScreenOn", "Keep the screen on",
                "Off lets the device sleep on its own schedule.",
                get = { config.display.power.keepScreenOn },
                set = { config.display.power.keepScreenOn = it },
            ),
            SettingRow.Input(
                "display.power.brightness", "Brightness (0-255)", "-1 leaves the device setting alone.", "-1", true,
                get = { config.display.power.brightness.toString() },
                set = { config.display.power.brightness = it.toIntOrNull() ?: -1 },
            ),
            SettingRow.Time(
                "display.power.wakeAt", "Wake at", "The panel turns itself on at this time.", "No schedule",
                get = { config.display.power.wakeAt }, set = { config.display.power.wakeAt = it },
            ),
            SettingRow.Time(
                "display.power.sleepAt", "Sleep at", "The panel blanks itself at this time.", "No schedule",
                get = { config.display.power.sleepAt }, set = { config.display.power.sleepAt = it },
            ),
            SettingRow.Toggle(
                "display.power.wakeOnPowerConnect", "Wake when power connects",
                "Brings the panel back after a building power cut.",
                get = { config.display.power.wakeOnPowerConnect },
                set = { config.display.power.wakeOnPowerConnect = it },
            ),
        ),
    )

    // A section per external display, keyed by display key and titled by
    // its name.
    val externalSections = externalDisplays.map { (key, name) ->
        // Reuse the stored settings for this display, or add new ones to
        // config so the rows have something to edit.
        val settings = config.display.externalDisplays.find { it.displayKey == key }
            ?: ExternalDisplaySettings(key, name).also { config.display.externalDisplays.add(it) }
        // The section is titled with the display's name, and every row key embeds the display key:
        // key d2 gives externalDisplay.d2.url, so rows for different screens never share a key.
        // The lambdas capture the settings object found or created above, so each edit lands on
        // that entry of config.display.externalDisplays. zoomPercent falls back to 100 when the
        // text does not parse. The layout action only passes the key to onDesignLayout, which
        // stays a no-op when the caller omits it.
        SettingSection(
            name,
            "An external screen. It is driven separately from the built-in display.",
            rows = listOf(
                SettingRow.Toggle(
                    "externalDisplay.$key.enabled", "Use this screen", "Off leaves it blank.",
                    get = { settings.enabled }, set = { settings.enabled = it },
                ),
                SettingRow.Toggle(
                    "externalDisplay.$key.mirrorPrimary", "Show the same page as the main display",
                    "Off lets this screen have a URL of its own.",
                    get = { settings.mirrorPrimary }, set = { settings.mirrorPrimary = it },
                ),
                SettingRow.Input(
                    "externalDisplay.$key.url", "Page for this screen", "Used when the mirror switch is off.",
                    "https://example.com/board",
                    get = { settings.url }, set = { settings.url = it },
                ),
                // Compose this screen from widgets — a page, a clock, weather.
                // A layout replaces the single URL above.
                SettingRow.Action(
                    "action.design_layout.$key", "Design the layout",
                    "Compose this screen from widgets — a page, a clock, weather. A layout replaces the single page above.",
                    R.drawable.ic_apps,
                    onClick = { onDesignLayout(key) },
                ),
                SettingRow.Input(
                    "externalDisplay.$key.zoomPercent", "Zoom (percent)",
                    "A monitor across a room usually wants more than 100.", "100", true,
                    get = { settings.zoomPercent.toString() },
                    set = { settings.zoomPercent = it.toIntOrNull() ?: 100 },
                ),
            ),
        )
    }

    // Built as a mutable list so the external display sections, whose count is known only at run
    // time, can be spliced into the middle of the fixed sections.
    val displaySections = mutableListOf<SettingSection>()
    // Display tab order follows these calls: appearance, orientation, the screens and layouts
    // section built at the top, and power.
    displaySections.add(appearance)
    displaySections.add(orientation)
    displaySections.add(screens)
    displaySections.add(power)
    // One section per external display, in the order externalDisplays lists them. An empty list
    // adds nothing, and the screen saver then follows power directly.
    displaySections.addAll(externalSections)
    // The screen saver section comes last and is built inline. Its timeout falls back to 0 when
    // the text does not parse, while the placeholder shows 5.
    displaySections.add(
        SettingSection(
            "Screen saver", "What the panel shows when nobody has touched it.",
            rows = listOf(
                SettingRow.Toggle(
                    "display.screenSaver.enabled", "Enable screen saver",
                    get = { config.display.screenSaver.enabled },
                    set = { config.display.screenSaver.enabled = it },
                ),
                SettingRow.Input(
                    "display.screenSaver.timeoutMinutes", "Idle before it starts (minutes)",
                    placeholder = "5", numeric = true,
                    get = { config.display.screenSaver.timeoutMinutes.toString() },
                    set = { config.display.screenSaver.timeoutMinutes = it.toIntOrNull() ?: 0 },
                ),
            ),
        ),
    )
    // SettingsTab is called with positional arguments here: the title and the list built above.
    val display = SettingsTab("Display", displaySections)

    // The Content tab has four sections made only of toggles and text inputs over
    // config.pageContent and config.toolbar, with no callbacks. The allowed and blocked URL rows
    // store the whole multi-line text as one string. Splitting it into patterns and matching them
    // against URLs are not done here, and the second row passes no placeholder.
    val content = SettingsTab(
        title = "Content",
        sections = listOf(
            SettingSection(
                title = "Web content",
                description = "What the page inside the kiosk is allowed to do.",
                rows = listOf(
                    SettingRow.Toggle(
                        "pageContent.enableJavaScript", "JavaScript", "Off breaks most modern pages. On is the default for a reason.",
                        get = { config.pageContent.enableJavaScript },
                        set = { config.pageContent.enableJavaScript = it },
                    ),
                    SettingRow.Toggle(
                        "pageContent.pageZooming", "Pinch to zoom",
                        get = { config.pageContent.pageZooming },
                        set = { config.pageContent.pageZooming = it },
                    ),
                    SettingRow.Toggle(
                        "pageContent.preventUploads", "Block file uploads",
                        "Stops the page opening a file picker, which is a way out of the kiosk.",
                        get = { config.pageContent.preventUploads },
                        set = { config.pageContent.preventUploads = it },
                    ),
                    SettingRow.Toggle(
                        "pageContent.ignoreCertificateErrors", "Ignore certificate errors",
                        "Only for a panel on a closed network with a self-signed certificate.",
                        get = { config.pageContent.ignoreCertificateErrors },
                        set = { config.pageContent.ignoreCertificateErrors = it },
                    ),
                ),
            ),
            SettingSection(
                title = "Allowed pages",
                description = "Which URLs this panel may open. Without a list, one link on your page walks a visitor off to the open web and the panel is a browser.",
                rows = listOf(
                    SettingRow.Input(
                        "pageContent.allowedUrls", "Allowed URLs",
                        "One pattern per line. Wildcards are allowed, e.g. a star before " +
                            "a domain to cover its subdomains. Empty means no restriction.",
                        "*.example.com",
                        get = { config.pageContent.allowedUrls }, set = { config.pageContent.allowedUrls = it },
                    ),
                    SettingRow.Input(
                        "pageContent.blockedUrls", "Blocked URLs",
                        "Checked before the allow list, so it always wins.",
                        get = { config.pageContent.blockedUrls }, set = { config.pageContent.blockedUrls = it },
                    ),
                    SettingRow.Toggle(
                        "pageContent.redirectBlockedToStart", "Send blocked pages home",
                        "On returns to the start URL. Off just refuses to navigate.",
                        get = { config.pageContent.redirectBlockedToStart },
                        set = { config.pageContent.redirectBlockedToStart = it },
                    ),
                ),
            ),
            SettingSection(
                title = "Browser behaviour",
                description = "How the WebView presents itself and what it may hand to other apps.",
                rows = listOf(
                    SettingRow.Toggle(
                        "pageContent.desktopMode", "Desktop mode",
                        "Send a desktop user agent, for sites that serve a cut-down mobile view.",
                        get = { config.pageContent.desktopMode }, set = { config.pageContent.desktopMode = it },
                    ),
                    SettingRow.Toggle(
                        "pageContent.allowDownloads", "Allow downloads",
                        "A download hands the file to another app, which is a way off the panel.",
                        get = { config.pageContent.allowDownloads }, set = { config.pageContent.allowDownloads = it },
                    ),
                    SettingRow.Toggle(
                        "pageContent.allowPopups", "Allow pop-up windows",
                        "A pop-up has no toolbar, no URL policy and no way back.",
                        get = { config.pageContent.allowPopups }, set = { config.pageContent.allowPopups = it },
                    ),
                    SettingRow.Input(
                        "pageContent.customErrorUrl", "Custom offline page",
                        "Shown instead of the built-in card when content is unreachable.", "https://example.com/offline.html",
                        get = { config.pageContent.customErrorUrl }, set = { config.pageContent.customErrorUrl = it },
                    ),
                ),
            ),
            SettingSection(
                title = "Toolbar",
                description = "The controls that appear when the panel is swiped down.",
                rows = listOf(
                    SettingRow.Toggle(
                        "toolbar.alwaysHideToolbar", "Always hide the toolbar",
                        get = { config.toolbar.alwaysHideToolbar },
                        set = { config.toolbar.alwaysHideToolbar = it },
                    ),
                    SettingRow.Toggle(
                        "toolbar.showToolbarOnSwipeDown", "Show it on swipe down",
                        get = { config.toolbar.showToolbarOnSwipeDown },
                        set = { config.toolbar.showToolbarOnSwipeDown = it },
                    ),
                    SettingRow.Toggle(
                        "toolbar.browserControls.refreshButton", "Refresh button",
                        get = { config.toolbar.browserControls.refreshButton },
                        set = { config.toolbar.browserControls.refreshButton = it },
                    ),
                ),
            ),
        ),
    )

    // The System tab has four sections: lockdown, hardware, access and device. revealSeconds falls
    // back to 5 when the text does not parse. The admin PIN row shows config.adminPin only while
    // config.admin.adminPin is empty, but it writes only to config.admin.adminPin, so once a value
    // is saved the fallback stops applying, and this screen never changes the top-level field.
    // Each device action forwards its click to one of the callbacks passed in. Change launcher
    // passes its handler positionally after an extra flag.
    val system = SettingsTab(
        title = "System",
        sections = listOf(
            SettingSection(
                title = "Lockdown",
                description = "What the panel hides and what it guards. These are the settings that make it a kiosk rather than a tablet.",
                rows = listOf(
                    SettingRow.Toggle(
                        "admin.lockdown.hideStatusBar", "Hide the status bar", "Also keeps the notification shade out of reach.",
                        get = { config.admin.lockdown.hideStatusBar },
                        set = { config.admin.lockdown.hideStatusBar = it },
                    ),
                    SettingRow.Toggle(
                        "admin.lockdown.hideNavigationBar", "Hide the navigation bar", "Back, home and recents, or the gesture pill.",
                        get = { config.admin.lockdown.hideNavigationBar },
                        set = { config.admin.lockdown.hideNavigationBar = it },
                    ),
                    SettingRow.Toggle(
                        "admin.lockdown.requirePinForExit", "Require the PIN to leave",
                        "Ask for the admin PIN before the app drawer, the launcher picker or the web panel.",
                        get = { config.admin.lockdown.requirePinForExit },
                        set = { config.admin.lockdown.requirePinForExit = it },
                    ),
                    SettingRow.Toggle(
                        "admin.lockdown.showOverLockscreen", "Show over the lock screen",
                        "Keep the kiosk visible and wake the panel when the device locks.",
                        get = { config.admin.lockdown.showOverLockscreen },
                        set = { config.admin.lockdown.showOverLockscreen = it },
                    ),
                    SettingRow.Input(
                        "admin.lockdown.revealSeconds", "Reveal the bars for (seconds)",
                        "How long the bars linger after a deliberate reveal. Android always " +
                            "allows the swipe; this decides how quickly they go back.", "5", true,
                        get = { config.admin.lockdown.revealSeconds.toString() },
                        set = { config.admin.lockdown.revealSeconds = it.toIntOrNull() ?: 5 },
                    ),
                ),
            ),
            SettingSection(
                title = "Hardware",
                description = "Restrictions the window and key handling can enforce without device-owner provisioning.",
                rows = listOf(
                    SettingRow.Toggle(
                        "admin.lockdown.launchOnBoot", "Launch on boot",
                        "Brings the panel up after a power cut or an overnight update.",
                        get = { config.admin.lockdown.launchOnBoot },
                        set = { config.admin.lockdown.launchOnBoot = it },
                    ),
                    SettingRow.Toggle(
                        "admin.lockdown.restartAfterCrash", "Restart after a crash",
                        "Relaunch rather than dropping the visitor to the launcher.",
                        get = { config.admin.lockdown.restartAfterCrash },
                        set = { config.admin.lockdown.restartAfterCrash = it },
                    ),
                    SettingRow.Toggle(
                        "admin.lockdown.disableVolumeKeys", "Disable the volume keys",
                        "Stops a passer-by turning a public panel up.",
                        get = { config.admin.lockdown.disableVolumeKeys },
                        set = { config.admin.lockdown.disableVolumeKeys = it },
                    ),
                    SettingRow.Toggle(
                        "admin.lockdown.blockScreenshots", "Block screenshots",
                        "Also hides the panel from the recents thumbnail and screen recording.",
                        get = { config.admin.lockdown.blockScreenshots },
                        set = { config.admin.lockdown.blockScreenshots = it },
                    ),
                ),
            ),
            SettingSection(
                title = "Access",
                description = "The PIN guards this screen and every route out of the kiosk.",
                rows = listOf(
                    // Numeric, masked, at most four characters. An empty admin PIN
                    // shows the top-level one instead.
                    SettingRow.Input(
                        "admin.adminPin", "Admin PIN", "Four digits.", "••••", true, true, 4,
                        get = { config.admin.adminPin.ifEmpty { config.adminPin } },
                        set = { config.admin.adminPin = it },
                    ),
                    SettingRow.Input(
                        "admin.webUsername", "Web panel username", get = { config.admin.webUsername },
                        set = { config.admin.webUsername = it },
                    ),
                    SettingRow.Input(
                        "admin.webPassword", "Web panel password",
                        get = { config.admin.webPassword }, set = { config.admin.webPassword = it },
                    ),
                ),
            ),
            SettingSection(
                title = "Device",
                description = "Actions that hand control to Android. Each one is a way out of the kiosk.",
                rows = listOf(
                    SettingRow.Action("action.remote_management", "Remote management", "Open the web configuration panel in a browser.", R.drawable.ic_globe, onClick = onOpenWebConfig),
                    SettingRow.Action("action.app_drawer", "App drawer", "Launch another installed app.", R.drawable.ic_apps, onClick = onOpenAppDrawer),
                    SettingRow.Action("action.grant_permissions", "Grant permissions", "Camera, microphone, location and Bluetooth.", R.drawable.ic_shield, onClick = onGrantPermissions),
                    SettingRow.Action("action.set_as_home_app", "Set as home app", "Make this panel the launcher, so Home always returns here.", R.drawable.ic_display, onClick = onSetAsHome),
                    SettingRow.Action("action.allowed_apps", "Allowed apps", "Choose which apps appear in the drawer. Nothing is listed until you pick.", R.drawable.ic_apps, onClick = onPickAllowedApps),
                    SettingRow.Action("action.export_settings", "Export settings", "Save this configuration as a file, to restore later or clone onto another panel.", R.drawable.ic_save, onClick = onExportConfig),
                    SettingRow.Action("action.import_settings", "Import settings", "Replace this configuration from a file.", R.drawable.ic_doc, onClick = onImportConfig),
                    SettingRow.Action("action.change_launcher", "Change launcher", "Leave kiosk mode and pick a different home app.", R.drawable.ic_exit, true, onChangeLauncher),
                ),
            ),
        ),
    )

    // The returned order fixes the tab order. The screens section is built first but can only be
    // reached through the Display tab.
    return listOf(general, display, content, system)
}
