/*
 * Builds Android view trees in code for sheet cards, all starting from one shared frame: a grab
 * handle, a title row with a close button, an optional sub line, a scrolling body and a footer.
 * output() adds a terminal band and paging buttons, and fill() later refreshes them from a
 * SessionParity.Pager. task() chooses between that output panel and a plain status card, then
 * appends footer actions. diff() returns a skeleton that stores the directory in the sub line's
 * tag, which fillDiff() reads, so diff() must build a Frame before fillDiff() is called on it.
 * Callers attach listeners through the returned holder objects; this class only builds and updates
 * views.
 */
package app.veltario.jarvis

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Programmatic sheet frames: handle, header strip, scroll body, footer slot.
 * Colors come from the p_* color resources.
 */
class SessionSheetViews(private val ctx: Context) {

  /**
   * Pixels per dp for this context's display, used by dp() below.
   */
  private val density = ctx.resources.displayMetrics.density
  /**
   * Converts dp to pixels by multiplying by density and truncating, so 16 at density 2.75 gives
   * 44.0 → 44 and 5 gives 13.75 → 13.
   */
  private fun dp(v: Int) = (v * density).toInt()
  private fun color(resId: Int) = ctx.getColor(resId)

  /**
   * Holds the parts of a frame that callers and later fill methods change; the handle and close
   * views are not kept here and are reachable only by their ids sps_handle and sps_close.
   */
  class Frame(
    val root: LinearLayout, val sub: TextView,
    val body: LinearLayout, val scroll: ScrollView, val footer: LinearLayout,
  )

