/*
 * Builds the views for a SettingsTab inside the container. Each call to render clears the
 * container. On a narrow screen it stacks one card per section. On a screen at least
 * TWO_COLUMN_MIN_DP wide it deals the cards alternately into two columns of equal width. Each card
 * gets one row view per SettingRow, chosen by the row's type, with dividers between some rows.
 * Each row view shows the row's value through get() when it is built. User edits go back through
 * set() and then call onChanged. Colours come from theme attributes through resolveToken.
 */
package com.syvivio.kiosk.ui

import android.app.TimePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.syvivio.kiosk.R
import java.util.Locale

/**
 * Renders the settings tabs: each section is a card; on a wide screen
 * (>= [TWO_COLUMN_MIN_DP]) the cards are laid out in two columns.
 */
class SettingsRenderer(
    private val context: Context,
    private val container: ViewGroup,
    private val onChanged: () -> Unit = {}
) {
    // Created once and reused to inflate every card and row.
    private val inflater = LayoutInflater.from(context)

    fun render(tab: SettingsTab) {
        // Clearing first makes a repeated render replace the previous tab instead of appending to
        // it.
        container.removeAllViews()
        // Uses the current configuration width: 900 dp gives two columns, 600 dp gives one.
        val wide = context.resources.configuration.screenWidthDp >= TWO_COLUMN_MIN_DP
        if (!wide) {
            tab.sections.forEach { container.addView(section(it)) }
            return
        }
        // Wide screen: sections alternate between two columns of equal width.
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val left = column()
        val right = column()
        // Width 0 with weight 1f on both columns splits the row width in half, whatever the cards
        // contain.
        row.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Even indices go left and odd indices go right. With five sections, left gets 0, 2 and 4
        // and right gets 1 and 3, so the left column can be one card longer.
        tab.sections.forEachIndexed { index, section ->
            (if (index % 2 == 0) left else right).addView(section(section))
        }
        container.addView(row)
    }

    // Each column has 8 dp of padding on both sides, which leaves 16 dp between the two columns.
    private fun column(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), 0, dp(8), 0)
    }

    private fun section(section: SettingSection): View {
        // Inflating against container without attaching lets the XML layout params resolve against
        // it. The caller adds the card later.
        val card = inflater.inflate(R.layout.view_settings_section, container, false)
        card.findViewById<TextView>(R.id.sectionTitle).text = section.title
        val subtitle = card.findViewById<TextView>(R.id.sectionSubtitle)
        subtitle.text = section.description
        // A blank description hides the subtitle with GONE, so it takes no space.
        subtitle.visibility = if (section.description.isBlank()) View.GONE else View.VISIBLE

        val rows = card.findViewById<LinearLayout>(R.id.sectionRows)
        section.rows.forEachIndexed { index, row ->
            val view = rowView(row, rows)
            rows.addView(view)
            // No divider goes after the last row, and none goes after an Info or Action row. For
            // rows Toggle, Info, Input, only the Toggle gets a divider after it.
            if (index < section.rows.lastIndex && row.needsDivider()) rows.addView(divider(rows))
        }
        return card
    }

    /** Info and Action rows get no divider after them. */
    private fun SettingRow.needsDivider(): Boolean =
        this !is SettingRow.Info && this !is SettingRow.Action

    /** The hairline divider between rows, at least one pixel. */
    private fun divider(parent: ViewGroup): View {
        val view = View(context)
        // The hairline dimension is converted to whole pixels, and the height is at least 1 px.
        view.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context.resources.getDimensionPixelSize(R.dimen.hairline).coerceAtLeast(1)
        )
        view.setBackgroundColor(context.resolveToken(R.attr.tokenLine))
        return view
    }

    private fun rowView(row: SettingRow, parent: ViewGroup): View = when (row) {
        is SettingRow.Toggle -> toggle(row, parent)
        is SettingRow.Input -> input(row, parent)
        is SettingRow.Time -> time(row, parent)
        is SettingRow.Choice -> choice(row, parent)
        is SettingRow.Info -> info(row, parent)
        is SettingRow.Action -> action(row, parent)
    }

    private fun item(layout: Int, parent: ViewGroup): View =
        inflater.inflate(layout, parent, false)

    // ── Rows ────────────────────────────────────────────────────────────

    private fun toggle(row: SettingRow.Toggle, parent: ViewGroup): View {
        val view = item(R.layout.item_setting_toggle, parent)
        view.findViewById<TextView>(R.id.rowLabel).text = row.label
        bindDescription(view, row.description)
        val switch = view.findViewById<SwitchCompat>(R.id.rowSwitch)
        // The initial value is set before the listener is attached, so filling the switch does not
        // call row.set or onChanged.
        switch.isChecked = row.get()
        switch.setOnCheckedChangeListener { _, checked ->
            row.set(checked)
            onChanged()
        }
        // A touch anywhere on the row flips the switch too.
        view.setOnClickListener { switch.toggle() }
        return view
    }

    private fun input(row: SettingRow.Input, parent: ViewGroup): View {
        val view = item(R.layout.item_setting_input, parent)
        view.findViewById<TextView>(R.id.rowLabel).text = row.label
        bindDescription(view, row.description)
        val input = view.findViewById<EditText>(R.id.rowInput)
        input.hint = row.placeholder
        // The text is set before the watcher is attached, so the initial fill does not write back
        // or call onChanged.
        input.setText(row.get())
        input.inputType = when {
            // A password row takes digits only and masks them. A numeric row takes digits and
            // allows a sign.
            row.password -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            row.numeric -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            else -> InputType.TYPE_CLASS_TEXT
        }
        // A maxLength of 0 or less means no limit. Assigning filters replaces any filters already
        // on the EditText.
        if (row.maxLength > 0) input.filters = arrayOf(InputFilter.LengthFilter(row.maxLength))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Every edit stores the whole current text and calls onChanged. A null Editable is
                // stored as an empty string.
                row.set(s?.toString().orEmpty())
                onChanged()
            }
        })
        return view
    }

    private fun time(row: SettingRow.Time, parent: ViewGroup): View {
        val view = item(R.layout.item_setting_time, parent)
        view.findViewById<TextView>(R.id.rowLabel).text = row.label
        bindDescription(view, row.description)
        val value = view.findViewById<TextView>(R.id.rowTimeValue)
        val clear = view.findViewById<Button>(R.id.rowTimeClear)

        view.findViewById<View>(R.id.rowTimeCell).setOnClickListener {
            // The stored value is parsed on each tap, so the picker opens at the latest saved
            // time. A blank value opens it at 08:00.
            val (hour, minute) = parseTime(row.get())
            // The picker runs in 24-hour mode (last argument true). The choice is saved
            // zero-padded with Locale.US digits, so 7 and 5 become "07:05".
            TimePickerDialog(
                context,
                R.style.ThemeOverlay_Syvivio_Dialog,
                { _, chosenHour, chosenMinute ->
                    row.set("%02d:%02d".format(Locale.US, chosenHour, chosenMinute))
                    paintTime(row, value, clear)
                    onChanged()
                },
                hour, minute, true
            ).show()
        }
        clear.setOnClickListener {
            // The empty string stands for no time: paintTime then shows emptyLabel and hides the
            // clear button.
            row.set("")
            paintTime(row, value, clear)
            onChanged()
        }
        // Paints the initial label, colour and clear-button visibility from the stored value.
        paintTime(row, value, clear)
        return view
    }

    private fun paintTime(row: SettingRow.Time, value: TextView, clear: Button) {
        val stored = row.get()
        // A value of only whitespace counts as empty too.
        val empty = stored.isBlank()
        value.text = if (empty) row.emptyLabel else stored
        value.setTextColor(context.resolveToken(
            if (empty) R.attr.tokenMuted else R.attr.tokenInk))
        clear.visibility = if (empty) View.GONE else View.VISIBLE
    }

    /** An invalid hour is taken as 8 and an invalid minute as 0. */
    private fun parseTime(stored: String): Pair<Int, Int> {
        // Examples: "7:30" gives (7, 30), "25:10" gives (8, 10), "12" gives (12, 0) and "abc"
        // gives (8, 0).
        val parts = stored.split(":")
        val hour = parts.getOrNull(0)?.trim()?.toIntOrNull()?.takeIf { it in 0..23 } ?: 8
        val minute = parts.getOrNull(1)?.trim()?.toIntOrNull()?.takeIf { it in 0..59 } ?: 0
        return hour to minute
    }

    private fun choice(row: SettingRow.Choice, parent: ViewGroup): View {
        val view = item(R.layout.item_setting_choice, parent)
        view.findViewById<TextView>(R.id.rowLabel).text = row.label
        bindDescription(view, row.description)
        val options = view.findViewById<LinearLayout>(R.id.rowOptions)
        val ink = context.resolveToken(R.attr.tokenAccentInk)
        val mute = context.resolveToken(R.attr.tokenInk)

        // Each option is one segmented button.
        val buttons = ArrayList<Button>()
        // Every click listener captures the same buttons list. By the time of a click, the list
        // holds all buttons in option order, so button index matches the row.options index, which
        // paintChoice relies on.
        row.options.forEach { option ->
            val button = Button(context, null, 0, R.style.Widget_Syvivio_SegmentButton).apply {
                text = option.label
                background = ContextCompat.getDrawable(context, R.drawable.token_segment)
                setOnClickListener {
                    row.set(option.id)
                    paintChoice(buttons, row, ink, mute, option.id)
                    onChanged()
                }
            }
            // Options share the row width equally at a fixed height of 42 dp.
            options.addView(button, LinearLayout.LayoutParams(0, dp(42), 1f).apply {
                if (buttons.isNotEmpty()) marginStart = -dp(1)   // neighbouring buttons overlap their edges
            })
            buttons.add(button)
        }
        // The initial selection comes from row.get(). A value that matches no option id leaves
        // every button unselected.
        paintChoice(buttons, row, ink, mute, row.get())
        return view
    }

    private fun paintChoice(buttons: List<Button>, row: SettingRow.Choice, ink: Int, mute: Int, selected: String) {
        // buttons and row.options must be the same length and in the same order, because
        // row.options is read by the button's index.
        buttons.forEachIndexed { index, button ->
            val on = row.options[index].id == selected
            button.isSelected = on
            button.setTextColor(if (on) ink else mute)
        }
    }

    private fun info(row: SettingRow.Info, parent: ViewGroup): View {
        val view = item(R.layout.item_setting_info, parent)
        view.findViewById<TextView>(R.id.rowLabel).text = row.label
        val value = view.findViewById<TextView>(R.id.rowValue)
        // value() is read once, when the view is built. It is not refreshed until render runs
        // again.
        value.text = row.value()

        val icon = view.findViewById<ImageView>(R.id.rowIcon)
        // Optional colour attribute for the icon and the value; 0 means no special colour.
        val color = row.tintAttr().takeIf { it != 0 }?.let { context.resolveToken(it) } ?: 0
        // An icon of 0 leaves the ImageView with the visibility its layout gives it.
        if (row.icon != 0) {
            icon.setImageResource(row.icon)
            icon.visibility = View.VISIBLE
            if (color != 0) icon.imageTintList = ColorStateList.valueOf(color)
        }
        // A colour of 0 keeps the layout's text colour. A tint attribute that resolves to 0 is
        // treated the same way.
        if (color != 0) value.setTextColor(color)
        return view
    }

    /** An action row with an icon; destructive actions take the danger colour (tokenDanger). */
    private fun action(row: SettingRow.Action, parent: ViewGroup): View {
        val view = item(R.layout.item_setting_action, parent)
        view.findViewById<TextView>(R.id.rowLabel).text = row.label
        bindDescription(view, row.description)
        // Destructive rows tint both the icon and the label with tokenDanger. Other rows tint only
        // the icon, with tokenAccent.
        val color = context.resolveToken(if (row.destructive) R.attr.tokenDanger else R.attr.tokenAccent)
        val icon = view.findViewById<ImageView>(R.id.rowIcon)
        icon.setImageResource(row.icon)
        icon.imageTintList = ColorStateList.valueOf(color)
        if (row.destructive) {
            view.findViewById<TextView>(R.id.rowLabel).setTextColor(color)
        }
        // A tap runs only onClick. Action rows never call onChanged here.
        view.setOnClickListener { row.onClick() }
        return view
    }

    private fun bindDescription(view: View, text: String) {
        val description = view.findViewById<TextView>(R.id.rowDescription)
        description.text = text
        // Uses the same blank rule as the section subtitle.
        description.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    // The result is truncated toward zero: at density 2.625, dp(8) is 21 and dp(1) is 2.
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    // Width threshold (dp) for the two-column layout.
    private companion object { const val TWO_COLUMN_MIN_DP = 840 }
}
