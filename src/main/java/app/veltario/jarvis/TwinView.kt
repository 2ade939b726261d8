/*
 * Builds the Today screen from plain views and redraws it from immutable Ui snapshots. The screen
 * has a top bar, a status note, a scrolling body, a composer with attachment chips and a
 * bottom-sheet overlay. The body shows the message stream, an open order, or the work, history or
 * technical list. Taps only call the Actions sink; nothing changes locally, so the next bind is
 * what moves the screen. bind rebuilds the body only when a minute-rounded copy of the snapshot
 * changes, but refreshes the top bar, composer, chips and overlay every time. The overlay has its
 * own key, so an open sheet survives redraws.
 */
package app.veltario.jarvis

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import java.time.ZoneId

/**
 * The Today screen, drawn in code. [bind] takes a [Ui] snapshot and only rebuilds the
 * body when what it shows has changed; the top bar, composer and overlay are updated
 * on every bind.
 */
@Suppress("TooManyFunctions", "LargeClass")
class TwinView(context: Context) : FrameLayout(context) {

    companion object {
        /**
         * Hold time in milliseconds given to the kill sheet's HoldButton; 2000 means the press
         * must last two seconds.
         */
        const val KILL_HOLD_MS = 2000L
    }

    /** What the screen asks the rest of the app to do. */
    interface Actions {
        /**
         * Each call only reports what the user did; the view changes nothing itself and redraws
         * only on the next bind. Calls with a null or false argument, such as choose(null),
         * details(null) and more(false), are how sheets get closed.
         */
        fun send(text: String)
        fun resume()
        fun dismiss(d: Twin.Decision)
        fun undo(d: Twin.Decision)
        /**
         * For a held decision this gets an empty note and a null choice; otherwise it gets the
         * typed note and the picked alternative option number, or null for a plain undo.
         */
        fun undoConfirm(d: Twin.Decision, note: String, choose: Int?)
        fun undoCancel()
        fun choose(d: Twin.Decision?)
        fun answer(d: Twin.Decision, option: Twin.Option)
        fun answerText(d: Twin.Decision, text: String)
        fun openSession(d: Twin.Decision)
        fun openOrder(o: Twin.Order)
        fun closeOrder()
        fun dismissBlocker(o: Twin.Order)
        fun reroute(o: Twin.Order)
        fun cancelOrder(o: Twin.Order)
        fun interruptAll()
        fun killOpen()
        fun killEarly()
        fun halt()
        fun killCancel()
        fun details(d: Twin.Decision?)
        fun page(p: Page)
        fun more(open: Boolean)
        fun close()
        fun attach(anchor: View)
        fun removeAttachment(key: Long)
        fun retry(m: Twin.Msg)
        fun mic()
    }

    /** Which page is shown. */
    enum class Page { MAIN, WORK, HISTORY, TECH }

    /** Everything the screen draws from, in one snapshot. */
    data class Ui(
        val state: Twin.State? = null,
        val messages: List<Twin.Msg> = emptyList(),
        val log: List<Twin.Decision>? = null,
        val page: Page = Page.MAIN,
        val order: Twin.Order? = null,
        val events: List<Twin.Event> = emptyList(),
        val now: Long = System.currentTimeMillis(),
        val loading: Boolean = false,
        val error: String? = null,
        val status: String? = null,
        val sending: Boolean = false,
        val undo: Twin.Decision? = null,
        val more: Boolean = false,
        val choose: Twin.Decision? = null,
        val kill: Boolean = false,
        val killPreview: Float? = null,
        val details: Twin.Decision? = null,
        val busy: Set<String> = emptySet(),
        val hidden: Set<String> = emptySet(),
        val attachments: List<Twin.Attachment> = emptyList(),
        val sendQueued: Boolean = false
    )

    /** Time zone used for day headers and times. */
    var zone: ZoneId = ZoneId.systemDefault()

    /**
     * Screen density used by dp, which truncates toward zero: at a density of 2.75, dp(1) gives 2
     * and dp(60) gives 165 pixels.
     */
    private val density = resources.displayMetrics.density
    private fun dp(v: Int): Int = (v * density).toInt()
    private fun dpf(v: Float): Float = v * density
    /**
     * Colors are resolved through the context on every call rather than cached.
     */
    private fun c(id: Int): Int = context.getColor(id)
    private fun str(id: Int, vararg args: Any): String = context.getString(id, *args)

    // Indonesian wording when the device language is Indonesian.
    private val words = resources.configuration.locales[0].language.let {
        // The device's first locale picks the wording; both "in", the older code Java keeps for
        // Indonesian, and "id" select it.
        TwinWords(it == "in" || it == "id")
    }

    /**
     * These color properties are getters, so every read looks the color up again through c instead
     * of reusing a stored value.
     */
    private val bg: Int get() = c(R.color.tw_bg)
    private val surface: Int get() = c(R.color.tw_surface)
    private val surface2: Int get() = c(R.color.tw_surface2)
    private val ink: Int get() = c(R.color.tw_text)
    private val muted: Int get() = c(R.color.tw_muted)
    private val line: Int get() = c(R.color.tw_line)
    private val accent: Int get() = c(R.color.tw_accent)
    private val onAccent: Int get() = c(R.color.tw_on_accent)
    private val inkCta: Int get() = c(R.color.tw_ink)
    private val onInkCta: Int get() = c(R.color.tw_on_ink)
    private val violet: Int get() = c(R.color.tw_violet)
    private val alertText: Int get() = c(R.color.tw_alert_text)
    private val alertDot: Int get() = c(R.color.tw_alert)

    /**
     * Rounded fill with the radius given in dp; the 1dp border is drawn only when a stroke color
     * is passed.
     */
    private fun round(fill: Int, radius: Float, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dpf(radius)
            if (stroke != null) setStroke(dp(1), stroke)
        }

    /**
     * An 8dp filled circle, used as a leading compound drawable for status and card labels.
     */
    private fun dot(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setSize(dp(8), dp(8))
    }

    /**
     * Configures an existing ImageButton in place, so buttons held in fields and ones made on the
     * fly get the same setup: icon, accessibility label, tint, the platform list selector as
     * background, and the click handler.
     */
    private fun iconBtn(
        b: ImageButton,
        icon: Int,
        label: String,
        tint: Int,
        click: (View) -> Unit
    ): ImageButton {
        b.setImageResource(icon)
        b.contentDescription = label
        b.imageTintList = ColorStateList.valueOf(tint)
        b.setBackground(
            b.context.getDrawable(android.R.drawable.list_selector_background)
        )
        b.setOnClickListener(click)
        return b
    }

    /**
     * Makes a fresh ImageButton and sends it through iconBtn, for icons inside rows that get
     * rebuilt.
     */
    private fun icon(res: Int, label: String, tint: Int, click: (View) -> Unit): ImageButton =
        iconBtn(ImageButton(context), res, label, tint, click)

    /**
     * The weight picks one of three Inter fonts by threshold: 700 and up is bold, 600 to 699
     * semibold, anything lower regular, so 650 draws semibold. Color defaults to ink, and line
     * spacing is 1.25 times the font's.
     */
    private fun text(s: CharSequence, size: Float, weight: Int = 400, color: Int? = null): TextView =
        TextView(context).apply {
            text = s
            textSize = size
            typeface = when {
                weight >= 700 -> resources.getFont(R.font.inter_bold)
                weight >= 600 -> resources.getFont(R.font.inter_semibold)
                else -> resources.getFont(R.font.inter_regular)
            }
            setTextColor(color ?: ink)
            setLineSpacing(0f, 1.25f)
        }

    /** A rounded button; disabled ones stay visible at half opacity. */
    private fun pill(
        label: String,
        primary: Boolean,
        enabled: Boolean = true,
        danger: Boolean = false,
        click: () -> Unit
    ): TextView =
        TextView(context).apply {
            text = label
            textSize = 15f
            typeface = resources.getFont(R.font.inter_semibold)
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            minHeight = dp(52)
            setPadding(dp(14), dp(6), dp(14), dp(6))
            // Primary wins over danger, so danger only changes the text color of a non-primary
            // pill.
            setTextColor(
                when {
                    primary -> onInkCta
                    danger -> c(R.color.p_danger_text)
                    else -> ink
                }
            )
            // The ripple draws over a rounded fill. Primary pills have no border; secondary ones
            // get a 1dp line border.
            background = RippleDrawable(
                ColorStateList.valueOf(0x22888888),
                round(
                    if (primary) inkCta else surface2,
                    14f,
                    stroke = if (primary) null else line
                ),
                null
            )
            isClickable = true
            isFocusable = true
            // A disabled view delivers no clicks, so the half alpha is the visible sign that the
            // pill is off.
            this.isEnabled = enabled
            alpha = if (enabled) 1f else 0.5f
            setOnClickListener { click() }
        }

