// Widget types shared by the renderer and the designer, and the grid that places them.
// Each type names the settings it takes and draws itself into a cell.
window.KioskWidgets = {
    types: {
        web: {
            label: 'Web page',
            settings: [{ key: 'url', label: 'Page URL', placeholder: 'https://example.com' }],
            render(cell, settings) {
                if (!settings.url) {
                    cell.textContent = 'No page set';
                    cell.classList.add('widget-empty');
                    return;
                }
                const frame = document.createElement('iframe');
                frame.src = settings.url;
                cell.append(frame);
            }
        },
        clock: {
            label: 'Clock',
            settings: [],
            render(cell) {
                const face = document.createElement('div');
                face.className = 'widget-clock';
                const tick = () => { face.textContent = new Date().toLocaleTimeString([], { hour12: false }); };
                tick();
                // Stops once a redraw has taken the face off the page.
                const timer = setInterval(() => (face.isConnected ? tick() : clearInterval(timer)), 1000);
                cell.append(face);
            }
        }
    },

    // Size of the layout's surface inside a box of boxWidth x boxHeight pixels.
    surfaceSize(layout, boxWidth, boxHeight) {
        const w = layout.targetWidth || 1920, h = layout.targetHeight || 1080;
        if (layout.fitMode === 'exact') return { width: w, height: h };
        if (layout.fitMode === 'aspect') {
            const scale = Math.min(boxWidth / w, boxHeight / h);
            return { width: Math.floor(w * scale), height: Math.floor(h * scale) };
        }
        return { width: boxWidth, height: boxHeight }; // responsive fills the box
    },

    // Draws the layout into container: a grid of columns x rows with gap, each widget at x, y spanning w, h.
    renderLayout(container, layout, boxWidth, boxHeight) {
        const size = this.surfaceSize(layout, boxWidth, boxHeight);
        container.innerHTML = '';
        container.className = 'widget-grid';
        Object.assign(container.style, {
            width: size.width + 'px',
            height: size.height + 'px',
            gridTemplateColumns: `repeat(${layout.columns || 12}, 1fr)`,
            gridTemplateRows: `repeat(${layout.rows || 8}, 1fr)`,
            gap: (layout.gap || 0) + 'px'
        });
        for (const widget of layout.widgets || []) {
            const cell = document.createElement('div');
            cell.className = 'widget widget-' + (widget.type || 'web');
            cell.style.gridColumn = `${(widget.x || 0) + 1} / span ${widget.w || 1}`;
            cell.style.gridRow = `${(widget.y || 0) + 1} / span ${widget.h || 1}`;
            const type = this.types[widget.type || 'web'];
            if (type) type.render(cell, widget.settings || {});
            else cell.textContent = 'Unknown widget: ' + widget.type;
            container.append(cell);
        }
    }
};
