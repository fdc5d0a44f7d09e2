// Layout designer. Reads w, h, display, screens and layout from the query, as LayoutDesignerActivity builds it.
const query = new URLSearchParams(location.search);
const inApp = typeof window.KioskDesigner !== 'undefined';
const targetDisplay = query.get('display') || '';
const screens = JSON.parse(query.get('screens') || '[]');
const layout = Object.assign({
    id: '', name: 'Untitled layout',
    targetWidth: Number(query.get('w')) || 1920, targetHeight: Number(query.get('h')) || 1080,
    fitMode: 'responsive', columns: 12, rows: 8, gap: 0, widgets: []
}, JSON.parse(query.get('layout') || '{}'));

const $ = id => document.getElementById(id);

function say(text, kind) {
    $('message').textContent = text;
    $('message').className = 'message' + (kind ? ' ' + kind : '');
}

function preview() {
    const box = $('previewBox');
    KioskWidgets.renderLayout($('preview'), layout, box.clientWidth - 16, box.clientHeight - 16);
}

function numberField(label, value, onInput) {
    const wrap = document.createElement('label');
    wrap.textContent = label;
    const input = document.createElement('input');
    input.type = 'number';
    input.value = value;
    input.oninput = () => { onInput(Number(input.value) || 0); preview(); };
    wrap.append(input);
    return wrap;
}

function renderWidgets() {
    const list = $('widgets');
    list.innerHTML = '';
    layout.widgets.forEach((widget, index) => {
        const box = document.createElement('div');
        box.className = 'widget-editor';
        const type = document.createElement('select');
        for (const [id, t] of Object.entries(KioskWidgets.types)) type.append(new Option(t.label, id));
        type.value = widget.type || 'web';
        type.onchange = () => { widget.type = type.value; widget.settings = {}; renderWidgets(); };
        const place = document.createElement('div');
        place.className = 'grid4';
        for (const key of ['x', 'y', 'w', 'h']) place.append(numberField(key, widget[key], v => { widget[key] = v; }));
        box.append(type, place);
        for (const setting of (KioskWidgets.types[widget.type || 'web'] || { settings: [] }).settings) {
            const wrap = document.createElement('label');
            wrap.textContent = setting.label;
            const input = document.createElement('input');
            input.type = 'text';
            input.placeholder = setting.placeholder || '';
            input.value = (widget.settings || {})[setting.key] || '';
            input.onchange = () => { widget.settings = Object.assign({}, widget.settings, { [setting.key]: input.value }); preview(); };
            wrap.append(input);
            box.append(wrap);
        }
        const remove = document.createElement('button');
        remove.textContent = 'Remove';
        remove.className = 'danger';
        remove.onclick = () => { layout.widgets.splice(index, 1); renderWidgets(); };
        box.append(remove);
        list.append(box);
    });
    preview();
}

// A screen is checked when it shows this layout, or is the display the designer was opened for.
function renderScreens() {
    const list = $('screens');
    for (const screen of screens) {
        const wrap = document.createElement('label');
        wrap.className = 'screen-choice';
        const box = document.createElement('input');
        box.type = 'checkbox';
        box.value = screen.key;
        box.checked = (layout.id !== '' && screen.attached === layout.id) || (targetDisplay !== '' && screen.key === targetDisplay);
        wrap.append(box, screen.label);
        list.append(wrap);
    }
    if (screens.length === 0) list.textContent = 'No screens were passed to the designer.';
}

$('name').value = layout.name;
$('name').oninput = () => { layout.name = $('name').value; };
$('fitMode').value = layout.fitMode;
$('fitMode').onchange = () => { layout.fitMode = $('fitMode').value; preview(); };
for (const key of ['columns', 'rows', 'gap']) {
    $(key).value = layout[key];
    $(key).oninput = () => { layout[key] = Number($(key).value) || 0; preview(); };
}
$('addWidget').onclick = () => {
    layout.widgets.push({ id: 'w' + Date.now(), type: 'web', x: 0, y: 0, w: Math.max(1, Math.floor(layout.columns / 2)), h: Math.max(1, Math.floor(layout.rows / 2)), settings: {} });
    renderWidgets();
};

$('save').onclick = async () => {
    const attachTo = [...document.querySelectorAll('#screens input:checked')].map(box => box.value);
    const response = await fetch('/api/layout', {
        method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify({ layout, attachTo })
    });
    if (response.status === 401) { window.location.href = '/'; return; }
    const result = await response.json();
    if (result.success) {
        layout.id = result.id;
        say('Saved as ' + result.id + '.', 'ok');
    } else {
        say('Not saved: ' + result.error, 'error');
    }
};

// Inside the app the designer closes through the bridge; in a browser it stays, with a link back.
$('close').style.display = inApp ? '' : 'none';
$('close').onclick = () => KioskDesigner.close();
$('back').style.display = inApp ? 'none' : '';
addEventListener('resize', preview);
renderScreens();
renderWidgets();