    /**
     * Full-width, wrap-height params for a child of a vertical LinearLayout, with a top margin in
     * dp that defaults to 10.
     */
    private fun marginParams(top: Int = 10): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(top) }

    /**
     * Last snapshot given to bind. Click handlers read it when tapped, so they act on the current
     * state rather than the one that existed when the view was built.
     */
    private var ui = Ui()
    /**
     * Vertical stack of top bar, note, scrolling body and composer; the overlay is a sibling added
     * later so it draws above this column.
     */
    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val top = LinearLayout(context)
    private val headerOrb = View(context)
    private val title = TextView(context)
    private val sub = TextView(context)
    private val backBtn = ImageButton(context)
    private val moreBtn = ImageButton(context)
    private val note = TextView(context)
    private val scroll = ScrollView(context)
    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val composer = LinearLayout(context)
    /**
     * Public, so outside code can read or change the composer's text directly.
     */
    val input = EditText(context)
    private val mic = ImageButton(context)
    private val clip = ImageButton(context)
    private val chipRow = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Chips get their own scroll view, hidden until at least one attachment exists.
     */
    private val chipScroll = MaxHeightScrollView(context).apply {
        maxScreenShare = 0.2f
        visibility = View.GONE
    }

    private val overlay = FrameLayout(context)
    /**
     * Key of the sheet currently built in the overlay, empty when none is open; bindOverlay
     * compares against it before rebuilding.
     */
    private var overlayKey = ""

    private var actions: Actions? = null
    /**
     * Minute-rounded copy of the snapshot whose body was last drawn; bind compares the next copy
     * with it to decide whether to rebuild.
     */
    private var bodyKey: Any? = null

    // The undo note keeps its text while the same decision's undo sheet is redrawn.
    private val undoNote = EditText(context)
    /**
     * Id of the decision that the undo note and choice belong to. A different id clears both, and
     * closing the overlay sets it back to null.
     */
    private var undoFor: String? = null
    /**
     * Alternative option number picked in the undo sheet, or null for a plain undo; it is kept
     * across sheet rebuilds so the radio selection can be restored.
     */
    private var undoChoose: Int? = null
    /**
     * Last bottom system inset, stored so sheets built later get the same bottom padding.
     */
    private var bottomInset = 0

    /**
     * Reply boxes for free-text questions, keyed by decision id. The same EditText is reattached
     * on each rebuild, so a half-written reply is kept.
     */
    private val replyBoxes = HashMap<String, EditText>()

    /**
     * Points at the kill sheet's HoldButton while that sheet is built, and is reset to null when
     * the overlay closes; only this class assigns it.
     */
    var killButton: HoldButton? = null
        private set

    /**
     * Order matters here. The scroll view gets zero height and weight 1, so it takes whatever the
     * top bar, note and composer leave. The overlay is added after the column, so it draws on top
     * of everything.
     */
    init {
        setBackgroundColor(bg)

        buildTop()
        column.addView(top, LinearLayout.LayoutParams(-1, dp(60)))

        note.textSize = 14f
        note.setPadding(dp(20), dp(4), dp(20), dp(8))
        note.visibility = View.GONE
        column.addView(note, LinearLayout.LayoutParams(-1, -2))

        body.setPadding(dp(16), dp(8), dp(16), dp(14))
        scroll.addView(body, FrameLayout.LayoutParams(-1, -2))
        // fillViewport stretches the body to at least the visible height, which lets weighted
        // children push a short stream to the bottom or centre the empty state.
        scroll.isFillViewport = true
        column.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        buildComposer()
        column.addView(composer, LinearLayout.LayoutParams(-1, -2))
        addView(column, LayoutParams(-1, -1))

        overlay.visibility = View.GONE
        addView(overlay, LayoutParams(-1, -1))

        // undoNote is built once here and reused by every undo sheet, so its text outlives
        // rebuilds of the sheet.
        undoNote.hint = str(R.string.td_undo_note)
        undoNote.textSize = 16f
        undoNote.maxLines = 3
        undoNote.setTextColor(ink)
        undoNote.setHintTextColor(muted)
        undoNote.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        undoNote.background = round(surface, 26f, line)
        undoNote.setPadding(dp(18), dp(14), dp(18), dp(14))
    }

    /** The top bar: back, orb, title with status line, and the more button. */
    private fun buildTop() {
        top.orientation = LinearLayout.HORIZONTAL
        top.gravity = Gravity.CENTER_VERTICAL
        top.setPadding(dp(8), 0, dp(8), 0)

        iconBtn(backBtn, R.drawable.tw_ic_back, str(R.string.td_back), ink) {
            // An open order closes first, then other pages go back to the main page.
            if (ui.order != null) actions?.closeOrder()
            else when (ui.page) {
                Page.MAIN -> actions?.close()
                else -> actions?.page(Page.MAIN)
            }
        }
        top.addView(backBtn, LinearLayout.LayoutParams(dp(48), dp(48)))
        headerOrb.setBackgroundResource(R.drawable.w_orb)
        top.addView(
            headerOrb,
            LinearLayout.LayoutParams(dp(30), dp(30)).apply { marginEnd = dp(10) }
        )

        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(2), 0, dp(4), 0)
        }
        title.textSize = 19f
        title.typeface = resources.getFont(R.font.inter_semibold)
        title.setTextColor(ink)
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        sub.textSize = 13f
        sub.setTextColor(muted)
        sub.maxLines = 1
        sub.ellipsize = TextUtils.TruncateAt.END
        sub.compoundDrawablePadding = dp(6)
        texts.addView(title)
        texts.addView(sub)
        // The title column takes all the width between orb and more button, so long titles are cut
        // with an ellipsis instead of pushing the button out.
        top.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))

        iconBtn(moreBtn, R.drawable.tw_ic_more, str(R.string.td_more), ink) {
            actions?.more(true)
        }
        top.addView(moreBtn, LinearLayout.LayoutParams(dp(48), dp(48)))
    }

    /** The composer: attachment chips above a rounded row of clip, input and mic/send. */
    private fun buildComposer() {
        composer.orientation = LinearLayout.VERTICAL
        composer.setPadding(dp(12), dp(8), dp(12), dp(18))

        chipScroll.addView(chipRow)
        composer.addView(chipScroll, LinearLayout.LayoutParams(-1, -2))

        val inner = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = round(surface, 26f, line)
            setPadding(dp(4), dp(2), dp(2), dp(2))
            minimumHeight = dp(52)
        }
        // The clip button passes itself to attach as the anchor view.
        iconBtn(clip, R.drawable.tw_ic_clip, str(R.string.td_attach), ink) { v ->
            actions?.attach(v)
        }
        inner.addView(clip, LinearLayout.LayoutParams(dp(48), dp(48)))

        input.background = null
        input.textSize = 16f
        input.hint = str(R.string.td_hint)
        input.maxLines = 5
        input.minHeight = dp(48)
        input.setTextColor(ink)
        input.setHintTextColor(muted)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        input.imeOptions = EditorInfo.IME_ACTION_SEND
        input.setPadding(dp(4), dp(8), dp(8), dp(8))
        // Every edit re-runs syncSend, so the mic/send button changes the moment text appears or
        // is cleared.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(s: Editable?) = syncSend()
        })
        // The keyboard's send action goes through the same guards as the button; any other editor
        // action returns false and is left to the system.
        input.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEND) { submit(); true } else false
        }
        inner.addView(input, LinearLayout.LayoutParams(0, -2, 1f))

        // One button: the mic when there is nothing to send, send otherwise.
        mic.setBackgroundResource(R.drawable.w_orb)
        mic.imageTintList = ColorStateList.valueOf(c(R.color.on_accent))
        // The choice is made when the button is tapped, from the current text and attachments:
        // when Twin.ready says NOTHING the tap asks for voice input, otherwise it tries to send.
        mic.setOnClickListener {
            if (Twin.ready(input.text.toString(), ui.attachments) == Twin.Ready.NOTHING) {
                actions?.mic()
            } else submit()
        }
        inner.addView(mic, LinearLayout.LayoutParams(dp(48), dp(48)))
        composer.addView(inner, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Sends the trimmed text unless there is nothing to send, a send is running or queued, the
     * input is rated FIX, or work is halted: the same guards as the send button.
     */
    private fun submit() {
        // Only trimmed text is passed on. An empty string is still sent when attachments exist,
        // for example a file with no caption.
        val text = input.text.toString().trim()
        if ((text.isEmpty() && ui.attachments.isEmpty()) || ui.sending || ui.sendQueued) return
        if (Twin.ready(input.text.toString(), ui.attachments) == Twin.Ready.FIX) return
        // While work is halted the call quietly does nothing, just as it does for empty input or a
        // running send.
        if (ui.state?.halted == true) return
        actions?.send(text)
    }

    /** Updates the mic/send button's icon, label and enabled state. */
    private fun syncSend() {
        // Twin.ready rates the current text together with the attachments; any result other than
        // NOTHING shows the send icon and label.
        val ready = Twin.ready(input.text.toString(), ui.attachments)
        val has = ready != Twin.Ready.NOTHING
        mic.setImageResource(if (has) R.drawable.tw_ic_send else R.drawable.tw_ic_mic)
        mic.contentDescription = str(if (has) R.string.td_send else R.string.td_speak)
        // Sending needs no running or queued send, an input not rated FIX, and work that isn't
        // halted.
        val canAct = !ui.sending && !ui.sendQueued &&
            ready != Twin.Ready.FIX && ui.state?.halted != true
        // The mic stays usable while a send is running, as long as work isn't halted.
        mic.isEnabled = canAct || (!has && ui.state?.halted != true)
        // The button is dimmed when it is disabled, or when there is content that Twin.ready
        // doesn't rate as SEND, such as the FIX state.
        mic.alpha = if (!mic.isEnabled || (has && ready != Twin.Ready.SEND)) 0.45f else 1f
    }

    /** Draws one chip per attachment above the input, with upload progress or failure. */
    private fun bindChips() {
        // Chips are rebuilt from scratch on every bind, so their progress text always matches the
        // latest snapshot.
        chipRow.removeAllViews()
        chipScroll.visibility = if (ui.attachments.isEmpty()) View.GONE else View.VISIBLE
        for (a in ui.attachments) {
            // A non-empty failed string marks the chip as failed, and that string is shown as the
            // reason.
            val bad = a.failed.isNotEmpty()
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = round(
                    if (bad) c(R.color.p_danger_soft) else surface,
                    18f,
                    if (bad) c(R.color.p_danger_line) else line
                )
                setPadding(dp(14), dp(4), 0, dp(4))
            }
            val labels = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            labels.addView(text(a.name, 14f, 600).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.MIDDLE
            })
            labels.addView(
                text(
                    when {
                        bad -> str(R.string.tw_att_failed, a.failed)
                        // A known fraction is shown as a truncated whole percentage, so 0.376
                        // becomes 37. Without a fraction, the plain uploading text is used; idle
                        // chips show Twin.size of the file.
                        a.uploading -> a.fraction?.let { f ->
                            str(R.string.tw_att_uploading_pct, (f * 100).toInt())
                        } ?: str(R.string.tw_att_uploading)
                        else -> Twin.size(a.size)
                    },
                    12.5f,
                    color = if (bad) c(R.color.p_danger_text) else muted
                ).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            )
            if (a.uploading) {
                labels.addView(
                    ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                        max = 100
                        // Without a known fraction the bar just animates.
                        isIndeterminate = a.fraction == null
                        // Progress is 0 when the fraction is unknown; the indeterminate flag set
                        // above keeps that value from showing.
                        progress = ((a.fraction ?: 0f) * 100).toInt()
                        progressTintList = ColorStateList.valueOf(accent)
                    },
                    LinearLayout.LayoutParams(-1, dp(4)).apply { topMargin = dp(2) }
                )
            }
            row.addView(labels, LinearLayout.LayoutParams(0, -2, 1f))
            // The remove button's label includes the file name, so screen readers can tell the
            // chips apart.
            row.addView(
                icon(R.drawable.tw_ic_close, str(R.string.tw_att_remove, a.name), muted) {
                    actions?.removeAttachment(a.key)
                },
                LinearLayout.LayoutParams(dp(48), dp(48))
            )
            chipRow.addView(
                row,
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) }
            )
        }
    }

    /** Shows [next]; [actions] receives what the user does. */
    fun bind(next: Ui, actions: Actions?) {
        // The sink is replaced on every bind, and every handler reads this field when tapped; with
        // null, taps do nothing.
        this.actions = actions

        // The body is keyed on the minute and without the kill preview, so ticks within
        // a minute don't rebuild it. Held decisions always redraw, their countdown moves.
        val nextBodyKey = next.copy(now = next.now / 60_000L, killPreview = null)
        // If any decision or ask is holding right now, the body is redrawn even within the same
        // minute, so its countdown text stays current.
        val heldLine = (next.state?.decisions.orEmpty() + next.state?.asks.orEmpty())
            .any { Twin.holding(it, next.now) }
        val sameDraw = nextBodyKey == bodyKey && !heldLine
        // Same page means the same Page and the same open order id, with null matching null. It
        // decides below whether the scroll offset is kept.
        val samePage = next.page == ui.page && next.order?.id == ui.order?.id
        // Scroll facts are read before the body is torn down, because the rebuild changes them.
        val canBottom = scroll.canScrollVertically(1)
        val prevY = scroll.scrollY
        val grew = next.messages.size != ui.messages.size
        // ui must be updated before drawing, because every draw helper reads the new snapshot
        // through this field.
        ui = next
        bodyKey = nextBodyKey

        val state = next.state
        val main = next.page == Page.MAIN && next.order == null
        // Only the size of this result is used, as the alert count passed to the status line.
        val alerts = Twin.needs(state, next.hidden, next.now)

        backBtn.visibility = if (main) View.GONE else View.VISIBLE
        headerOrb.visibility = if (main) View.VISIBLE else View.GONE
        // The top padding is the status bar's inset, set by insets().
        top.setPadding(if (main) dp(16) else dp(8), top.paddingTop, dp(8), 0)
        // INVISIBLE rather than GONE keeps the button's 48dp slot, so the title keeps its place on
        // inner pages.
        moreBtn.visibility = if (main) View.VISIBLE else View.INVISIBLE
        if (main) {
            title.text = str(R.string.tp_title)
            val (line, calm) = words.status(state, alerts.size, next.now)
            sub.text = line
            sub.visibility = View.VISIBLE
            sub.setCompoundDrawablesRelativeWithIntrinsicBounds(
                dot(if (calm) accent else muted and 0x00FFFFFF or 0x80000000.toInt()),
                null, null, null
            )
        } else {
            // An open order always shows the work title, whatever page is current.
            title.text = when {
                next.order != null -> str(R.string.td_m_work)
                next.page == Page.WORK -> str(R.string.td_m_work)
                next.page == Page.HISTORY -> str(R.string.td_m_history)
                else -> str(R.string.td_m_tech)
            }
            sub.visibility = View.GONE
        }

        // An error takes the place of the status line.
        val msg = next.error ?: next.status
        // A blank message hides the note. When both error and status exist, only the error shows,
        // in danger color; an empty error string also hides the status.
        note.visibility = if (msg.isNullOrBlank()) View.GONE else View.VISIBLE
        note.text = msg
        note.setTextColor(if (next.error != null) c(R.color.p_danger_text) else muted)

        if (!sameDraw) {
            body.removeAllViews()
            when {
                next.order != null -> drawOrder(next.order)
                // With no state and no messages there is nothing to draw yet, so a centred line
                // shows the loading text, or the error when not loading and one exists.
                state == null && next.messages.isEmpty() -> center(
                    if (next.loading) str(R.string.tw_loading) else next.error ?: str(R.string.tw_loading)
                )
                next.page == Page.WORK -> drawWork()
                next.page == Page.HISTORY -> drawHistory()
                next.page == Page.TECH -> drawTech()
                else -> drawStream()
            }
        }

        // The composer is shown only on the main page with no order open.
        composer.visibility = if (main) View.VISIBLE else View.GONE
        val halted = state?.halted == true
        input.isEnabled = !halted
        input.hint = str(if (halted) R.string.td_hint_halted else R.string.td_hint)
        // At most ten attachments.
        clip.isEnabled = !halted && ui.attachments.size < Twin.MAX_FILES
        // Dimmed at 0.4 once halted or when ten attachments are already held.
        clip.alpha = if (clip.isEnabled) 1f else 0.4f
        // Chips and the send button are refreshed even when the body is kept, since attachments
        // and sending flags change often.
        bindChips()
        syncSend()

        // The overlay is bound before the early return, so sheets update even when the body is not
        // rebuilt.
        bindOverlay()

        // When the body is kept, the scroll position is left alone.
        if (sameDraw) return
        // Returning to the main page from another page scrolls to the end. Staying on it
        // scrolls to the end only when the user was already at the bottom and the message count
        // changed. Any other same-page rebuild restores the earlier offset, and a newly opened
        // inner page starts at the top. post waits for layout, so body.height is the new height.
        if (main && (!canBottom || !samePage) && (grew || !samePage)) {
            // On the stream, follow new messages when already at the bottom, or on arrival.
            scroll.post { scroll.scrollTo(0, body.height) }
        } else if (samePage) {
            scroll.post { scroll.scrollTo(0, prevY) }
        } else {
            scroll.post { scroll.scrollTo(0, 0) }
        }
    }

    /** Scrolls to the end of the body. */
    fun toBottom() = scroll.scrollTo(0, body.height)

    /** Applies the system bar insets: [topInset] to the top bar, [bottom] below the content and sheet. */
    fun insets(topInset: Int, bottom: Int) {
        (top.layoutParams as LinearLayout.LayoutParams).height = dp(60) + topInset
        // Assigning the same params object again makes the view request a layout with the changed
        // height.
        top.layoutParams = top.layoutParams
        // The top inset becomes top padding, so the bar's content sits below the status bar while
        // its background extends behind it.
        top.setPadding(top.paddingLeft, topInset, top.paddingRight, 0)
        // Bottom padding on the column lifts the composer above the navigation bar or keyboard
        // inset.
        column.setPadding(0, 0, 0, bottom)
        bottomInset = bottom
        // An open sheet is the overlay's second child.
        overlay.getChildAt(1)?.let {
            // bindOverlay adds the scrim at index 0 and the sheet at index 1. An already open
            // sheet gets the same 22dp plus inset padding it would have been built with.
            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, dp(22) + bottom)
        }
    }

    /** A single centred, muted message. */
    private fun center(msg: String) {
        // Centred, muted message with 48dp above and below, used for loading, errors and empty
        // lists.
        body.addView(
            text(msg, 16f, color = muted).apply {
                gravity = Gravity.CENTER
                setPadding(dp(24), dp(48), dp(24), dp(48))
            },
            marginParams(0)
        )
    }

    private fun drawStream() {
        // Twin.stream builds the list of items to show from messages, state, hidden keys and the
        // current time.
        val items = Twin.stream(ui.messages, ui.state, ui.hidden, ui.now)
        val halted = ui.state?.halted == true

        // While halted, an empty stream is still drawn, so the stopped card can appear.
        if (items.isEmpty() && !halted) {
            emptyState()
            return
        }
        // A weighted spacer keeps a short stream at the bottom of the screen.
        body.addView(View(context), LinearLayout.LayoutParams(-1, 0, 1f))
        // Clears any minimum height so the spacer alone decides how far a short stream is pushed
        // down.
        body.minimumHeight = 0

        // lastDay starts empty, so the first non-empty day label always gets a header. A blank
        // label never makes a header and leaves lastDay unchanged.
        var lastDay = ""
        for (item in items) {
            val day = words.day(item.at, ui.now, zone)
            if (day.isNotEmpty() && day != lastDay) {
                body.addView(
                    text(day, 12f, color = muted).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, dp(6), 0, dp(2))
                    },
                    marginParams(6)
                )
                lastDay = day
            }

            // Items are sorted by type: decisions go to needCard and orders to stuckCard. Messages
            // go by role and kind: the owner's go to the end side, notes become a small centred
            // line, and everything else is a reply bubble.
            when (item) {
                is Twin.Item.D -> needCard(item.decision)
                is Twin.Item.B -> stuckCard(item.order)
                is Twin.Item.M -> {
                    val m = item.msg
                    when {
                        m.role == "owner" -> mine(m)
                        m.kind == "note" -> body.addView(
                            text(m.text, 13f, color = muted).apply { gravity = Gravity.CENTER },
                            marginParams(8)
                        )
                        else -> bot(m)
                    }
                }
            }
        }
        // The stopped card is added last, below every item.
        if (halted) stoppedCard()
    }

    /** Shown when there is nothing in the stream. */
    private fun emptyState() {
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(40), 0, dp(40), 0)
        }
        val glyph = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(c(R.color.tw_accent_soft))
            }
        }
        glyph.addView(
            ImageView(glyph.context).apply {
                setImageResource(R.drawable.tw_ic_check)
                imageTintList = ColorStateList.valueOf(accent)
            },
            FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER)
        )
        // An 88dp accent-tinted circle with a 44dp check icon centred inside.
        box.addView(glyph, LinearLayout.LayoutParams(dp(88), dp(88)).apply { bottomMargin = dp(18) })
        box.addView(
            text(str(R.string.td_empty_title), 24f, 700).apply { gravity = Gravity.CENTER }
        )
        box.addView(
            text(str(R.string.td_empty_body), 16f, color = muted).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(10) }
        )
        // Weight 1 lets the box take the body's free height, and centre gravity puts its content
        // in the middle of the screen.
        body.addView(box, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /** A chat bubble with a small corner on the speaker's side at the bottom. */
    private fun bubbleBg(fill: Int, mine: Boolean, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            val r = dpf(20f)
            val tail = dpf(6f)
            // cornerRadii pairs run top-left, top-right, bottom-right, bottom-left. The 6dp pair
            // is bottom-right for the owner and bottom-left for replies; all other corners are
            // 20dp.
            cornerRadii =
                if (mine) floatArrayOf(r, r, r, r, tail, tail, r, r)
                else floatArrayOf(r, r, r, r, r, r, tail, tail)
            if (stroke != null) setStroke(dp(1), stroke)
        }

    /** The owner's message, aligned to the end. */
    private fun mine(m: Twin.Msg) {
        val layer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
        }
        val bubble = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = bubbleBg(accent, mine = true)
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        if (m.text.isNotBlank()) {
            val text = text(m.text, 16f, color = onAccent)
            text.setTextIsSelectable(true)
            bubble.addView(text, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // Each file becomes a tinted chip with its name, or a fallback when blank, plus its size
        // when positive, joined with a middle dot; a zero size leaves only the name.
        for (f in m.files) {
            bubble.addView(
                TextView(context).apply {
                    text = listOf(f.name.ifBlank { str(R.string.td_a_file) }, if (f.size > 0) Twin.size(f.size) else "")
                        .filter { it.isNotEmpty() }
                        .joinToString(" · ")
                    textSize = 14f
                    setTextColor(onAccent)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.MIDDLE
                    typeface = resources.getFont(R.font.inter_semibold)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                        context.getDrawable(R.drawable.tw_ic_clip)?.mutate()?.apply {
                            setTint(onAccent)
                            setBounds(0, 0, dp(16), dp(16))
                        }, null, null, null
                    )
                    compoundDrawablePadding = dp(6)
                    // The chip fill is onAccent's RGB at alpha 0x26, about 15 percent, so it reads
                    // as a faint tint on the accent bubble.
                    background = round(0x26000000 or (onAccent and 0x00FFFFFF), 12f)
                    setPadding(dp(8), dp(6), dp(10), dp(6))
                },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) }
            )
        }
        // A failed message shows not sent even if it is also pending.
        val state = when {
            m.failed.isNotEmpty() -> str(R.string.td_not_sent)
            m.pending -> str(R.string.td_sending)
            else -> ""
        }
        if (state.isNotEmpty()) {
            bubble.addView(text(state, 12.5f, color = onAccent).apply { alpha = .8f })
        }
        if (m.failed.isNotEmpty()) {
            // Tapping a failed message sends it again.
            bubble.setOnClickListener { actions?.retry(m) }
            // The 48dp minimum keeps a tappable failed bubble large enough to hit.
            bubble.minimumHeight = dp(48)
        }
        // Bubbles take at most 84% of the screen width.
        val cap = (resources.displayMetrics.widthPixels * 0.84f).toInt()
        // For example, on a 1080 px wide screen, cap is 907, so the start margin is 173 px. The bubble,
        // aligned to the end by the layer, can grow into the remaining width.
        val narrow = LinearLayout.LayoutParams(-2, -2)
        narrow.marginStart = resources.displayMetrics.widthPixels - cap
        layer.addView(bubble, narrow)
        body.addView(layer, marginParams(10).apply { width = -1 })
    }

    /** A reply from the assistant: optional title, a short summary, then the full text. */
    private fun bot(m: Twin.Msg) {
        val bubble = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = bubbleBg(surface, mine = false, stroke = line)
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        // ringkas is the summary line. It is trimmed so the comparison below ignores surrounding
        // spaces.
        val summary = m.ringkas.trim()
        // Only these message kinds show their title, in violet and semibold.
        if (m.kind == "combined" || m.kind == "digest" || m.kind == "result") {
            if (m.title.isNotBlank()) {
                bubble.addView(text(m.title, 13f, 600, violet))
            }
        }
        if (summary.isNotEmpty()) {
            bubble.addView(text(summary, 16f, 600).apply { setTextIsSelectable(true) })
        }
        // The full text is skipped when it equals the summary after trimming. When a summary
        // exists, the text drops to 14.5sp and muted color as supporting detail.
        if (m.text.isNotBlank() && m.text.trim() != summary) {
            bubble.addView(
                text(Markdown.render(m.text), if (summary.isEmpty()) 16f else 14.5f, color = if (summary.isEmpty()) ink else muted).apply {
                    setTextIsSelectable(true)
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (summary.isNotEmpty()) dp(4) else 0 }
            )
        }
        val cap = (resources.displayMetrics.widthPixels * 0.84f).toInt()
        body.addView(
            bubble,
            marginParams(10).apply {
                width = -2
                // Replies wrap their width and keep the same 16 percent free on the end side that
                // owner bubbles keep on the start side.
                marginEnd = resources.displayMetrics.widthPixels - cap
            }
        )
    }

    /** A decision that needs the owner: question, hint and the buttons that fit its card type. */
    private fun needCard(dc: Twin.Decision) {
        // One time value is used for the card type, question and hint, so they agree with each
        // other.
        val t = ui.now
        val card = Twin.card(dc, t)
        // Buttons that send an answer are disabled while this decision's id is in ui.busy;
        // open-session buttons stay enabled.
        val busy = dc.id in ui.busy
        val shell = cardShell(
            label = words.needWho(dc),
            onDismiss = { actions?.dismiss(dc) }
        )
        shell.body.addView(
            text(words.needQuestion(dc, t), 18f, 700).apply {
                maxLines = 8
                ellipsize = TextUtils.TruncateAt.END
            },
            marginParams(10)
        )
        words.needHint(dc, t)?.let {
            shell.body.addView(text(it, 14f, color = muted), marginParams(2))
        }

        val options = Twin.askOptions(dc)

        when (card) {
            // These card types show option buttons only when there are options and Twin.answerable
            // allows it. Otherwise they show a single open-session button when Twin.openable
            // holds, and no buttons at all when it doesn't.
            Twin.Card.ASK, Twin.Card.PEC, Twin.Card.LEFT -> if (options.isEmpty() || !Twin.answerable(dc)) {
                if (Twin.openable(dc)) shell.buttons(
                    pill(str(R.string.td_open_session), false) { actions?.openSession(dc) },
                    null
                )
            } else {
                // The recommended option (or the first) leads; a single other option gets
                // its own button, more than one go behind "other".
                val lead = options.firstOrNull { it.recommended } ?: options.first()
                // For example, options A, B (recommended) and C make B the primary left button and add
                // an other button that opens the chooser. With just A and B and none recommended,
                // A leads and B gets the second button.
                val more = options.filterNot { it == lead }
                val left = pill(TwinWords.cleanOption(lead.label), primary = true, enabled = !busy) {
                    actions?.answer(dc, lead)
                }
                val right = when {
                    more.isEmpty() -> null
                    more.size == 1 -> pill(
                        TwinWords.cleanOption(more[0].label), false, enabled = !busy
                    ) { actions?.answer(dc, more[0]) }
                    else -> pill(str(R.string.td_other), false, enabled = !busy) {
                        actions?.choose(dc)
                    }
                }
                shell.buttons(left, right)
            }

            Twin.Card.ASK_TEXT -> {
                // One reply box per decision, so typed text survives redraws.
                val box = replyBoxes.getOrPut(dc.id) {
                    EditText(context).apply {
                        hint = str(R.string.td_reply_hint)
                        textSize = 16f
                        minLines = 2
                        maxLines = 5
                        setTextColor(ink)
                        setHintTextColor(muted)
                        // Replies are capped at 600 characters as they are typed.
                        filters = arrayOf(InputFilter.LengthFilter(600))
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        background = round(bg, 18f, line)
                        setPadding(dp(16), dp(12), dp(16), dp(12))
                    }
                }
                (box.parent as? ViewGroup)?.removeView(box)
                // The box may still sit in the card built by the previous bind, and a view can
                // have only one parent, so it is detached first.
                shell.body.addView(box, marginParams(12))
                shell.buttons(
                    pill(str(R.string.td_send), true, enabled = !busy) {
                        // Blank replies are ignored; the box isn't cleared here after a send.
                        val say = box.text.toString().trim()
                        if (say.isNotEmpty()) actions?.answerText(dc, say)
                    },
                    pill(str(R.string.td_open_session), false) { actions?.openSession(dc) }
                )
            }

            // A holding decision offers only a danger-styled don't button, which goes through
            // undo.
            Twin.Card.HOLDING -> shell.buttons(
                pill(str(R.string.td_dont), false, enabled = !busy, danger = true) {
                    actions?.undo(dc)
                },
                null
            )

            Twin.Card.SUGGESTED -> shell.buttons(
                pill(str(R.string.td_open_session), false) { actions?.openSession(dc) },
                null
            )

            else -> Unit
        }
        body.addView(shell.root, marginParams(10))
    }

    /** A blocked order, with a link to its details. */
    private fun stuckCard(o: Twin.Order) {
        // Closing or swiping a stuck card calls dismissBlocker for the order rather than dismiss.
        val shell = cardShell(label = words.needWho(o), onDismiss = { actions?.dismissBlocker(o) })
        shell.body.addView(
            text(words.blocked(o), 18f, 700).apply {
                maxLines = 5
                ellipsize = TextUtils.TruncateAt.END
            },
            marginParams(10)
        )
        // A blank reason adds no line at all.
        val why = words.blockedWhy(o).takeIf { it.isNotBlank() }
        if (why != null) {
            shell.body.addView(text(why, 14f, color = muted), marginParams(2))
        }
        shell.buttons(
            pill(str(R.string.td_details), false) { actions?.openOrder(o) },
            null
        )
        body.addView(shell.root, marginParams(10))
    }

    /** Shown at the end of the stream while work is halted. */
    private fun stoppedCard() {
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = round(surface, 22f, line)
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        box.addView(text(str(R.string.td_stopped_q), 18f, 700))
        box.addView(text(str(R.string.td_stopped_body), 14f, color = muted), marginParams(2))
        box.addView(
            pill(str(R.string.td_m_resume), true, enabled = !ui.busy.contains("resume")) {
                actions?.resume()
            },
            marginParams(12)
        )
        body.addView(box, marginParams(10))
    }

    /** A card with a labelled header and close button that can also be swiped away. */
    private fun cardShell(label: String, onDismiss: () -> Unit): Shell {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = round(surface, 22f, line)
            // Right padding is small so the close button sits near the edge; the content column
            // adds 12dp back on its right.
            setPadding(dp(16), dp(4), dp(4), dp(16))
        }
        val head = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        head.addView(
            text(label, 13f, 600, alertText).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setCompoundDrawablesRelativeWithIntrinsicBounds(dot(alertDot), null, null, null)
                compoundDrawablePadding = dp(8)
            },
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        head.addView(
            icon(R.drawable.tw_ic_close, str(R.string.td_dismiss), muted) { onDismiss() },
            LinearLayout.LayoutParams(dp(48), dp(48))
        )
        root.addView(head)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, dp(12), 0)
        }
        // Pulls the content up under the header row.
        root.addView(content, LinearLayout.LayoutParams(-1, -2).apply { topMargin = -dp(10) })
        // Buttons inside get their touches first. Touches they don't take reach this listener,
        // which drives swipe and long press for the whole card.
        root.setOnTouchListener(SwipeAway(root, onDismiss))
        return Shell(root, content)
    }

    /** A card's outer box and the column its content goes into. */
    private inner class Shell(
        val root: LinearLayout,
        val body: LinearLayout
    ) {
        /** One button across, or two sharing the width. */
        fun buttons(first: View, second: View?) {
            // Two views get equal weight, so each takes half the width minus the 10dp gap; a
            // single view spans the whole row.
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(first, LinearLayout.LayoutParams(0, -2, 1f))
            if (second != null) {
                row.addView(second, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(10) })
            }
            body.addView(row, marginParams(12))
        }
    }

    /** Horizontal swipe to dismiss a card; a still long press still triggers a long click. */
    private class SwipeAway(
        private val card: View,
        private val onDismiss: () -> Unit
    ) : View.OnTouchListener {

        /**
         * Platform touch slop in pixels; movement below it counts as a still finger.
         */
        private val slop = ViewConfiguration.get(card.context).scaledTouchSlop
        private var startX = 0f
        private var startY = 0f
        private var dragging = false

        /**
         * Posted on down and cancelled by movement past the slop or by release; it fires a long
         * click only if no drag has started.
         */
        private val longPress = Runnable {
            if (!dragging) card.performLongClick()
        }

        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = ev.rawX
                    startY = ev.rawY
                    dragging = false
                    // Returning true on down makes this listener receive the rest of the gesture.
                    card.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - startX
                    val dy = ev.rawY - startY
                    if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
                        card.removeCallbacks(longPress)
                    }
                    // A drag starts only for a mostly horizontal move. With a 24 px slop, dx 30
                    // and dy 15 starts one because 30 is more than 22.5; dx 30 and dy 25 does not,
                    // and the move stays with the scroll view.
                    if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                        dragging = true
                        // Keep the scroll view from taking over the horizontal drag.
                        card.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    if (dragging) {
                        card.translationX = dx
                        // Alpha falls with distance, capped at a loss of 0.7. On a 900 px card a
                        // 300 px drag gives about 0.67, and anything past 630 px stays at 0.3.
                        // coerceAtLeast keeps the divisor non-zero before layout.
                        card.alpha = 1f - (Math.abs(dx) / card.width.coerceAtLeast(1)).coerceIn(0f, .7f)
                    }
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    card.removeCallbacks(longPress)
                    // Past a third of the width it slides off and is dismissed; otherwise it returns.
                    if (dragging && Math.abs(card.translationX) > card.width / 3f) {
                        // On a 900 px card the threshold is 300 px. The card slides off in the
                        // drag's direction over 160 ms, and onDismiss runs only after the
                        // animation ends.
                        val off = if (card.translationX > 0) card.width.toFloat() else -card.width.toFloat()
                        card.animate().translationX(off).alpha(0f).setDuration(160)
                            .withEndAction { onDismiss() }.start()
                    } else {
                        back()
                    }
                    dragging = false
                    return true
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture always springs back and never dismisses, then falls
                    // through to return false.
                    card.removeCallbacks(longPress)
                    back()
                    dragging = false
                }
            }
            return false
        }

        /**
         * Animates the card back to rest and full opacity over the same 160 ms.
         */
        private fun back() {
            card.animate().translationX(0f).alpha(1f).setDuration(160).start()
        }
    }

    /** A rounded box for rows, added to the body. */
    private fun card(): LinearLayout {
        // The box joins the body at once, so boxes appear in the order they are requested.
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = round(surface, 22f, line)
            setPadding(dp(16), dp(2), dp(16), dp(2))
        }
        body.addView(box, marginParams(8))
        return box
    }

    private fun row(box: LinearLayout, first: Boolean, click: (() -> Unit)? = null): LinearLayout {
        // A 1dp divider goes before every row except the first, so dividers appear only between
        // rows.
        if (!first) {
            box.addView(View(context).apply { setBackgroundColor(line) }, LinearLayout.LayoutParams(-1, dp(1)))
        }
        val r = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(64)
            setPadding(0, dp(12), 0, dp(12))
        }
        // Only rows with a handler get the selector background and a click listener.
        if (click != null) {
            r.setOnClickListener { click() }
            r.background = r.context.getDrawable(android.R.drawable.list_selector_background)
        }
        box.addView(r, LinearLayout.LayoutParams(-1, -2))
        return r
    }

    private fun section(t: String) {
        // Muted semibold heading with a 16dp top margin, placed above a card.
        body.addView(
            text(t, 14f, 600, muted).apply { setPadding(dp(8), 0, 0, 0) },
            marginParams(16)
        )
    }

    private fun drawWork() {
        // Open orders come from the state; with none, a centred empty line is shown instead of a
        // card.
        val orders = ui.state?.openOrders.orEmpty()
        if (orders.isEmpty()) {
            center(str(R.string.td_none_work))
            return
        }
        val box = card()
        orders.forEachIndexed { i, order ->
            val r = row(box, i == 0) { actions?.openOrder(order) }
            val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // The order text is shortened with TwinWords.clip to 120 and then limited to two
            // lines.
            texts.addView(text(TwinWords.clip(order.text, 120), 17f, 600).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            })
            // The meta line joins who, state and age with middle dots and drops blank parts; for
            // blocked orders it is drawn in accent.
            texts.addView(
                text(
                    listOf(words.orderWho(order), words.orderState(order.state), words.ago(order.since(ui.now), ui.now))
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    14f,
                    color = if (order.state == "blocked") accent else muted
                )
            )
            r.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
            r.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.tw_ic_chev)
                    imageTintList = ColorStateList.valueOf(muted)
                },
                LinearLayout.LayoutParams(dp(20), dp(20))
            )
        }
    }

    private fun drawOrder(o: Twin.Order) {
        body.addView(
            text(o.text, 19f, 700).apply { setTextIsSelectable(true) },
            marginParams(4)
        )

        card().let { box ->
            var first = true
            // Blank values are skipped, and first changes only when a row is really added, so a
            // skipped first fact leaves no divider at the top.
            fun fact(label: String, value: String) {
                if (value.isBlank()) return
                val r = row(box, first)
                first = false
                r.minimumHeight = dp(52)
                r.addView(text(label, 15f, color = muted), LinearLayout.LayoutParams(dp(110), -2))
                r.addView(text(value, 16f), LinearLayout.LayoutParams(0, -2, 1f))
            }
            fact(str(R.string.td_od_who), words.orderWho(o))
            fact(str(R.string.td_od_status), words.orderState(o.state))
            fact(str(R.string.td_od_started), words.ago(o.since(ui.now), ui.now))
        }

        if (o.report.isNotBlank()) {
            section(str(R.string.td_od_report))
            card().addView(
                text(o.report, 16f).apply {
                    setTextIsSelectable(true)
                    setPadding(0, dp(12), 0, dp(12))
                }
            )
        }

        // Each event row shows its time from Twin.hm in a 56dp column, then the event wording.
        if (ui.events.isNotEmpty()) {
            section(str(R.string.td_od_history))
            val box = card()
            ui.events.forEachIndexed { i, e ->
                val r = row(box, i == 0)
                r.minimumHeight = dp(48)
                r.addView(
                    text(Twin.hm(e.at, zone), 14f, color = muted),
                    LinearLayout.LayoutParams(dp(56), -2)
                )
                r.addView(text(words.event(e), 15f), LinearLayout.LayoutParams(0, -2, 1f))
            }
        }
        // Reroute and cancel both use the order id as their busy key, so either one in flight
        // disables both.
        if (Twin.reroutable(o, ui.now)) {
            body.addView(
                pill(str(R.string.td_od_move), false, enabled = !ui.busy.contains(o.id)) {
                    actions?.reroute(o)
                },
                marginParams(18)
            )
        }
        if (Twin.cancellable(o)) {
            body.addView(
                pill(str(R.string.td_od_cancel), false, enabled = !ui.busy.contains(o.id), danger = true) {
                    actions?.cancelOrder(o)
                },
                marginParams(10)
            )
        }
        // Reference line with the order id, last on the page.
        body.addView(
            text(str(R.string.td_ref, o.id), 12.5f, color = muted)
                .apply { setPadding(dp(8), 0, 0, 0) },
            marginParams(18)
        )
    }

    private fun drawHistory() {
        // A log in the snapshot takes precedence; otherwise the state's decisions are listed.
        val log = ui.log ?: ui.state?.decisions.orEmpty()
        if (log.isEmpty()) {
            center(str(R.string.td_none_hist))
            return
        }
        val box = card()
        log.forEachIndexed { i, dc ->
            val r = row(box, i == 0)
            // Top gravity lines the time up with the first line of a multi-line entry.
            r.gravity = Gravity.TOP
            // A long press shows the decision's technical details.
            r.setOnLongClickListener { actions?.details(dc); true }
            // The creation time is shown when present, otherwise the delivery time.
            r.addView(
                text(Twin.hm(dc.createdAt ?: dc.deliveredAt, zone), 14f, color = muted),
                LinearLayout.LayoutParams(dp(54), -2)
            )
            val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // A decision counts as put away when dismissed or when its Twin.hideKey is in
            // ui.hidden; such rows are labelled and dimmed to 0.55.
            val gone = dc.dismissed || Twin.hideKey(dc) in ui.hidden
            col.addView(
                text(
                    words.did(dc, ui.now) ?: words.needs(dc, ui.now),
                    16f
                ).apply { maxLines = 5; ellipsize = TextUtils.TruncateAt.END }
            )
            if (gone) col.addView(text(str(R.string.td_put_away), 13f, color = muted))
            val busy = dc.id in ui.busy
            // Undo comes before answer. An undoable decision gets don't while still holding and
            // undo after that. Only a decision whose card is in Twin.NEEDS, still visible and
            // answerable, gets an answer button instead.
            if (Twin.undoable(dc, ui.now)) {
                val label = if (Twin.holding(dc, ui.now)) R.string.td_dont else R.string.td_undo
                col.addView(
                    pill(str(label), false, enabled = !busy) { actions?.undo(dc) },
                    LinearLayout.LayoutParams(dp(140), -2).apply { topMargin = dp(10) }
                )
            } else if (Twin.card(dc, ui.now) in Twin.NEEDS && !gone && Twin.answerable(dc)) {
                col.addView(
                    pill(str(R.string.td_answer), true, enabled = !busy) {
                        // Questions are answered from the main page.
                        actions?.page(Page.MAIN)
                    },
                    LinearLayout.LayoutParams(dp(140), -2).apply { topMargin = dp(10) }
                )
            }
            if (gone) col.alpha = .55f
            r.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    private fun drawTech() {
        val state = ui.state
        // The main session is wrapped in a Twin.Session so words.sessionState can describe it like
        // roster entries. lastSeen becomes whole seconds ago, so 90 500 ms earlier gives 90.
        state?.main?.let { s ->
            val box = card()
            val r = row(box, true)
            r.addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text(s.name, 17f, 600))
                    addView(
                        text(
                            listOf(
                                words.sessionState(
                                    Twin.Session(s.id, s.machine, s.name, "", "", s.state, s.stale(ui.now),
                                        s.lastSeen?.let { (ui.now - it) / 1000 }, "main"),
                                    ui.now
                                ),
                                if (s.machine.isBlank()) null else "server ${s.machine}"
                            ).filterNotNull().filter { it.isNotBlank() }.joinToString(" · "),
                            14f,
                            color = muted
                        )
                    )
                },
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        }
        // Roster entries with role main are left out, since the main session is already shown at
        // the top.
        val others = state?.roster.orEmpty().filter { it.role != "main" }
        if (others.isNotEmpty()) {
            section(str(R.string.td_tech_sessions))
            val box = card()
            others.forEachIndexed { i, s ->
                val r = row(box, i == 0)
                r.addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(text(words.name(s.name), 17f, 600).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                        val state = words.sessionState(s, ui.now)
                        // A session that isn't stale and is waiting or blocked gets its line in
                        // accent; all others stay muted.
                        addView(
                            text(
                                listOf(state, words.where(s))
                                    .filter { it.isNotBlank() }
                                    .joinToString(" · "),
                                14f,
                                color = if (!s.stale && (s.state == "waiting" || s.state == "blocked")) accent
                                else muted
                            )
                        )
                    },
                    LinearLayout.LayoutParams(0, -2, 1f)
                )
            }
        }
        // A closing hint sits below the session lists.
        body.addView(
            text(str(R.string.td_tech_hint), 13.5f, color = muted)
                .apply { setPadding(dp(8), 0, dp(8), 0) },
            marginParams(16)
        )
    }

    // The overlay is rebuilt only when its key changes, so an open sheet keeps its
    // state (typed note, held kill button) across binds.
    private fun bindOverlay() {
        val u = ui
        val undo = u.undo
        val choose = u.choose
        val details = u.details
        // Only one sheet shows at a time, checked in this order: kill, undo, choose, details,
        // more. Each key carries the facts its sheet draws from, so a change in one of them
        // rebuilds the sheet. For example, the undo sheet is rebuilt once the decision stops
        // holding, and its button switches from don't to undo.
        val key = when {
            u.kill -> "kill:${u.busy.contains("halt")}:${u.killPreview}"
            undo != null -> "undo:${undo.id}:${undo.id in u.busy}:${Twin.holding(undo, u.now)}"
            choose != null -> "choose:${choose.id}:${choose.id in u.busy}"
            details != null -> "details:${details.id}"
            u.more -> "more:${u.state?.halted}:${u.state?.openOrders?.size}:${(u.log ?: u.state?.decisions)?.size}:${u.busy.contains("interrupt")}"
            else -> ""
        }
        // Closing clears undoFor, so reopening the undo sheet for the same decision starts with an
        // empty note and no choice.
        if (key.isEmpty()) {
            overlay.removeAllViews()
            overlay.visibility = View.GONE
            killButton = null
            undoFor = null
            overlayKey = ""
            return
        }
        // The child-count check makes a matching key still build when the overlay has been
        // emptied.
        if (key == overlayKey && overlay.childCount > 0) return
        overlayKey = key

        overlay.removeAllViews()
        overlay.visibility = View.VISIBLE
        overlay.addView(
            View(context).apply {
                setBackgroundColor(c(R.color.tw_scrim))
                // The scrim's cancel follows the same order as the key, so it closes the sheet
                // that is actually shown.
                setOnClickListener {
                    // Tapping the scrim cancels whichever sheet is open.
                    when {
                        ui.kill -> actions?.killCancel()
                        ui.undo != null -> actions?.undoCancel()
                        ui.choose != null -> actions?.choose(null)
                        ui.details != null -> actions?.details(null)
                        else -> actions?.more(false)
                    }
                }
            },
            LayoutParams(-1, -1)
        )

        val sheet = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(bg)
                cornerRadii = floatArrayOf(
                    dpf(28f), dpf(28f), dpf(28f), dpf(28f), 0f, 0f, 0f, 0f
                )
            }
            // Only the top corners are rounded; bottom padding includes the stored inset so the
            // sheet's last button clears the navigation bar.
            setPadding(dp(16), dp(10), dp(16), dp(22) + bottomInset)
            // Clickable, so taps on the sheet stop here and don't fall through to the scrim, which
            // would close it.
            isClickable = true
        }
        // A centred 40 by 4dp handle bar at the top of the sheet.
        sheet.addView(
            View(context).apply { background = round(line, 2f) },
            LinearLayout.LayoutParams(dp(40), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(8)
            }
        )
        when {
            u.kill -> killSheet(sheet)
            undo != null -> undoSheet(sheet, undo)
            choose != null -> chooseSheet(sheet, choose)
            details != null -> detailsSheet(sheet, details)
            else -> moreSheet(sheet)
        }
        // Added second, after the scrim, so insets finds it at index 1; bottom gravity anchors it
        // to the screen's bottom edge.
        overlay.addView(sheet, LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    private fun sheetHead(sheet: LinearLayout, t: String) {
        sheet.addView(
            text(t, 14f, 600, muted).apply { setPadding(dp(8), dp(6), dp(8), dp(6)) }
        )
    }

    private fun sheetTitle(sheet: LinearLayout, t: String) {
        sheet.addView(
            text(t, 22f, 700).apply { setPadding(dp(8), dp(6), dp(8), 0) }
        )
    }

    private fun moreSheet(sheet: LinearLayout) {
        sheetHead(sheet, str(R.string.td_more))
        // Disabled items stay clickable views but their handler ignores taps, and they show at
        // half alpha. A count is drawn whenever it isn't null, so zero shows as 0.
        fun item(label: String, count: Int?, enabled: Boolean = true, click: () -> Unit) {
            val r = LinearLayout(sheet.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(56)
                setPadding(dp(8), 0, dp(8), 0)
                alpha = if (enabled) 1f else .5f
                background = context.getDrawable(android.R.drawable.list_selector_background)
                setOnClickListener { if (enabled) click() }
            }
            r.addView(text(label, 17f, 600), LinearLayout.LayoutParams(0, -2, 1f))
            if (count != null) r.addView(text(count.toString(), 14f, color = muted))
            sheet.addView(r, LinearLayout.LayoutParams(-1, -2))
        }
        item(str(R.string.td_m_work), ui.state?.openOrders?.size ?: 0) { actions?.page(Page.WORK) }
        // The history count uses the log when present, otherwise the decisions, the same source
        // drawHistory lists.
        item(str(R.string.td_m_history), (ui.log ?: ui.state?.decisions)?.size ?: 0) { actions?.page(Page.HISTORY) }
        item(str(R.string.td_m_tech), count = null) { actions?.page(Page.TECH) }

        sheet.addView(
            View(context).apply { setBackgroundColor(line) },
            LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(6); bottomMargin = dp(4) }
        )
        // While halted, the sheet offers resume and interrupt, each disabled by its own busy key;
        // otherwise a single stop item calls killOpen.
        if (ui.state?.halted == true) {
            item(str(R.string.td_m_resume), count = null, enabled = !ui.busy.contains("resume")) { actions?.resume() }
            item(str(R.string.td_m_interrupt), count = null, enabled = !ui.busy.contains("interrupt")) { actions?.interruptAll() }
        } else {
            item(str(R.string.td_m_stop), count = null) { actions?.killOpen() }
        }
    }

    private fun killSheet(sheet: LinearLayout) {
        sheetTitle(sheet, str(R.string.td_kill_title))
        sheet.addView(
            text(str(R.string.td_kill_body), 16f, color = muted).apply { setPadding(dp(8), 0, dp(8), 0) },
            marginParams(8)
        )
        // Disabled while "halt" is busy; the confirm callback calls halt and the onEarly callback
        // calls killEarly.
        val button = HoldButton(context, KILL_HOLD_MS).apply {
            text = str(R.string.td_kill_hold)
            textSize = 16.5f
            isEnabled = !ui.busy.contains("halt")
            setPreview(ui.killPreview)
            onConfirm = { actions?.halt() }
            onEarly = { actions?.killEarly() }
        }
        // Exposed through killButton for as long as this sheet stays built.
        killButton = button
        sheet.addView(
            button,
            marginParams(18).apply { height = dp(56) }
        )
        sheet.addView(pill(str(R.string.td_cancel), false) { actions?.killCancel() }, marginParams(10))
    }

    private fun undoSheet(sheet: LinearLayout, dc: Twin.Decision) {
        // Note and choice are reset only when the sheet is for another decision; rebuilds for the
        // same one keep them.
        if (undoFor != dc.id) {
            undoFor = dc.id
            undoNote.setText("")
            undoChoose = null
        }
        // held changes the whole sheet: the did line, the options, the note and the confirm label
        // all depend on it.
        val held = Twin.holding(dc, ui.now)

        sheetTitle(sheet, words.undoTitle(dc, ui.now))
        words.did(dc, ui.now)?.takeIf { !held }?.let {
            sheet.addView(text(it, 16f, 600).apply { setPadding(dp(8), 0, dp(8), 0) }, marginParams(8))
        }
        sheet.addView(
            text(words.undoBody(dc, ui.now), 15.5f, color = muted).apply { setPadding(dp(8), 0, dp(8), 0) },
            marginParams(6)
        )

        // Other options that could be chosen instead of the one taken.
        val options =
            if (dc.kind == "reply" || held) emptyList()
            else Twin.askOptions(dc).filterNot { it.n == dc.choice }

        // With no alternatives, as for replies or held decisions, no radio group is shown and
        // undoChoose stays as it is.
        if (options.isNotEmpty()) {
            sheet.addView(
                text(str(R.string.td_undo_instead), 14f, 600, muted)
                    .apply { setPadding(dp(8), 0, 0, 0) },
                marginParams(14)
            )
            val group = RadioGroup(context)
            // The first radio means undo with no alternative, which maps to a null undoChoose.
            val just = RadioButton(context).apply {
                text = str(R.string.td_undo_just)
                textSize = 16f
                minHeight = dp(48)
                // Generated ids let the RadioGroup track and check its buttons.
                id = View.generateViewId()
                setTextColor(ink)
                buttonTintList = ColorStateList.valueOf(accent)
            }
            group.addView(just)
            var checked = just.id
            options.forEach { option ->
                val b = RadioButton(context).apply {
                    text = TwinWords.cleanOption(option.label)
                    textSize = 16f
                    minHeight = dp(48)
                    id = View.generateViewId()
                    setTextColor(ink)
                    buttonTintList = ColorStateList.valueOf(accent)
                }
                group.addView(b)
                // The earlier pick is matched by option number, so a rebuilt sheet shows the same
                // selection.
                if (undoChoose == option.n) checked = b.id
                b.setOnCheckedChangeListener { _, on ->
                    if (on) undoChoose = option.n
                }
            }
            // Set before group.check, so restoring the selection goes through the listeners.
            just.setOnCheckedChangeListener { _, on -> if (on) undoChoose = null }
            // Checking fires the matching listener, which writes the same value back into
            // undoChoose.
            group.check(checked)
            sheet.addView(group, marginParams(2))
        }

        // A held decision is simply not carried out, so there is no note for it.
        if (!held) {
            (undoNote.parent as? ViewGroup)?.removeView(undoNote)
            // undoNote may still be inside the previous sheet, so it is detached before being
            // added here.
            sheet.addView(undoNote, marginParams(12))
        }

        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(
            pill(str(R.string.td_keep), false) { actions?.undoCancel() },
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        row.addView(
            pill(
                str(if (held) R.string.td_dont else R.string.td_undo),
                true,
                enabled = !ui.busy.contains(dc.id)
            ) {
                // A held decision always confirms with an empty note and no alternative, whatever
                // the fields hold.
                actions?.undoConfirm(dc, if (held) "" else undoNote.text.toString(), if (held) null else undoChoose)
            },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(10) }
        )
        sheet.addView(row, marginParams(16))
    }

    private fun chooseSheet(sheet: LinearLayout, dc: Twin.Decision) {
        // The title names who is asking, using words.who.
        sheetTitle(sheet, str(R.string.td_choose_title, words.who(dc)))

        if (dc.question.isNotBlank()) {
            sheet.addView(
                text(TwinWords.clip(dc.question, 240), 16f, color = muted).apply {
                    setPadding(dp(8), 0, dp(8), 0)
                },
                marginParams(6)
            )
        }

        // Option buttons are disabled while an answer for this decision is in flight.
        val busy = dc.id in ui.busy
        // Each option gets its own full-width pill; recommended ones are primary, and all are
        // disabled while an answer is in flight.
        Twin.askOptions(dc).forEach { option ->
            sheet.addView(
                pill(
                    label = TwinWords.cleanOption(option.label),
                    primary = option.recommended,
                    enabled = !busy
                ) { actions?.answer(dc, option) },
                marginParams(10)
            )
        }
        if (Twin.openable(dc)) {
            sheet.addView(
                pill(str(R.string.td_open_session), false) { actions?.openSession(dc) },
                marginParams(10)
            )
        }
        // Cancel closes the chooser through choose(null), the same call the scrim makes.
        sheet.addView(pill(str(R.string.td_cancel), false) { actions?.choose(null) }, marginParams(16))
    }

    /** The decision's technical fields, skipping blank ones. */
    private fun detailsSheet(sheet: LinearLayout, dc: Twin.Decision) {
        sheetTitle(sheet, str(R.string.td_m_tech))
        // Labels are literal English whatever the locale. Blank values are dropped, so a decision
        // with no session or note shows neither row; confidence is formatted by Twin.confidence
        // before that check.
        val rows = listOf(
            "ref" to dc.id,
            "session" to (dc.session?.name ?: ""),
            "kind" to dc.kind,
            "route" to dc.route,
            "state" to dc.state,
            "rules" to dc.rules.joinToString(" "),
            "confidence" to Twin.confidence(dc.confidence),
            "intent" to dc.intent,
            "reason" to dc.reason,
            "note" to dc.ownerNote
        ).filter { it.second.isNotBlank() }
        for ((key, value) in rows) {
            sheet.addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    minimumHeight = dp(32)
                    setPadding(dp(8), 0, dp(8), 0)
                    addView(text(key, 14f, color = muted), LinearLayout.LayoutParams(dp(96), -2))
                    addView(text(value, 14f).apply {
                        // Values are monospace and selectable, so ids and rules can be copied
                        // exactly.
                        typeface = Typeface.MONOSPACE
                        setTextIsSelectable(true)
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                },
                marginParams(4)
            )
        }
        // Closing goes through details(null), the same call the scrim makes.
        sheet.addView(pill(str(R.string.td_close), false) { actions?.details(null) }, marginParams(16))
    }
}
