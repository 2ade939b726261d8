/*
 * Builds the watch settings screen from plain Android views inside a scroll view, and rebuilds all
 * of it from one State snapshot on each bind call. bind clears the shared vertical list, then
 * draws either the Quick phrases editor or the settings list (pairing card, warnings, status,
 * optional root toggle, prefs or a loading/missing placeholder, then tips). Each tap is forwarded
 * to an Actions callback and the view changes nothing itself, so the caller must call bind again
 * with a new State for any change to show. The helpers card and section append to the list
 * themselves, while row and divider append to the parent they are given.
 */
package app.veltario.jarvis

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.annotation.DrawableRes

/**
 * Watch settings screen: pairing status, watch preferences, and the Quick
 * phrases editor. Pure view — [State] in, callbacks out.
 *
 * When [State.editing] is set and prefs are loaded, [bind] draws the editor in place
 * of the settings list.
 */
class WatchSettingsView(context: Context) : FrameLayout(context) {

    /** [prefs] null = not loaded (loading text or missing card). */
    data class State(
        val watchName: String? = null,
        val connected: Boolean = false,
        val prefs: WatchPrefs.Prefs? = null,
        val loading: Boolean = false,
        /** Prefs are missing — shows the missing card instead of the controls. */
        val missing: Boolean = false,
        val status: String? = null,
        val editing: Boolean = false,
        /** Drives the suggestion pool. */
        val voiceIndonesian: Boolean = true,
        /** Shows a warning line that watch notifications are off. */
        val watchNotifsOff: Boolean = false,
        /** State of the watch root toggle. Null = section hidden. */
        val watchRoot: Boolean? = null,
        /** True disables the watch root toggle. */
        val watchRootBusy: Boolean = false
    )

    /**
     * Callbacks for every control. The methods after done serve the editor, where each index is an
     * absolute position in prefs.quick.
     */
    interface Actions {
        fun pair()
        fun testBuzz()
        fun buzz(b: WatchPrefs.Buzz)
        fun quiet(on: Boolean)
        fun quietFrom()
        fun quietTo()
        fun watchRoot(on: Boolean)
        fun editQuick()
        // -- editor --
        fun done()
        /**
         * by is -1 or +1 from the editor's up and down buttons, which are disabled at the first
         * and last positions.
         */
        fun move(index: Int, by: Int)
        fun delete(index: Int)
        fun add(label: String, text: String)
        fun writeOwn()
        fun reset()
    }