  /** Handle bar + title row (≤2 lines, min tap-target close) + sub line + body + footer. */
  fun frame(title: String): Frame {
    // Root matches its parent in both directions (-1 is MATCH_PARENT) and has no top padding,
    // because the 24dp handle strip supplies that space.
    val root = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundResource(R.drawable.panel_bg)
      setPadding(dp(16), 0, dp(16), dp(14))
      layoutParams = ViewGroup.LayoutParams(-1, -1) // content fills the sheet
    }
    // The handle strip is full width and 24dp tall, with a 40×5dp rounded bar centred in it.
    root.addView(FrameLayout(ctx).apply {
      // Grab handle, focusable and labelled for accessibility
      id = R.id.sps_handle
      contentDescription = str(R.string.spx_sheet_handle)
      isClickable = true
      isFocusable = true
      addView(View(ctx).apply {
        background = GradientDrawable().apply {
          setColor(color(R.color.p_line)); cornerRadius = dp(3).toFloat()
        }
      }, FrameLayout.LayoutParams(dp(40), dp(5), Gravity.CENTER))
    }, LinearLayout.LayoutParams(-1, dp(24)))
    val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    // Width 0 with weight 1 gives the title whatever the 48dp close button leaves; long titles
    // wrap to two lines, then end with an ellipsis.
    head.addView(TextView(ctx).apply {
      this.text = title; textSize = 18f
      typeface = ctx.resources.getFont(R.font.inter_bold)
      setTextColor(color(R.color.p_text)); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    }, LinearLayout.LayoutParams(0, -2, 1f))
    // 48dp square with 12dp padding on every side leaves 24dp for the icon while keeping a 48dp
    // tap target.
    head.addView(ImageView(ctx, null, 0, R.style.P_Icon).apply {
      // Close button
      id = R.id.sps_close
      setImageResource(R.drawable.ic_close)
      contentDescription = str(R.string.close)
      setPadding(dp(12), dp(12), dp(12), dp(12))
    }, LinearLayout.LayoutParams(dp(48), dp(48)))
    root.addView(head)
    // Starts hidden; only sub() makes it visible.
    val sub = TextView(ctx).apply {
      textSize = 13f; setTextColor(color(R.color.p_muted)); visibility = View.GONE
    }
    root.addView(sub)
    val body = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(8))
    }
    // isFillViewport is false, so a short body keeps its natural height instead of stretching.
    val scroll = ScrollView(ctx).apply { addView(body); isFillViewport = false }
    // Height 0 with weight 1 lets the scroll take only the space left after handle, header, sub
    // line and footer, so the footer stays pinned below the body.
    root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f)) // body scrolls inside the sheet
    val footer = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    root.addView(footer)
    return Frame(root, sub, body, scroll, footer)
  }

  /**
   * Text that is empty or only whitespace hides the line, so the header leaves no empty row.
   */
  fun sub(f: Frame, text: String) {
    f.sub.text = text; f.sub.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
  }

  // ───────── OUTPUT-BODY: command + terminal frame + meta + footer ─────────

  class OutputUi(
    val frame: Frame,
    val text: TextView,   // line-numbered output
    val info: TextView,   // meta line: range or line count, size, hidden count
    val note: TextView,   // hidden-lines footnote
    val err: TextView,
    val next: Button,
    val end: Button,
    val copy: Button,
    val save: Button,
  )

  /**
   * A null or blank cmd skips the prompt line; the output TextView stays empty until fill() sets
   * it.
   */
  fun output(title: String, cmd: String?): OutputUi {
    val frame = frame(title)
    val term = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      background = SessionText.term(ctx)
      setPadding(dp(12), dp(10), dp(12), dp(12))
    }
    if (!cmd.isNullOrBlank()) {
      term.addView(TextView(ctx).apply {
        text = SpannableStringBuilder("$ ").apply {
          // The colour span covers only the two characters of "$ " (indices 0 to 2); the command
          // chips appended after keep their own styling.
          setSpan(ForegroundColorSpan(0xFF8FB4FF.toInt()), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
          append(SessionText.chips(ctx, cmd, true))
        }
        textSize = 12.5f; typeface = android.graphics.Typeface.MONOSPACE
        setTextColor(0xFFF1F5F9.toInt()) // light prompt text on the terminal band
        setPadding(0, 0, 0, dp(6))
      })
    }
    val text = TextView(ctx).apply {
      textSize = 12.5f; typeface = android.graphics.Typeface.MONOSPACE
      setTextColor(color(R.color.p_term_text)); setLineSpacing(0f, 1.1f)
    }
    term.addView(text)
    frame.body.addView(term)
    val note = TextView(ctx).apply {
      textSize = 13f; setTextColor(color(R.color.p_warn_text))
      setBackgroundResource(R.drawable.sv_ask_bg); setPadding(dp(12), dp(10), dp(12), dp(10))
      visibility = View.GONE
    }
    frame.body.addView(note, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

    // footer: info/error lines + Next / Jump-to-end / Copy / Save
    val info = TextView(ctx).apply { textSize = 12f; setTextColor(color(R.color.p_muted)); setPadding(0, dp(6), 0, dp(6)) }
    val err = TextView(ctx).apply { textSize = 13f; setTextColor(color(R.color.p_danger_text)); visibility = View.GONE }
    frame.footer.addView(info); frame.footer.addView(err)
    /**
     * The 400 only formats the button label.
     */
    val next = outputBtn(str(R.string.spx_next_lines, 400))
    val end = outputBtn(str(R.string.spx_jump_end))
    val copy = outputBtn(str(R.string.spx_copy_all))
    val save = outputBtn(str(R.string.spx_save_txt))
    /**
     * Builds two rows of equal-width buttons, Next beside End and Copy beside Save; fill() hides
     * the first row through ui.next's parent.
     */
    listOf(next to end, copy to save).forEach { (a, b) ->
      frame.footer.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(4), 0, 0)
        addView(a, LinearLayout.LayoutParams(0, dp(48), 1f))
        addView(b, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(8) })
      })
    }
    return OutputUi(frame, text, info, note, err, next, end, copy, save)
  }

  /**
   * The Tonal look comes from the defStyleRes argument; minHeight keeps a 48dp tap target.
   */
  private fun outputBtn(s: String) = Button(ctx, null, 0, R.style.JarvisButton_Tonal).apply {
    text = s; textSize = 14f; minHeight = dp(48)
  }

  /** Fill the output body from the pager state. */
  fun fill(ui: OutputUi, p: SessionParity.Pager, shown: Int, busy: Boolean, error: String?, live: Boolean) {
    // Output is built as one spannable; line() puts each entry on its own line, with a 5-character
    // right-aligned gutter number and two spaces in gutter colour before the text, so 42 gives "
    // 42  " and a null number gives seven spaces.
    val b = SpannableStringBuilder()
    val gutter = color(R.color.p_term_muted)
    fun line(n: Long?, text: String) {
      if (b.isNotEmpty()) b.append("\n")
      val start = b.length
      b.append((n?.toString() ?: "").padStart(5)).append("  ")
      b.setSpan(ForegroundColorSpan(gutter), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      b.append(SessionText.chips(ctx, text, true))
    }
    // Only the first `shown` loaded lines render, numbered from p.first, so first=401 and shown=3
    // gives 401, 402, 403.
    p.lines.take(shown).forEachIndexed { i, s -> line(p.first + i, s) }
    // Tail lines follow the paged lines; when tailOffset is positive, a gap marker indented six
    // spaces in gutter colour separates them.
    p.tail?.let {
      if (p.tailOffset > 0) {
        if (b.isNotEmpty()) b.append("\n")
        val start = b.length
        b.append("      ").append(ctx.getString(R.string.spx_gap))
        b.setSpan(ForegroundColorSpan(gutter), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      // Tail lines are numbered from tailStart when it is known, otherwise they get a blank
      // gutter.
      it.forEachIndexed { i, s -> p.tailStart?.let { ts -> line(ts + i, s) } ?: line(null, s) }
    }
    // While busy, a trailing "···" row shows that more output is pending.
    if (busy) {
      if (b.isNotEmpty()) b.append("\n")
      b.append("      ···")
    }
    // The no-output message appears only when there are no paged lines, no tail and no busy row.
    if (b.isEmpty()) b.append(ctx.getString(R.string.spx_no_out))
    ui.text.text = b
    // meta line: size or line count for a tail, a range while paging, else the total line count
    val total = p.total
    // Number of the last rendered paged line: first=401, shown=500, 400 lines loaded gives 401 - 1
    // + 400 = 800.
    val lastShown = p.first - 1 + minOf(shown, p.lines.size)
    ui.info.text = listOf(
      when {
        p.tail != null && total == null -> p.size?.let { SessionParity.bytes(it) } ?: ctx.getString(R.string.spx_lines, p.tail!!.size)
        p.tail == null && (!p.eof || shown < p.lines.size || p.first != 1L) -> ctx.getString(R.string.spx_lines_range,
          p.first.toInt(), lastShown.toInt(),
          total?.let { String.format("%,d", it) } ?: (p.size?.let { SessionParity.bytes(it) } ?: "…"))
        else -> ctx.getString(R.string.spx_lines, (total ?: lastShown).toInt())
      },
      p.size?.takeIf { p.tail == null && total != null }?.let { SessionParity.bytes(it) },
      if (p.hidden > 0) ctx.getString(R.string.spx_hidden_n, p.hidden) else null,
    ).filterNotNull().joinToString(" · ")
    // paging buttons hide for tails and live output; their row hides when both do
    val canNext = !p.eof || shown < p.lines.size; val canEnd = !p.eof
    // Next needs more to load or loaded lines not yet shown; End needs only !eof. Both stay hidden
    // for tails and live output, and their shared row hides when neither is visible.
    ui.next.visibility = if (canNext && p.tail == null && !live) View.VISIBLE else View.GONE
    ui.end.visibility = if (canEnd && p.tail == null && !live) View.VISIBLE else View.GONE
    (ui.next.parent as? View)?.visibility =
      if (ui.next.visibility == View.VISIBLE || ui.end.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    // While busy, all four buttons are disabled and dimmed to 0.55 alpha.
    listOf(ui.next, ui.end, ui.copy, ui.save).forEach { it.isEnabled = !busy; it.alpha = if (busy) 0.55f else 1f }
    // A null or blank error hides the error line; its text is still set, to "" for null.
    ui.err.visibility = if (error.isNullOrBlank()) View.GONE else View.VISIBLE
    ui.err.text = error ?: ""
    // The note text is refreshed even while hidden.
    ui.note.visibility = if (p.hidden > 0) View.VISIBLE else View.GONE
    ui.note.text = ctx.getString(R.string.spx_hidden_note, p.hidden)
  }

  // ───────── CARD BODIES ─────────

  class TaskUi(
    val frame: Frame, val output: OutputUi?, val hold: HoldButton?,
    val ask: Button?, val convo: Button?, val status: TextView,
  )

  /** Task card: status/meta → stream or output panel → primary action. */
  fun task(t: SessionParity.Task, canReply: Boolean, startedAt: String): TaskUi {
    /**
     * Only SHELL and MONITOR tasks with output that are not gone get the output panel; a blank
     * command becomes null, so no prompt line is drawn.
     */
    val outUi = if ((t.kind == SessionParity.Kind.SHELL || t.kind == SessionParity.Kind.MONITOR)
      && t.output && !t.gone
    ) output(t.label, t.command.ifBlank { null }) else null
    val f = outUi?.frame ?: frame(t.label)
    /**
     * Meta joins the kind label (CRON shows its schedule instead), the model name when t.model is
     * non-empty and the start time when startedAt is non-empty; blank parts are dropped, so an
     * AGENT with neither shows only its kind label.
     */
    val meta = listOf(
      when (t.kind) {
        SessionParity.Kind.AGENT -> str(R.string.spx_k_agent)
        SessionParity.Kind.SHELL -> str(R.string.spx_k_shell)
        SessionParity.Kind.CRON -> t.schedule
        SessionParity.Kind.WATCH -> str(R.string.spx_k_watch)
        SessionParity.Kind.MONITOR -> str(R.string.spx_k_monitor)
      },
      SessionParity.modelName(t.model).takeIf { t.model.isNotEmpty() },
      startedAt.takeIf { it.isNotEmpty() }?.let { str(R.string.spx_started, it) },
    ).filter { !it.isNullOrBlank() }.joinToString(" · ")
    sub(f, meta)
    var holdBtn: HoldButton? = null; var askBtn: Button? = null; var convoBtn: Button? = null
    /**
     * The status text and gone note appear only on cards without an output panel.
     */
    if (outUi == null) {
      // Status card: last status text + gone note
      if (t.last.isNotEmpty()) f.body.addView(TextView(ctx).apply {
        text = SessionText.chips(ctx, t.last); textSize = 15f; setTextColor(color(R.color.p_text))
      })
      if (t.gone) f.body.addView(TextView(ctx).apply {
        text = str(R.string.spx_gone_note); textSize = 14f; setTextColor(color(R.color.p_muted))
        setPadding(0, dp(8), 0, 0)
      })
    }
    /**
     * Hidden until a caller shows it; it is added to the footer last, below every action.
     */
    val statusTv = TextView(ctx).apply {
      textSize = 13f; setTextColor(color(R.color.p_muted)); visibility = View.GONE; setPadding(0, dp(6), 0, 0)
    }
    // footer actions
    if (t.kind == SessionParity.Kind.AGENT && t.agent.isNotEmpty()) {
      // A conversation button appears only for AGENT tasks with a non-empty agent. For output
      // cards, these footer actions come after the info, error and paging rows that output()
      // already added.
      convoBtn = Button(ctx, null, 0, R.style.JarvisButton_Filled).apply { text = str(R.string.spx_open_convo); textSize = 15f }
      f.footer.addView(convoBtn, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
    }
    /**
     * Stoppable tasks get a 52dp hold-to-stop button followed by a note.
     */
    if (t.canStop) {
      holdBtn = HoldButton(ctx).apply { text = str(R.string.spx_hold_stop) }
      f.footer.addView(holdBtn, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(8) })
      f.footer.addView(TextView(ctx).apply {
        text = str(R.string.spx_stop_note); textSize = 12f; setTextColor(color(R.color.p_muted)); setPadding(0, dp(4), 0, 0)
      })
    }
    /**
     * The ask button needs both a running task and canReply; CRON tasks get the cancel label, and
     * SHELL tasks omit the explanatory note.
     */
    if (t.running && canReply) {
      askBtn = Button(ctx, null, 0, R.style.JarvisButton_Tonal).apply {
        text = str(if (t.kind == SessionParity.Kind.CRON) R.string.spx_ask_cancel else R.string.spx_ask_stop)
        textSize = 15f
      }
      f.footer.addView(askBtn, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
      if (t.kind != SessionParity.Kind.SHELL) f.footer.addView(TextView(ctx).apply {
        text = str(R.string.spx_ask_note); textSize = 12f; setTextColor(color(R.color.p_muted))
        setPadding(0, dp(4), 0, 0)
      })
    }
    f.footer.addView(statusTv)
    return TaskUi(f, outUi, holdBtn, askBtn, convoBtn, statusTv)
  }

  /** Diff card skeleton; the directory is kept in the sub line's tag for fillDiff. */
  fun diff(file: SessionParity.FileChange): Frame {
    val fr = frame(file.name)
    // The directory is shown now and kept in the tag, because fillDiff() overwrites the sub text
    // and rebuilds it with this prefix.
    sub(fr, file.dir); fr.sub.tag = file.dir
    return fr
  }

  fun fillDiff(f: Frame, d: SessionParity.Diff?, error: String?) {
    // Clearing first lets repeated calls, such as loading then result, replace the body instead of
    // appending to it.
    f.body.removeAllViews()
    // With no diff, the body shows the error in danger colour, or a muted loading text when error
    // is null.
    if (d == null) {
      f.body.addView(TextView(ctx).apply {
        text = error ?: ctx.getString(R.string.spx_loading); textSize = 14f
        setTextColor(color(if (error != null) R.color.p_danger_text else R.color.p_muted))
      })
      return
    }
    // sub line: directory, then "N edits   +A −D"
    SpannableStringBuilder(listOfNotNull(
      d.edits.takeIf { it > 0 }?.let { ctx.getString(R.string.spx_edits, it) }
    ).joinToString()).apply {
      // The three-space separator is added only when an edit count is present, so edits=0, adds=5,
      // dels=2 gives "+5 −2", with adds in ok colour and dels in danger colour.
      append(if (isNotEmpty()) "   " else "")
      val a = length; append("+${d.adds}")
      setSpan(ForegroundColorSpan(color(R.color.p_ok)), a, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      val del = length; append(" −${d.dels}")
      setSpan(ForegroundColorSpan(color(R.color.p_danger_text)), del, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }.let { summary ->
      val dir = f.sub.tag as? String ?: ""
      // A missing or non-String tag gives an empty dir and no separator; with dir "src" the line
      // reads "src   +5 −2".
      f.sub.text = SpannableStringBuilder(dir).append(if (dir.isEmpty()) "" else "   ").append(summary)
    }
    // Always shown here, because the summary always contains the +A −D part.
    f.sub.visibility = View.VISIBLE
    val rows = SessionParity.diffRows(d.hunks)
    // With no rows, the none message shows and the loop below adds nothing.
    if (rows.isEmpty()) f.body.addView(TextView(ctx).apply {
      text = ctx.getString(R.string.spx_diff_none); textSize = 14f; setTextColor(color(R.color.p_muted))
    })
    // At most 3000 rows are rendered. The truncation note below shows when the host cut the diff
    // or this cap did.
    rows.take(3000).forEach { row ->
      f.body.addView(TextView(ctx).apply {
        text = SpannableStringBuilder().apply {
          val n = if (row.sign == SessionParity.Sign.HEADER) "" else (row.num?.toString() ?: "").padStart(4)
          if (row.sign != SessionParity.Sign.HEADER) {
            append(n).append(" ")
            setSpan(ForegroundColorSpan(color(R.color.p_muted)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val sl = length
            append(when (row.sign) { SessionParity.Sign.ADD -> "+ "; SessionParity.Sign.DEL -> "− "; else -> "  " })
            setSpan(StyleSpan(Typeface.BOLD), sl, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
          }
          append(SessionText.chips(ctx, row.text))
        }
        typeface = android.graphics.Typeface.MONOSPACE; textSize = 12f
        setTextColor(color(when (row.sign) {
          SessionParity.Sign.ADD -> R.color.p_ok
          SessionParity.Sign.DEL -> R.color.p_danger_text
          SessionParity.Sign.HEADER -> R.color.p_muted
          else -> R.color.p_text
        }))
        // Context rows get colour 0, a transparent background.
        setBackgroundColor(when (row.sign) {
          SessionParity.Sign.ADD -> color(R.color.p_ok_soft)
          SessionParity.Sign.DEL -> color(R.color.p_danger_soft)
          SessionParity.Sign.HEADER -> color(R.color.p_surface_alt)
          else -> 0
        })
        setPadding(dp(4), dp(1), dp(4), dp(1))
        // Header rows replace the 1dp row padding with larger padding.
        if (row.sign == SessionParity.Sign.HEADER) setPadding(dp(6), dp(4), dp(6), dp(4))
      }, LinearLayout.LayoutParams(-1, -2))
    }
    // The cut note shows when the host flagged the diff as cut or when rows beyond the 3000 cap
    // were dropped.
    if (d.cut || rows.size > 3000) f.body.addView(TextView(ctx).apply {
      text = ctx.getString(R.string.spx_diff_cut); textSize = 12f; setTextColor(color(R.color.p_muted))
      setPadding(0, dp(6), 0, 0)
    })
  }

  /** Conversation skeleton; rows go into the sp_rows list inside the returned container. */
  fun convo(title: String): Pair<Frame, FrameLayout> {
    val fr = frame(title)
    // The FrameLayout wraps the sp_rows list, and callers find the list by that id inside the
    // returned container.
    val rows = FrameLayout(ctx); val lv = LinearLayout(ctx).apply {
      id = R.id.sp_rows; orientation = LinearLayout.VERTICAL
    }
    rows.addView(lv)
    fr.body.addView(rows)
    return fr to rows
  }

  /** Simple selectable text card. */
  fun text(title: String, body: CharSequence): Frame {
    val fr = frame(title)
    fr.body.addView(TextView(ctx).apply {
      text = body; textSize = 15f; setTextColor(color(R.color.p_text))
      // Selectable text lets the reader copy the card body.
      setLineSpacing(0f, 1.15f); setTextIsSelectable(true)
    })
    return fr
  }

  /**
   * Formats a string resource with the given arguments.
   */
  private fun str(id: Int, vararg a: Any) = ctx.getString(id, *a)
}
