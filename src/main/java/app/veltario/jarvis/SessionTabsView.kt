/*
 * Builds the session screen's tab strip, its one-line facts summary and the body of every tab
 * except Chat, all as Android views created in code. The host calls tabs() for the strip, facts()
 * for the summary, and content() with the current tab and a State snapshot. content() clears the
 * sp_tab container, picks a note or a tab body, and the body builders assemble rows from the
 * shared helpers card, group, note, button, segment and small. Taps only call the Actions
 * callbacks and change nothing here, so the host must update its State and call content() or
 * tabs() again to show the result.
 */
package app.veltario.jarvis

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.veltario.jarvis.SessionParity.Tab
import app.veltario.jarvis.SessionParity.Task
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The session tabs: Chat, Tasks, Artifacts, Files, Plan. Chat shows the rows;
 * the other tabs are rebuilt into their own container on every call.
 */
class SessionTabsView(private val root: View, private val actions: Actions = Actions()) {

    /**
     * Every callback defaults to a no-op, so a host overrides only the ones it handles; with the
     * default instance from the constructor, every tap does nothing.
     */
    open class Actions {
        open fun pick(tab: SessionParity.Tab) {}
        open fun range(lastTurn: Boolean) {}
        open fun unlock() {}
        open fun retry() {}
        open fun moreFiles() {}
        open fun toggleDone() {}
        open fun openTask(t: SessionParity.Task) {}
        open fun openFile(f: SessionParity.FileChange) {}
        open fun openUrl(url: String) {}
        open fun copyLink(url: String) {}
        open fun readPlan(p: SessionParity.Plan) {}
    }

    /**
     * content() checks these flags in a fixed order before any tab body renders. now and zone
     * default to the moment and zone in which the State was built, so a State that is kept and
     * reused still measures times from its creation.
     */
    data class State(
        val panel: SessionParity.Panel? = null,
        val loading: Boolean = true,
        val locked: Boolean = false,
        val old: Boolean = false,
        val host: String = "local",
        val agy: Boolean = false,
        val error: String = "",
        val showDone: Boolean = false,
        val lastTurn: Boolean = false,
        val moreFiles: Boolean = false,
        val now: Long = System.currentTimeMillis(),
        val zone: ZoneId = ZoneId.systemDefault(),
    )

    private val ctx = root.context
    private val density = ctx.resources.displayMetrics.density
    /**
     * toInt truncates, e.g. density 1.5 × 3 = 4.5 gives 4px.
     */
    private fun dp(v: Int) = (v * density).toInt()
    private fun color(id: Int) = ctx.getColor(id)
    private fun str(id: Int, vararg a: Any) = ctx.getString(id, *a)
    /**
     * This is re-read from the first configured locale on every access. Both "in" and "id" are
     * accepted because Java's Locale has reported this language under either code.
     */
    private val indonesian: Boolean
        get() = ctx.resources.configuration.locales[0].language.let { it == "in" || it == "id" }