    /**
     * The only container kept between binds; bind empties it and every builder below fills it.
     */
    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        setBackgroundColor(context.getColor(R.color.p_bg))
        list.setPadding(dp(20), dp(28), dp(20), dp(28))
        // -1 is MATCH_PARENT, so the scroll view fills this frame and the list scrolls inside it.
        addView(ScrollView(context).apply { addView(list) }, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 20dp at density 2.625 is 52.5,
     * which becomes 52 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun text(
        value: CharSequence,
        size: Float,
        bold: Boolean = false,
        muted: Boolean = false,
        display: Boolean = false,
        color: Int? = null,
    ) = TextView(context).apply {
        text = value
        textSize = size
        // display takes precedence over bold. With neither flag set, the TextView keeps its
        // default typeface.
        if (display) typeface = resources.getFont(R.font.inter_bold)
        else if (bold) typeface = resources.getFont(R.font.inter_semibold)
        setTextColor(color ?: context.getColor(if (muted) R.color.p_muted else R.color.p_text))
        setLineSpacing(0f, 1.1f)
    }

    private fun card() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.card_bg)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        // The card adds itself to list before returning, so callers only fill it and must not add
        // it again.
        list.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
    }

    private fun section(title: String) {
        list.addView(text(title, 15f, bold = true, muted = true),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(22) })
    }

    /** One info row: title, muted sub-line, then an optional end view (switch, tonal
     *  button). [onClick] makes the whole row tappable. */
    private fun row(
        parent: LinearLayout, title: CharSequence, sub: CharSequence?,
        end: View? = null,
        @DrawableRes icon: Int? = null,
        onClick: (() -> Unit)? = null,
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(52)
        if (onClick != null) {
            setOnClickListener { onClick() }
            // The selector background is set only for clickable rows, so plain rows show no press
            // feedback.
            background = context.getDrawable(android.R.drawable.list_selector_background)
        }
        if (icon != null) {
            addView(ImageView(context).apply {
                setImageResource(icon)
                // The icon is decorative; the title text is what a screen reader announces.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { setMarginEnd(dp(14)) })
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(title, 16f, bold = true))
            if (!sub.isNullOrBlank()) addView(text(sub, 14f, muted = true))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        if (end != null) addView(end)
        parent.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

    private fun divider(parent: LinearLayout) = parent.addView(
        View(context).apply { setBackgroundColor(context.getColor(R.color.p_line)) },
        LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(4); bottomMargin = dp(4) },
    )

    /**
     * The four-argument constructor applies the tonal style as defStyleRes.
     */
    private fun tonal(label: String, onClick: () -> Unit) = Button(
        this.context, null, 0, R.style.JarvisButton_Tonal,
    ).apply { text = label; textSize = 15f; setOnClickListener { onClick() } }

    fun bind(s: State, on: Actions) {
        list.removeAllViews()
        // editor returns Unit, so this skips the whole settings list. If editing is set while
        // prefs are still null, the settings list is drawn instead.
        if (s.editing && s.prefs != null) return editor(s, s.prefs, on)

        list.addView(text(context.getString(R.string.wp_title), 28f, display = true))

        // Pairing block.
        val pair = card()
        // The test-buzz button appears only while connected; otherwise the row has no end view.
        row(
            pair,
            s.watchName ?: context.getString(R.string.wp_watch_default),
            context.getString(if (s.connected) R.string.wp_connected else R.string.wp_not_connected),
            if (s.connected) tonal(context.getString(R.string.wp_test_buzz)) { on.testBuzz() } else null,
            icon = R.drawable.ic_watch,
        )
        // The pair row is offered only when there is neither a known watch name nor a connection.
        if (s.watchName == null && !s.connected) {
            divider(pair)
            row(pair, context.getString(R.string.watch_pair),
                context.getString(R.string.wp_pair_hint)) { on.pair() }
        }

        if (s.watchNotifsOff) {
            list.addView(
                text(
                    context.getString(R.string.wp_watch_notifs_off), 15f, bold = true,
                    color = context.getColor(R.color.p_danger_text),
                ),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) },
            )
        }
        // Skip the status line when it only repeats the notifications-off warning.
        val pairStatus = s.status?.takeIf {
            // Compares against the same string resource as the warning above, so an identical
            // status is not drawn twice.
            !(s.watchNotifsOff && it == context.getString(R.string.wp_watch_notifs_off))
        }
        pairStatus?.let {
            list.addView(text(it, 14f, muted = true),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
        // A null watchRoot hides the whole section.
        s.watchRoot?.let { watchRoot(s, it, on) }

        when {
            s.loading && s.prefs == null -> list.addView(
                text(context.getString(R.string.wp_loading), 15f, muted = true),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) },
            )
            s.missing -> card().apply {
                row(this, context.getString(R.string.wp_missing_title),
                    context.getString(R.string.wp_missing_body))
            }
            s.prefs != null -> prefs(s, s.prefs, on)
        }

        tips()
    }

    private fun prefs(s: State, p: WatchPrefs.Prefs, on: Actions) {
        // Quick phrases summary row → editor.
        card().apply {
            row(
                this, context.getString(R.string.wp_quick),
                context.resources.getQuantityString(
                    R.plurals.wp_quick_count, p.quick.size, p.quick.size, minOf(p.quick.size, 4),
                ),
                ImageView(context).apply { setImageResource(R.drawable.w_ic_chevron_right) },
            ) { on.editQuick() }
        }

        section(context.getString(R.string.wp_buzz_title))
        card().apply {
            addView(text(context.getString(R.string.wp_buzz_alerts), 16f, bold = true))
            val radios = RadioGroup(context).apply {
                orientation = RadioGroup.HORIZONTAL
                setPadding(0, dp(6), 0, dp(2))
            }
            listOf(
                WatchPrefs.Buzz.CRITICAL to R.string.wp_buzz_critical,
                WatchPrefs.Buzz.ALL to R.string.wp_buzz_all,
                WatchPrefs.Buzz.NONE to R.string.wp_buzz_none,
            ).forEachIndexed { i, (value, res) ->
                radios.addView(RadioButton(context).apply {
                    id = 100 + i
                    text = context.getString(res)
                    textSize = 15f
                    isChecked = p.buzz == value
                    minHeight = dp(48)  // 48dp touch targets
                    setTextColor(context.getColor(R.color.p_text))
                }, RadioGroup.LayoutParams(0, -2, 1f))
            }
            radios.setOnCheckedChangeListener { _, checked ->
                on.buzz(WatchPrefs.Buzz.entries[checked - 100])
            }
            addView(radios)
            // Exhaustive over the three Buzz values, so a new value would need its own hint here.
            val hint = when (p.buzz) {
                WatchPrefs.Buzz.CRITICAL -> R.string.wp_buzz_critical_hint
                WatchPrefs.Buzz.ALL -> R.string.wp_buzz_all_hint
                WatchPrefs.Buzz.NONE -> R.string.wp_buzz_none_hint
            }
            addView(text(context.getString(hint), 14f, muted = true))
        }

        // A 12dp empty view used as a spacer between the buzz and quiet-hours cards.
        list.addView(View(context), LinearLayout.LayoutParams(-1, dp(12)))

        card().apply {
            row(
                this, context.getString(R.string.wp_quiet),
                context.getString(R.string.wp_quiet_hint),
                Switch(context).apply {
                    // Quiet hours count as on whenever a quiet range exists.
                    isChecked = p.quiet != null
                    // No visible label — give the switch an accessibility label, or a
                    // screen reader hears "switch on/off" with nothing to act on.
                    contentDescription = context.getString(R.string.wp_quiet)
                    // The listener is attached after isChecked is set, so only user toggles call
                    // quiet().
                    setOnCheckedChangeListener { _, checked -> on.quiet(checked) }
                },
            )
            // The from/to buttons and the critical-through row exist only while quiet hours are
            // on, and disappear on the next bind after switching off.
            if (p.quiet != null) {
                divider(this)
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(text(context.getString(R.string.wp_from), 15f, muted = true))
                    // Each button's label is the stored time text, and tapping it hands the choice
                    // to the caller.
                    addView(tonal(p.quiet.from) { on.quietFrom() },
                        LinearLayout.LayoutParams(-2, -2).apply { setMarginStart(dp(8)); setMarginEnd(dp(14)) })
                    addView(text(context.getString(R.string.wp_to), 15f, muted = true))
                    addView(tonal(p.quiet.to) { on.quietTo() },
                        LinearLayout.LayoutParams(-2, -2).apply { setMarginStart(dp(8)) })
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4); bottomMargin = dp(4) })
                divider(this)
                // Critical-through row sits inside the quiet-hours card.
                row(
                    this, context.getString(R.string.wp_critical_through),
                    context.getString(R.string.wp_critical_through_hint),
                )
            }
        }
    }

    /** Watch root section: a single toggle with a hint below it. */
    private fun watchRoot(s: State, on: Boolean, actions: Actions) {
        section(context.getString(R.string.wp_root_section))
        card().apply {
            row(
                this, context.getString(R.string.wp_root_title),
                null,
                Switch(context).apply {
                    isChecked = on
                    // The toggle is disabled while a root change is in progress, and the next bind
                    // re-enables it.
                    isEnabled = !s.watchRootBusy
                    contentDescription = context.getString(R.string.wp_root_title)
                    // The listener is attached after isChecked, so drawing the state does not call
                    // watchRoot().
                    setOnCheckedChangeListener { _, checked -> actions.watchRoot(checked) }
                },
                icon = R.drawable.ic_lock,
            )
            addView(
                text(context.getString(R.string.wp_root_hint), 14f, muted = true),
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) },
            )
        }
    }

    /**
     * The tips card is always drawn last on the settings list, whatever the pairing or prefs
     * state.
     */
    private fun tips() {
        section(context.getString(R.string.wp_tips_title))
        card().apply {
            addView(text(context.getString(R.string.wp_tip_tiles), 15f))
            addView(text(context.getString(R.string.wp_tip_complications), 15f).apply {
                setPadding(0, dp(8), 0, 0)
            })
            addView(text(context.getString(R.string.wp_tip_quick_button), 15f).apply {
                setPadding(0, dp(8), 0, 0)
            })
        }
    }

    // ---- editor --------------------------------------------------------------

    private fun editor(s: State, p: WatchPrefs.Prefs, on: Actions) {
        // A header row with the title taking the spare width and the Done button pinned at the
        // end.
        list.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(text(context.getString(R.string.wp_quick), 26f, display = true),
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(Button(this.context, null, 0, R.style.JarvisButton_Filled).apply {
                text = context.getString(R.string.wp_done)
                setOnClickListener { on.done() }
            })
        })
        // The subtitle is formatted with the current phrase count and WatchPrefs.MAX_QUICK.
        list.addView(text(context.getString(R.string.wp_quick_sub, p.quick.size, WatchPrefs.MAX_QUICK), 14f, muted = true),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })

        // In the editor the status uses the danger colour, unlike the muted status line on the
        // settings list.
        s.status?.let {
            list.addView(text(it, 14f, color = context.getColor(R.color.p_danger_text)),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        }

        // The first four phrases form the tile group and the rest form the list-only group. The
        // offset keeps indices absolute: with 6 phrases, the second group's items get 4 and 5.
        editorGroup(p, on, context.getString(R.string.wp_on_tile), 0, p.quick.take(4))
        editorGroup(p, on, context.getString(R.string.wp_list_only), 4, p.quick.drop(4))
        // Both groups draw nothing when the list is empty, so this message stands in for them.
        if (p.quick.isEmpty()) {
            list.addView(text(context.getString(R.string.wp_quick_empty), 15f, muted = true),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        }

        val suggestions = WatchPrefs.suggestions(s.voiceIndonesian, p.quick)
        // Reaching MAX_QUICK hides both the suggestions and the write-own button, so no add action
        // can be offered.
        val atLimit = p.quick.size >= WatchPrefs.MAX_QUICK
        if (suggestions.isNotEmpty() && !atLimit) {
            section(context.getString(R.string.wp_suggestions))
            card().apply {
                suggestions.forEachIndexed { i, (label, phrase) ->
                    if (i > 0) divider(this)
                    // The phrase is shown inside curly quotes under its label. Tapping anywhere on
                    // the row adds it.
                    row(this, label, "“$phrase”",
                        ImageView(context).apply {
                            setImageResource(R.drawable.ic_add)
                            // The add icon's spoken label is formatted with the suggestion's
                            // label.
                            contentDescription = context.getString(R.string.wp_add, label)
                        }) { on.add(label, phrase) }
                }
            }
        }

        list.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            if (!atLimit) {
                addView(tonal(context.getString(R.string.wp_write_own)) { on.writeOwn() },
                    LinearLayout.LayoutParams(-1, -2))
            }
            // Reset is a plain text view with a 48dp minimum height so it still meets the
            // touch-target size, and it stays visible even at the limit.
            addView(TextView(this.context).apply {
                text = context.getString(R.string.wp_reset)
                textSize = 15f
                minHeight = dp(48)
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.p_danger_text))
                setOnClickListener { on.reset() }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
    }

    /** One contiguous editor group ("On the tile" / "List only") in a single card.
     *  [offset] keeps the quicks' position index into prefs.quick across groups. */
    private fun editorGroup(
        prefs: WatchPrefs.Prefs, on: Actions, title: String,
        offset: Int, quicks: List<WatchPrefs.Quick>,
    ) {
        // An empty group draws nothing, not even its section title.
        if (quicks.isEmpty()) return
        section(title)
        card().apply {
            quicks.forEachIndexed { i, q ->
                val at = offset + i
                // Dividers go only between rows, never before the first one.
                if (i > 0) divider(this)
                row(this, q.label, "“${q.text}”", LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    fun iconButton(@DrawableRes icon: Int, label: Int, enabled: Boolean, click: () -> Unit) =
                        ImageButton(context).apply {
                            setImageResource(icon)  // width/height come from the layout params below
                            background = null
                            contentDescription = context.getString(label, q.label)
                            isEnabled = enabled
                            // Disabled buttons are also dimmed to 30% so the state is visible.
                            alpha = if (enabled) 1f else 0.3f
                            setOnClickListener { click() }
                        }
                    // Up is enabled only when the absolute index is above 0.
                    addView(iconButton(R.drawable.ic_up, R.string.wp_move_up, at > 0) { on.move(at, -1) },
                        LinearLayout.LayoutParams(dp(44), dp(48)))
                    // Down uses the full list size, not the group size. With 6 phrases, index 3
                    // (the last on the tile) can still move down, while index 5 cannot.
                    addView(iconButton(R.drawable.ic_down, R.string.wp_move_down, at < prefs.quick.size - 1) { on.move(at, +1) },
                        LinearLayout.LayoutParams(dp(44), dp(48)))
                    // Delete is always enabled and passes the absolute index.
                    addView(iconButton(R.drawable.ic_delete, R.string.wp_delete, true) { on.delete(at) },
                        LinearLayout.LayoutParams(dp(44), dp(48)))
                })
            }
        }
    }
}
