// Dashboard: status, settings from the schema, commands, apps and the raw configuration.

// Every call to a protected route: a 401 sends the visitor back to the login page. A body makes it a
// POST; a string body is sent as it is, anything else as JSON, and null posts none (the routes that read
// no body must get none, or it is left on the kept-alive connection).
async function api(path, body) {
    const options = body === undefined ? {} : {
        method: 'POST', headers: { 'Content-Type': 'application/json' },
        body: body === null ? undefined : typeof body === 'string' ? body : JSON.stringify(body)
    };
    const response = await fetch(path, options);
    if (response.status === 401) {
        window.location.href = '/';
        throw new Error('Not signed in');
    }
    return response;
}

function say(id, text, kind) {
    const el = document.getElementById(id);
    el.textContent = text;
    el.className = 'message' + (kind ? ' ' + kind : '');
}

async function answer(response) {
    try { return await response.json(); } catch (e) { return { success: response.ok, error: response.statusText }; }
}

async function loadStatus() {
    const status = await (await api('/api/status')).json();
    document.getElementById('deviceName').textContent = status.deviceName;
    const labels = {
        model: 'Model', osVersion: 'System', ipAddress: 'IP address', wifiConnected: 'Network',
        batteryLevel: 'Battery', brightness: 'Brightness', orientation: 'Orientation', resolution: 'Resolution',
        uptime: 'Uptime', kioskUrl: 'Page'
    };
    const grid = document.getElementById('status');
    grid.innerHTML = '';
    for (const [key, label] of Object.entries(labels)) {
        let value = status[key];
        if (key === 'wifiConnected') value = value ? 'Connected' : 'Disconnected';
        if (key === 'batteryLevel') value = value < 0 ? 'Unknown' : value + '%' + (status.isCharging ? ' (charging)' : '');
        const cell = document.createElement('div');
        const name = document.createElement('span');
        name.textContent = label;
        cell.append(name, String(value === '' ? '—' : value));
        grid.append(cell);
    }
    document.getElementById('brightness').value = status.brightness;
}

// ── Settings, built from /api/settings/schema ──────────────────────────

let schema = null;
let currentTab = 0;

async function loadSchema() {
    schema = await (await api('/api/settings/schema')).json();
    renderTabs();
}

function renderTabs() {
    const tabs = document.getElementById('tabs');
    tabs.innerHTML = '';
    schema.tabs.forEach((tab, index) => {
        const button = document.createElement('button');
        button.textContent = tab.title;
        button.className = index === currentTab ? 'active' : '';
        button.onclick = () => { currentTab = index; renderTabs(); };
        tabs.append(button);
    });
    const sections = document.getElementById('sections');
    sections.innerHTML = '';
    for (const section of schema.tabs[currentTab].sections) {
        const box = document.createElement('div');
        box.className = 'section';
        const title = document.createElement('h3');
        title.textContent = section.title;
        const subtitle = document.createElement('p');
        subtitle.className = 'muted';
        subtitle.textContent = section.subtitle || '';
        box.append(title, subtitle);
        section.rows.forEach(row => box.append(renderRow(row)));
        sections.append(box);
    }
}

function renderRow(row) {
    const el = document.createElement('div');
    el.className = 'row';
    const text = document.createElement('div');
    text.className = 'text';
    text.textContent = row.label;
    if (row.description) {
        const small = document.createElement('small');
        small.textContent = row.description;
        text.append(small);
    }
    // The answer to a change shows here, under the setting's own label.
    const note = document.createElement('p');
    note.id = 'note-' + row.key;
    note.className = 'message';
    text.append(note);
    el.append(text);

    let control;
    switch (row.type) {
        case 'toggle':
            control = document.createElement('input');
            control.type = 'checkbox';
            control.checked = row.value;
            control.onchange = () => saveSetting(row.key, control.checked);
            break;
        case 'choice':
            control = document.createElement('select');
            for (const option of row.options) control.append(new Option(option.label, option.id));
            control.value = row.value;
            control.onchange = () => saveSetting(row.key, control.value);
            break;
        case 'info':
            control = document.createElement('span');
            control.className = 'muted';
            control.textContent = row.value;
            break;
        default: // text, number, password, time
            control = document.createElement('input');
            control.type = row.type;
            control.value = row.value;
            control.placeholder = row.hint || '';
            control.onchange = () => saveSetting(row.key, control.value);
    }
    el.append(control);
    return el;
}

async function saveSetting(key, value) {
    const result = await answer(await api('/api/settings', { [key]: value }));
    // A refused value gives way to the stored one: the tab is drawn again from the stored settings.
    if (!result.success) await loadSchema();
    say('note-' + key, result.success ? 'Saved. Theme: ' + result.themeMode : 'Not saved: ' + result.error,
        result.success ? 'ok' : 'error');
    if (result.success) loadConfig();
}

// ── Commands ───────────────────────────────────────────────────────────

async function command(path, body, done) {
    const response = await api(path, body);
    if (response.status === 403) return say('commandMessage', 'The device has not granted the write-settings permission.', 'error');
    const result = await answer(response);
    say('commandMessage', result.success ? done : 'Failed: ' + result.error, result.success ? 'ok' : 'error');
}

document.getElementById('reload').onclick = () => command('/api/reload', null, 'Page reloaded.');
document.getElementById('sleep').onclick = () => command('/api/sleep', null, 'Screen turned off.');
document.getElementById('permissions').onclick = () => command('/api/permissions/request', null, 'Permissions requested on the device.');
document.getElementById('setBrightness').onclick = () =>
    command('/api/brightness', { brightness: Number(document.getElementById('brightness').value) }, 'Brightness set.');

// ── Apps ───────────────────────────────────────────────────────────────

async function loadApps() {
    const apps = await (await api('/api/apps')).json();
    const list = document.getElementById('apps');
    list.innerHTML = '';
    if (!Array.isArray(apps) || apps.length === 0) list.textContent = 'No launchable apps.';
    for (const app of apps) {
        const row = document.createElement('div');
        row.className = 'row';
        const text = document.createElement('div');
        text.className = 'text';
        text.textContent = app.name;
        const small = document.createElement('small');
        small.textContent = app.packageName + (app.isSystemApp ? ' · system' : '');
        text.append(small);
        const launch = document.createElement('button');
        launch.textContent = 'Launch';
        launch.onclick = async () => {
            const result = await answer(await api('/api/apps/launch', { packageName: app.packageName }));
            say('appsMessage', result.success ? 'Launched ' + app.name + '.' : 'Failed: ' + result.error, result.success ? 'ok' : 'error');
        };
        row.append(text, launch);
        list.append(row);
    }
}

// ── Raw configuration ──────────────────────────────────────────────────

async function loadConfig() {
    const config = await (await api('/api/config')).json();
    document.getElementById('config').value = JSON.stringify(config, null, 2);
}

// The text is sent as typed, so the server decides whether it is a configuration.
document.getElementById('saveConfig').onclick = async () => {
    const result = await answer(await api('/api/config', document.getElementById('config').value));
    say('configMessage', result.success ? 'Configuration saved.' : 'Refused: ' + result.error, result.success ? 'ok' : 'error');
    if (result.success) { loadSchema(); loadStatus(); }
};

document.getElementById('logout').onclick = async () => {
    await fetch('/api/logout', { method: 'POST' });
    window.location.href = '/';
};

loadStatus();
loadSchema();
loadApps();
loadConfig();
