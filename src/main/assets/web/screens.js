// Screens page: which layout each screen shows, and the saved layouts.

// Inside the app the page runs in LayoutDesignerActivity, which offers the KioskDesigner bridge.
const inApp = typeof window.KioskDesigner !== 'undefined';
let data = { screens: [], layouts: [] };

async function call(path, body) {
    const response = await fetch(path, body === undefined ? {} : {
        method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body)
    });
    if (response.status === 401) {
        window.location.href = '/';
        throw new Error('Not signed in');
    }
    return response.json();
}

function say(text, kind) {
    const el = document.getElementById('message');
    el.textContent = text;
    el.className = 'message' + (kind ? ' ' + kind : '');
}

// The designer's query, as LayoutDesignerActivity builds it.
function designerUrl(layout) {
    const primary = data.screens.find(s => s.primary) || {};
    const screens = data.screens.map(s => ({ key: s.key, label: s.label, attached: s.layoutId }));
    let url = '/designer.html?w=' + (primary.width || 1920) + '&h=' + (primary.height || 1080) +
        '&screens=' + encodeURIComponent(JSON.stringify(screens));
    if (layout) url += '&layout=' + encodeURIComponent(JSON.stringify(layout));
    return url;
}

function openDesigner(layout) {
    if (inApp) KioskDesigner.openLayout(layout ? layout.id : '');
    else window.location.href = designerUrl(layout);
}

async function load() {
    data = await call('/api/screens');
    const body = document.getElementById('screens');
    body.innerHTML = '';
    for (const screen of data.screens) {
        const row = document.createElement('tr');
        const name = document.createElement('td');
        name.textContent = screen.label;
        const state = document.createElement('td');
        state.textContent = screen.connected ? 'Connected' : 'Not connected';
        state.className = screen.connected ? 'state-on' : 'state-off';
        const size = document.createElement('td');
        size.textContent = screen.width && screen.height ? screen.width + ' × ' + screen.height : '—';
        const choice = document.createElement('td');
        const select = document.createElement('select');
        select.append(new Option('No layout', ''));
        for (const layout of data.layouts) select.append(new Option(layout.name, layout.id));
        select.value = screen.layoutId || '';
        select.onchange = async () => {
            const result = await call('/api/screens/assign', { screenKey: screen.key, layoutId: select.value });
            say(result.success ? 'Assigned.' : 'Failed: ' + result.error, result.success ? 'ok' : 'error');
            load();
        };
        choice.append(select);
        row.append(name, state, size, choice);
        body.append(row);
    }

    const list = document.getElementById('layouts');
    list.innerHTML = '';
    if (data.layouts.length === 0) list.textContent = 'No layouts yet.';
    for (const layout of data.layouts) {
        const row = document.createElement('div');
        row.className = 'layout-row';
        const name = document.createElement('span');
        name.className = 'name';
        name.textContent = layout.name + ' · ' + layout.widgets.length + ' widgets';
        const edit = document.createElement('button');
        edit.textContent = 'Edit';
        edit.onclick = () => openDesigner(layout);
        const remove = document.createElement('button');
        remove.textContent = 'Delete';
        remove.className = 'danger';
        remove.onclick = async () => {
            if (!confirm('Delete the layout "' + layout.name + '"?')) return;
            const result = await call('/api/layout/delete', { id: layout.id });
            say(result.success ? 'Deleted.' : 'Failed: ' + result.error, result.success ? 'ok' : 'error');
            load();
        };
        row.append(name, edit, remove);
        list.append(row);
    }
}

document.getElementById('newLayout').onclick = () => openDesigner(null);
if (inApp) document.getElementById('backLink').onclick = e => { e.preventDefault(); KioskDesigner.close(); };
load();