    /**
     * When visible is false the strip is hidden and emptied. Otherwise one 48dp cell is rebuilt
     * per Tab in enum order, and labels.getValue throws for any Tab without an entry in the map.
     */
    fun tabs(current: Tab, counts: Map<Tab, String>, visible: Boolean) {
        val scroll = root.findViewById<View>(R.id.sp_tabs_scroll)
        scroll?.visibility = if (visible) View.VISIBLE else View.GONE
        // The scroll view's visibility is set before this null check, so it still toggles when the
        // holder is absent.
        val holder = root.findViewById<LinearLayout>(R.id.sp_tabs) ?: return
        holder.removeAllViews()
        if (!visible) return
        val labels = mapOf(
            Tab.CHAT to R.string.spx_tab_chat,
            Tab.TASKS to R.string.spx_tab_tasks,
            Tab.ARTIFACTS to R.string.spx_tab_artifacts,
            Tab.FILES to R.string.spx_tab_files,
            Tab.PLAN to R.string.spx_tab_plan,
        )
        for (t in Tab.values()) {
            val on = t == current
            val cell = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                minimumHeight = dp(48)
                isClickable = true; isFocusable = true
                setOnClickListener { actions.pick(t) }
            }
            // The count rides with the label, e.g. "Files  6".
            val label = SpannableStringBuilder(str(labels.getValue(t)))
            // The bold span is set before the count is appended, so it covers only the tab name.
            if (on) label.setSpan(StyleSpan(Typeface.BOLD), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Missing or empty counts add nothing, not even the two-space gap; a count is shrunk
            // to 0.86 size and coloured accent on the current tab, muted elsewhere.
            counts[t]?.takeIf { it.isNotEmpty() }?.let {
                val at = label.length
                label.append("  ").append(it)
                label.setSpan(ForegroundColorSpan(color(if (on) R.color.p_accent_text else R.color.p_muted)), at, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                label.setSpan(RelativeSizeSpan(0.86f), at, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            cell.addView(TextView(ctx).apply {
                text = label
                textSize = 15f
                setTextColor(color(if (on) R.color.p_text else R.color.p_muted))
                gravity = Gravity.CENTER
                setPadding(dp(14), dp(12), dp(14), dp(10))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1f))
            // Colour 0 is fully transparent, so unselected cells keep the same 2dp strip and their
            // labels line up with the current one.
            cell.addView(View(ctx).apply {
                // A 2dp underline marks the current tab.
                setBackgroundColor(if (on) color(R.color.p_accent_text) else 0)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2)))
            // A missing count is passed as "" into the formatted description.
            cell.contentDescription = str(R.string.spx_tab_desc, str(labels.getValue(t)), counts[t] ?: "")
            cell.isSelected = on
            // The delegate writes the selected flag into the accessibility node as well, mirroring
            // cell.isSelected.
            cell.accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.isSelected = on
                }
            }
            holder.addView(cell, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)))
        }
    }

    /** Model, effort, mode, context and tokens on one line. */
    fun facts(meta: SessionParity.Meta?, show: Boolean) {
        val tv = root.findViewById<TextView>(R.id.sp_facts) ?: return
        // The view is hidden if either show is false or meta is null, and its text is rebuilt only
        // when both allow it.
        tv.visibility = if (show && meta != null) View.VISIBLE else View.GONE
        if (meta == null || !show) return
        val sb = SpannableStringBuilder()
        // The effort is attached only after a model name, so an effort with an empty model is
        // dropped.
        if (meta.model.isNotEmpty()) {
            val s = sb.length
            sb.append(SessionParity.modelName(meta.model))
            sb.setSpan(StyleSpan(Typeface.BOLD), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(ForegroundColorSpan(color(R.color.p_text)), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (meta.effort.isNotEmpty()) sb.append(" · ").append(meta.effort)
        }
        // sep puts three spaces before every fact except the first. For example, with an empty
        // model and mode "plan", the line starts directly with the plan label.
        modeRes(meta.mode)?.let { sep(sb); sb.append(str(it)) }
        meta.contextPct?.let { sep(sb); sb.append(str(R.string.spx_context, it)) }
        // A token count of zero or less is left out of the visible line.
        if (meta.tokens > 0) { sep(sb); sb.append(str(R.string.spx_tokens, SessionParity.tokens(meta.tokens))) }
        // In the description set next, the visible text comes first, followed by the context
        // detail and the cost, joined with ". "; null parts are skipped, so the cost is heard only
        // when costUsd is set and is never shown on screen.
        tv.text = sb
        // TalkBack gets the full words for context and cost.
        tv.contentDescription = listOfNotNull(
            sb.toString(),
            meta.contextPct?.let { str(R.string.spx_context_desc, it, SessionParity.tokens(meta.ctxUsed), SessionParity.tokens(meta.ctxWindow)) },
            meta.costUsd?.let { str(R.string.spx_cost, it) },
        ).joinToString(". ")
    }

    /**
     * The gap is only added after existing text, so no fact ever starts with spaces.
     */
    private fun sep(sb: SpannableStringBuilder) { if (sb.isNotEmpty()) sb.append("   ") }
    /**
     * Any mode string not listed returns null, and facts() then appends nothing for the mode.
     */
    private fun modeRes(m: String): Int? = when (m) {
        "bypassPermissions" -> R.string.spx_mode_bypassPermissions
        "acceptEdits" -> R.string.spx_mode_acceptEdits
        "auto" -> R.string.spx_mode_auto
        "plan" -> R.string.spx_mode_plan
        "default" -> R.string.spx_mode_default
        else -> null
    }

    /** Clear then refill — the parent keeps the same child, the children are rebuilt. */
    fun content(tab: Tab, st: State) {
        // If the container is missing, this returns before any visibility changes.
        val box = root.findViewById<LinearLayout>(R.id.sp_tab) ?: return
        box.removeAllViews()
        // Chat shows sp_rows and hides sp_tab; every other tab does the reverse and then hides the
        // sp_state placeholder.
        val chat = tab == Tab.CHAT
        box.visibility = if (chat) View.GONE else View.VISIBLE
        root.findViewById<View>(R.id.sp_rows)?.visibility = if (chat) View.VISIBLE else View.GONE
        if (chat) return
        // The state placeholder is hidden while a tab body shows.
        root.findViewById<View>(R.id.sp_state)?.visibility = View.GONE

        val p = st.panel
        // The first matching branch wins. For example, locked=true with a null panel and an error
        // shows the locked note and the unlock button, but no retry. Tab bodies render only with a
        // non-null panel and none of the earlier flags set.
        when {
            st.agy || p?.kind == "agy" -> box.addView(note(str(R.string.spx_agy_note)))
            p?.kind == "agents" -> box.addView(note(str(R.string.spx_agents_note)))
            st.locked -> {
                box.addView(note(str(R.string.spx_locked)))
                box.addView(button(str(R.string.sv_unlock), filled = true) { actions.unlock() })
            }
            st.old -> box.addView(note(
                title = if (st.host == "local") str(R.string.spx_old_here) else str(R.string.spx_old_title, st.host),
                body = str(R.string.spx_old_note),
            ))
            // The error is consulted only while the panel is null; once a panel exists, its tab
            // body shows even if error is still set.
            p == null && st.error.isNotEmpty() -> {
                box.addView(note(str(R.string.spx_load_failed, st.error)))
                box.addView(button(str(R.string.retry)) { actions.retry() })
            }
            // A null panel with no error always shows the centred loading line.
            p == null -> box.addView(small(str(R.string.spx_loading), R.color.p_muted, top = 16).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
            // The earlier `p == null` branches let p be used as non-null from here on.
            tab == Tab.TASKS -> tasks(box, p, st)
            tab == Tab.ARTIFACTS -> artifacts(box, p, st)
            tab == Tab.FILES -> files(box, p, st)
            tab == Tab.PLAN -> plan(box, p, st)
        }
    }

    // ---- Tasks ----

    /**
     * With nothing running or scheduled, a note with the finished count and the
     * change summary comes first.
     */
    private fun tasks(box: LinearLayout, p: SessionParity.Panel, s: State) {
        // The running and scheduled groups each appear only when they have rows. The finished
        // group's header appears whenever the finished list is non-empty, but its rows appear only
        // when showDone is set.
        val running = p.running
        val scheduled = p.scheduledTasks
        val finished = p.finished
        // The "nothing" note depends only on running and scheduled, so it can sit above a finished
        // group.
        if (running.isEmpty() && scheduled.isEmpty()) {
            box.addView(note(
                title = str(R.string.spx_nothing),
                body = str(R.string.spx_nothing_sum, p.finishedCount, p.changes.nFiles, p.changes.adds, p.changes.dels),
            ))
        }
        if (running.isNotEmpty()) {
            box.addView(group(str(R.string.spx_running, running.size)))
            running.forEach { box.addView(taskRow(it, s)) }
        }
        if (scheduled.isNotEmpty()) {
            box.addView(group(str(R.string.spx_scheduled, scheduled.size)))
            scheduled.forEach { box.addView(taskRow(it, s)) }
        }
        if (finished.isNotEmpty()) {
            // The header shows p.finishedCount, while the rows come from the finished list.
            val label = str(R.string.spx_finished, p.finishedCount)
            val toggle = if (s.showDone) str(R.string.spx_hide) else str(R.string.spx_show)
            // The toggle reads hide or show from showDone; tapping it only calls toggleDone, so
            // the host must flip the flag and render again.
            box.addView(group(label, toggle) { actions.toggleDone() })
            if (s.showDone) finished.forEach { box.addView(taskRow(it, s)) }
        }
    }

    private fun taskRow(t: Task, s: State): View {
        val card = card()
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // The kind shows as an icon before the label.
        head.addView(ImageView(ctx).apply {
            // This when has no else, so it must name every Kind; a new Kind also needs a branch in
            // the meta list below.
            setImageResource(when (t.kind) {
                SessionParity.Kind.SHELL -> R.drawable.ic_terminal
                SessionParity.Kind.CRON -> R.drawable.ic_timer
                SessionParity.Kind.AGENT -> R.drawable.ic_agent
                SessionParity.Kind.WATCH, SessionParity.Kind.MONITOR -> R.drawable.ic_eye
            })
            // The icon is kept out of TalkBack; the kind is spoken through the meta text instead.
            contentDescription = null
            alpha = 0.7f
        }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(10) })
        head.addView(TextView(ctx).apply {
            text = t.label
            textSize = 15f
            typeface = ctx.resources.getFont(R.font.inter_semibold)
            // A "failed" status turns the label to the danger colour.
            setTextColor(color(if (t.status == "failed") R.color.p_danger_text else R.color.p_text))
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Elapsed while running unscheduled; once stopped, the end (or start) time.
        val clock = when {
            // Elapsed seconds are (now − started) / 1000, e.g. now 1_000_090_000 and started
            // 1_000_000_000 give 90. A running scheduled task, or a running task without a start,
            // gets no clock.
            t.running && t.started > 0 && !t.scheduled -> SessionParity.span((s.now - t.started) / 1000, indonesian)
            // A stopped task uses ended if it is set, otherwise started; ago returns "" when both
            // are 0, and the clock view is then skipped.
            !t.running -> ago(if (t.ended > 0) t.ended else t.started, s)
            else -> ""
        }
        if (clock.isNotEmpty()) head.addView(TextView(ctx).apply { text = clock; textSize = 12f; setTextColor(color(R.color.p_muted)) })
        card.addView(head)
        if (t.last.isNotEmpty()) {
            // Shell output is set in a monospace font.
            val row = small(rich(t.last), R.color.p_text, top = 2, mono = t.kind == SessionParity.Kind.SHELL, size = 13f)
            row.maxLines = 1; row.ellipsize = android.text.TextUtils.TruncateAt.END
            // 28dp is the 18dp icon plus its 10dp margin, so this line starts under the label
            // text.
            row.setPadding(dp(28), 0, 0, 0); card.addView(row)
        }
        // Name what the row IS, then what it DID — "SHELL · 0", never "0".
        val meta = when (t.kind) {
            // The exit value is null while the shell runs and is filtered out below; after it
            // stops, e.g. "Shell · 0 · Done".
            SessionParity.Kind.SHELL -> listOf(str(R.string.spx_k_shell), if (t.running) null else t.exit)
            // next and expires appear only when positive and are formatted by ago.
            SessionParity.Kind.CRON -> listOf(t.schedule,
                t.next.takeIf { it > 0 }?.let { str(R.string.spx_next, ago(it, s)) },
                t.expires.takeIf { it > 0 }?.let { str(R.string.spx_ends, ago(it, s)) })
            // The "general-purpose" agent type is omitted, and so is a step count of zero.
            SessionParity.Kind.AGENT -> listOf(str(R.string.spx_k_agent),
                SessionParity.modelName(t.model), t.agentType.takeIf { it != "general-purpose" },
                t.steps.takeIf { it > 0 }?.let { str(R.string.spx_steps, it) })
            SessionParity.Kind.WATCH -> listOf(str(R.string.spx_k_watch))
            SessionParity.Kind.MONITOR -> listOf(str(R.string.spx_k_monitor))
        } + if (!t.running) listOf(when (t.status) {
            "stopped" -> str(R.string.spx_st_stopped)
            "failed" -> str(R.string.spx_st_failed)
            "gone" -> str(R.string.spx_st_gone)
            "unknown" -> str(R.string.spx_st_unknown)
            else -> str(R.string.spx_st_done)
        }) else emptyList()
        // Nulls and blank strings are dropped before joining. If nothing remains, no meta line is
        // added.
        meta.filterNotNull().filter { it.isNotBlank() }.joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
            card.addView(small(it, R.color.p_muted, top = 2, size = 12f).apply {
                setPadding(dp(28), 0, 0, 0); maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
            })
        }
        card.setOnClickListener { actions.openTask(t) }
        // The description reuses the same filtered meta joined with ", ", and blank parts are
        // removed again.
        card.contentDescription = listOf(t.label, t.last, meta.filterNotNull().filter { it.isNotBlank() }.joinToString(", "))
            .filter { it.isNotBlank() }.joinToString(". ")
        return card
    }

    // ---- Artifacts ----

    private fun artifacts(box: LinearLayout, p: SessionParity.Panel, s: State) {
        // Even with no artifacts, the source footer at the end is still added.
        if (p.artifacts.isEmpty()) box.addView(note(str(R.string.spx_no_artifacts)))
        p.artifacts.forEach { a ->
            val card = card()
            card.addView(TextView(ctx).apply {
                text = SpannableStringBuilder(a.title).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The leading "v" is stripped and put back, so versions "2" and "v2" both
                    // render as "v2".
                    if (a.version.isNotEmpty()) appendMuted(this, "   v${a.version.removePrefix("v")}")
                }
                textSize = 15f; setTextColor(color(R.color.p_text)); maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
            })
            // The kind is capitalised the way humans read it (System, Email).
            val kind = a.kind.replaceFirstChar { it.uppercase() }
            // ago gives "" when updated is 0 or less; that blank part is filtered out, leaving
            // only the kind, e.g. "Email".
            card.addView(small(listOf(kind, ago(a.updated, s)).filter { it.isNotBlank() }.joinToString(" · "),
                R.color.p_muted, top = 2, size = 12f))
            a.path.takeIf { it.isNotEmpty() }?.let {
                // MIDDLE ellipsis keeps both the start and the file name end of a long path.
                card.addView(small(it, R.color.p_muted, top = 2, mono = true, size = 12f).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE })
            }
            if (a.url.isNotEmpty()) {
                // The two link buttons sit side by side.
                val pair = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8), 0, 0) }
                // With wrap=true, button() sets no layout params. This one takes the defaults from
                // addView, and the copy button below gets explicit 48dp params with an 8dp start
                // gap.
                pair.addView(button(str(R.string.spx_open_claude), filled = true, wrap = true) { actions.openUrl(a.url) })
                pair.addView(button(str(R.string.spx_copy_link), wrap = true) { actions.copyLink(a.url) },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)).apply { marginStart = dp(8) })
                card.addView(pair)
            }
            box.addView(card)
        }
        box.addView(small(str(R.string.spx_src_artifacts), R.color.p_muted, top = 8, size = 12f))
    }

    // ---- Files ----

    private fun files(box: LinearLayout, p: SessionParity.Panel, s: State) {
        // With lastTurn set but no turn data, an empty Changes is used, so the summary reads zeros
        // and the no-files note shows.
        val c = if (s.lastTurn) p.changes.turn ?: SessionParity.Changes() else p.changes
        box.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(4), 0, dp(4))
            val sum = SpannableStringBuilder(str(R.string.spx_files_sum, c.nFiles, c.adds, c.dels)).apply {
                // Bold covers the summary up to its first double space. With no double space,
                // indexOf gives −1, which is coerced to 0, leaving an empty span; colorDelta then
                // colours the +N and −N parts.
                setSpan(StyleSpan(Typeface.BOLD), 0, indexOf("  ").coerceAtLeast(0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                colorDelta(this)
            }
            addView(TextView(ctx).apply { text = sum; textSize = 14f; setTextColor(color(R.color.p_text)) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Exactly one segment is marked on: the one that matches lastTurn. Each tap only asks
            // the host to switch the range.
            addView(segment(str(R.string.spx_whole), on = !s.lastTurn) { actions.range(false) })
            addView(segment(str(R.string.spx_last_turn), on = s.lastTurn) { actions.range(true) })
        })
        if (c.files.isEmpty()) box.addView(note(str(R.string.spx_no_files)))
        // Up to six rows show in full; past that, five and a "more" row.
        val shown = if (s.moreFiles || c.files.size <= 6) c.files.size else 5
        // For example, 7 files with moreFiles false show 5 and a "more" row for 2; exactly 6 files
        // show all 6 with no more row.
        c.files.take(shown).forEach { f ->
            val card = card()
            card.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(TextView(ctx).apply {
                    text = f.name; textSize = 14f; typeface = Typeface.MONOSPACE
                    setTextColor(color(R.color.p_text)); maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // "Write/Edit ×4" — how it was touched, counts only above one.
                val how = SpannableStringBuilder(f.via.joinToString("/") + if (f.n > 1) " ×${f.n}" else "").apply {
                    // The muted span is applied before the deltas are appended, so it covers only
                    // the tool names and the ×n count.
                    setSpan(ForegroundColorSpan(color(R.color.p_muted)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (f.adds > 0) append("  +${f.adds}")
                    // U+2212 is used rather than a hyphen, so colorDelta's minus pattern matches
                    // it and not hyphens in names.
                    if (f.dels > 0) append(" \u2212${f.dels}")
                    colorDelta(this)
                }
                addView(TextView(ctx).apply { text = how; textSize = 13f })
            })
            card.addView(small(f.dir + if (f.new) " · " + str(R.string.spx_new) else "",
                R.color.p_muted, top = 2, mono = true, size = 12f).apply {
                // START ellipsis drops the front of a long directory and keeps its tail and the
                // new tag visible.
                maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.START
            })
            card.setOnClickListener { actions.openFile(f) }
            // The description always speaks both deltas, zero included, using f.shown rather than
            // f.name.
            card.contentDescription = "${f.shown}, ${f.via.joinToString(", ")}, +${f.adds} \u2212${f.dels}"
            box.addView(card)
        }
        // The hidden count is total minus shown, e.g. 9 files with 5 shown gives 4. The row
        // disappears once moreFiles makes shown equal the total.
        if (c.files.size > shown) box.addView(group(str(R.string.spx_more_files, c.files.size - shown),
            str(R.string.spx_show)) { actions.moreFiles() })
        box.addView(small(str(R.string.spx_src_files), R.color.p_muted, top = 8, size = 12f))
    }

    // ---- Plan ----

    private fun plan(box: LinearLayout, p: SessionParity.Panel, s: State) {
        if (p.todos.isEmpty()) {
            box.addView(note(str(R.string.spx_no_todos)))
        } else {
            box.addView(group(str(R.string.spx_todo, p.todos.count { it.done }, p.todos.size)))
            p.todos.forEach { t ->
                val row = SpannableStringBuilder(if (t.done) "✓  " else if (t.doing) "◐  " else "○  ").apply {
                    // The marker colour follows the same priority as the glyph: done, then doing,
                    // then muted.
                    setSpan(ForegroundColorSpan(color(when { t.done -> R.color.p_ok; t.doing -> R.color.p_accent_text; else -> R.color.p_muted })),
                        0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val at = length; append(t.subject)
                    if (t.done) {
                        // Done subjects are struck through and muted; the marker keeps its own
                        // colour.
                        setSpan(StrikethroughSpan(), at, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(ForegroundColorSpan(color(R.color.p_muted)), at, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    // The in-flight one also says what it is doing right now.
                    if (t.doing) {
                        // The bold span is set before the append below with exclusive bounds, so
                        // the activity line stays outside it.
                        setSpan(StyleSpan(Typeface.BOLD), at, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // The activity line goes on a new, indented line, and a blank active text
                        // falls back to a generic label.
                        appendMuted(this, "\n     " + t.active.ifBlank { str(R.string.spx_doing_now) })
                    }
                }
                box.addView(TextView(ctx).apply { text = row; textSize = 15f; setTextColor(color(R.color.p_text)); setPadding(dp(4), dp(6), dp(4), dp(6)) })
            }
        }
        // The plan's header says approved, rejected or waiting.
        p.plan?.let { pl ->
            box.addView(group(
                if (pl.approvedAt > 0) str(R.string.spx_plan_approved, ago(pl.approvedAt, s))
                else if (pl.rejected) str(R.string.spx_plan_rejected)
                else str(R.string.spx_plan_waiting)))
            val card = card()
            // The preview renders only the first 900 characters and is capped at 10 lines. The
            // read button below, shown only with non-blank text, hands the whole Plan to the host.
            if (pl.text.isNotBlank()) card.addView(small(Markdown.render(pl.text.take(900)).let { rich(it) },
                R.color.p_text, size = 14f).apply {
                maxLines = 10; ellipsize = android.text.TextUtils.TruncateAt.END
            })
            pl.file.takeIf { it.isNotEmpty() }?.let {
                // START ellipsis keeps the end of the plan file path.
                card.addView(small(it, R.color.p_muted, top = 6, mono = true, size = 12f).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.START })
            }
            if (pl.text.isNotBlank()) card.addView(button(str(R.string.spx_read_plan), wrap = true) { actions.readPlan(pl) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)).apply { topMargin = dp(8) })
            box.addView(card)
        }
    }

    // ---- widgets ----

    /** One body `card` for every list row. */
    private fun card(): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.sv_step_bg)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        minimumHeight = dp(48)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Because the params are set here,
        // box.addView(card) keeps the 6dp top gap.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
        // Cards are clickable and focusable even when no listener is attached, as with artifact
        // and plan cards.
        isClickable = true; isFocusable = true
    }

    private fun group(label: String, actionLabel: String? = null, onAction: (() -> Unit)? = null): View =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }
            // A header with an action is raised to 44dp so the action stays a usable tap target; a
            // plain header needs only 24dp.
            minimumHeight = dp(if (actionLabel != null) 44 else 24)
            addView(TextView(ctx).apply {
                text = label; textSize = 13f; typeface = ctx.resources.getFont(R.font.inter_semibold)
                setTextColor(color(R.color.p_text))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (actionLabel != null) addView(TextView(ctx).apply {
                text = actionLabel; textSize = 14f; setTextColor(color(R.color.p_accent_text))
                gravity = Gravity.CENTER; setPadding(dp(12), 0, dp(4), 0); minHeight = dp(44)
                // A header given an actionLabel but no onAction shows the text, and tapping it
                // does nothing.
                isClickable = true; isFocusable = true; setOnClickListener { onAction?.invoke() }
            })
        }

    /**
     * The title is always shown, and the muted body only when it is given.
     */
    private fun note(title: String, body: String? = null): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.sv_mono_bg); setPadding(dp(14), dp(12), dp(14), dp(12))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
        addView(TextView(ctx).apply {
            text = title; textSize = 14f; typeface = ctx.resources.getFont(R.font.inter_semibold); setTextColor(color(R.color.p_text))
        })
        body?.let { addView(small(it, R.color.p_muted, top = 4, size = 13f)) }
    }

    private fun button(text: String, filled: Boolean = false, wrap: Boolean = false, onTap: () -> Unit): Button =
        Button(ctx, null, 0, if (filled) R.style.JarvisButton_Filled else R.style.JarvisButton_Tonal).apply {
            this.text = text; textSize = 14f; minHeight = dp(48); setPadding(dp(16), 0, dp(16), 0)
            // With wrap=false, the button brings its own params: 48dp high, a 10dp top gap,
            // centred. With wrap=true, the caller decides.
            if (!wrap) layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48))
                .apply { topMargin = dp(10); gravity = Gravity.CENTER_HORIZONTAL }
            setOnClickListener { onTap() }
        }

    private fun segment(label: String, on: Boolean, onTap: () -> Unit): TextView = TextView(ctx).apply {
        text = label; textSize = 13f; gravity = Gravity.CENTER; minHeight = dp(44); setPadding(dp(12), 0, dp(12), 0)
        setTextColor(color(if (on) R.color.p_text else R.color.p_muted))
        // Only the selected segment gets the semibold font and the btn_bg background; the other
        // has no background.
        if (on) { typeface = ctx.resources.getFont(R.font.inter_semibold); setBackgroundResource(R.drawable.btn_bg) }
        isClickable = true; isFocusable = true; isSelected = on; setOnClickListener { onTap() }
    }

    private fun small(text: CharSequence, colorRes: Int, top: Int = 0, mono: Boolean = false, size: Float = 13f): TextView =
        TextView(ctx).apply {
            // Each line fills the width, and top is given in dp, e.g. top=8 becomes dp(8).
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }
            this.text = text; textSize = size; setTextColor(color(colorRes))
            if (mono) typeface = Typeface.MONOSPACE
        }

    private fun appendMuted(sb: SpannableStringBuilder, s: String) {
        // The spans cover only the appended part, so the styles already in sb are untouched.
        val at = sb.length; sb.append(s)
        sb.setSpan(ForegroundColorSpan(color(R.color.p_muted)), at, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(StyleSpan(Typeface.NORMAL), at, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun colorDelta(sb: SpannableStringBuilder) {
        // Every "+digits" run turns the ok colour and every "−digits" run (U+2212) the danger
        // colour, e.g. in "+12 −3". ASCII hyphens are not matched.
        Regex("\\+\\d+").findAll(sb).forEach {
            sb.setSpan(ForegroundColorSpan(color(R.color.p_ok)), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        Regex("\u2212\\d+").findAll(sb).forEach {
            sb.setSpan(ForegroundColorSpan(color(R.color.p_danger_text)), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // Today's times read "HH:mm"; other days add the weekday.
    private fun ago(ms: Long, s: State): String {
        // Zero or negative times return "", which callers filter out or use to skip a view.
        if (ms <= 0) return ""
        val z = Instant.ofEpochMilli(ms).atZone(s.zone)
        val today = Instant.ofEpochMilli(s.now).atZone(s.zone).toLocalDate()
        // Calendar dates are compared in State.zone. A time at 23:50 the day before now gets the
        // weekday prefix even if it was minutes ago, and so does a future time on another day.
        return if (z.toLocalDate() == today)
            DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()).format(z)
        else DateTimeFormatter.ofPattern("EEE HH:mm", Locale.getDefault()).format(z)
    }

    /**
     * This is used for task output lines and the rendered plan preview.
     */
    private fun rich(text: CharSequence): CharSequence = SessionText.chips(ctx, text)
}
