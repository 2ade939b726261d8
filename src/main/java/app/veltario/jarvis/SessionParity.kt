/*
 * Turns JSON replies for a session panel, task transcript pages and file diffs into immutable data
 * classes, and formats counts, sizes, durations and model names for display. parsePanel, parsePage
 * and parseDiff each check ok first and return a flagged failure object carrying the unlock,
 * host-update and error fields; otherwise they read values through small helpers that give empty
 * strings, zeros or nulls for absent keys. Timestamps in all three replies go through time, which
 * yields epoch millis. Pager gathers successive Page results into a bounded line buffer plus a
 * separate tail window, diffRows flattens Hunks into display rows, and HoldProgress is a
 * clock-driven state machine for press-and-hold confirmation.
 */
package app.veltario.jarvis

import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsing and formatting helpers for the session panel, task pages and diffs:
 * status normalisation, token/time formatting, model-name beautification,
 * pager math, diff rows. No state or transport here.
 */
object SessionParity {

    // ── Panel navigation ────────────────────────────────────────────
    enum class Tab { CHAT, TASKS, ARTIFACTS, FILES, PLAN }

    // Poll every 5 s while the session runs and the Chat tab isn't shown,
    // every 30 s otherwise.
    fun pollDelay(status: String, tab: Tab): Long =
        if (status == "running" && tab != Tab.CHAT) 5_000 else 30_000

    /**
     * CRON tasks get cancel wording and every other kind gets stop wording; both quote the label
     * and append the id in parentheses.
     */
    fun stopMessage(t: Task): String =
        if (t.kind == Kind.CRON) "Cancel the scheduled prompt \"${t.label}\" (${t.id})."
        else "Stop the task \"${t.label}\" (${t.id})."

    // ── Panel model ─────────────────────────────────────────────────
    enum class Kind { AGENT, SHELL, MONITOR, CRON, WATCH }

    /**
     * Task.running tests membership in this set, so a scheduled status counts as live, and any
     * other status, including gone, counts as finished.
     */
    val RUNNING = setOf("running", "scheduled")

    /**
     * One entry of the tasks tab as built by parsePanel; string fields default to empty, and time
     * fields hold epoch millis from time, with 0 meaning absent.
     */
    data class Task(
        val id: String,
        val kind: Kind,
        val label: String,
        val status: String,
        val last: String = "",
        val model: String = "",
        val agentType: String = "",
        val steps: Int = 0,
        val started: Long = 0,
        val ended: Long = 0,
        val command: String = "",
        val schedule: String = "",
        val next: Long = 0,
        val expires: Long = 0,
        val stoppable: Boolean = false,
        val output: Boolean = false,
        val agent: String = "",
        val exit: String = "",
    ) {
        val running: Boolean get() = status in RUNNING
        // A subset of running: only live CRON or WATCH tasks, which Panel.running leaves out so
        // they are listed separately.
        val scheduled: Boolean get() = running && (kind == Kind.CRON || kind == Kind.WATCH)
        val gone: Boolean get() = status == "gone"
        // Only shell tasks can be stopped, and only while live and flagged stoppable by the reply.
        val canStop: Boolean get() = kind == Kind.SHELL && running && stoppable
    }

    /**
     * url is blank unless it passed the prefix check in parsePanel; kind defaults to page there.
     */
    data class Artifact(
        val url: String, val title: String, val kind: String,
        val version: String = "", val path: String = "",
        val updated: Long = 0,
    )

    /**
     * via lists the tools that touched the file and n counts its changes, defaulting to 1 in
     * parsing.
     */
    data class FileChange(
        val path: String, val rel: String, val adds: Int, val dels: Int,
        val via: List<String>, val n: Int, val new: Boolean = false,
    ) {
        // Prefer the relative path; name is its basename, dir the rest.
        val shown: String get() = rel.ifBlank { path }
        /**
         * For shown src/a/B.kt, name is B.kt and dir is src/a; with no slash, name is the whole
         * string and dir is empty.
         */
        val name: String get() = shown.substringAfterLast('/')
        val dir: String get() = shown.substringBeforeLast('/', "")
    }

    /**
     * Session totals plus an optional nested turn of the same shape; nFiles comes from the reply
     * when present and can differ from files.size.
     */
    data class Changes(
        val files: List<FileChange> = emptyList(),
        val adds: Int = 0, val dels: Int = 0, val nFiles: Int = 0,
        val turn: Changes? = null,
    )

    data class Todo(val id: String, val subject: String, val status: String, val active: String = "") {
        val done: Boolean get() = status == "completed"
        val doing: Boolean get() = status == "in_progress"
    }

    data class Plan(val file: String, val text: String, val approvedAt: Long = 0, val rejected: Boolean = false)

    /**
     * estimated defaults to true and is also true when the reply has no context block.
     */
    data class Meta(
        val model: String = "", val effort: String = "", val mode: String = "", val branch: String = "",
        val tokens: Long = 0, val ctxUsed: Long = 0, val ctxWindow: Long = 0, val estimated: Boolean = true,
        val started: Long = 0, val turnStarted: Long = 0, val turnS: Long? = null,
        val costUsd: Double? = null, val durationS: Long? = null,
        val claudeUrl: String = "", val compactions: Int = 0,
    ) {
        /**
         * Integer percentage, truncated: 45,000 used of 200,000 gives 22. Clamped to 0..100 so
         * overfill reads 100, and null when the window is 0, which avoids dividing by zero.
         */
        val contextPct: Int? get() = if (ctxWindow > 0) (100 * ctxUsed / ctxWindow).toInt().coerceIn(0, 100) else null
    }

    /**
     * With ok false only the failure fields are set; with unchanged true only etag is set, so its
     * lists are empty defaults rather than real data.
     */
    data class Panel(
        val ok: Boolean, val kind: String = "claude", val etag: String = "", val unchanged: Boolean = false,
        val meta: Meta? = null, val tasks: List<Task> = emptyList(), val tasksFinished: Int = 0,
        val artifacts: List<Artifact> = emptyList(), val changes: Changes = Changes(),
        val todos: List<Todo> = emptyList(), val plan: Plan? = null,
        val needsUnlock: Boolean = false, val needsHostUpdate: Boolean = false, val error: String = "",
    ) {
        /**
         * The three lists split tasks without overlap: live unscheduled tasks, live cron and watch
         * tasks, and every non-live task.
         */
        val running: List<Task> get() = tasks.filter { it.running && !it.scheduled }
        val scheduledTasks: List<Task> get() = tasks.filter { it.scheduled }
        val finished: List<Task> get() = tasks.filter { !it.running }
        /**
         * The reply's count wins when it is larger than the listed finished tasks; the list size
         * is a floor.
         */
        val finishedCount: Int get() = maxOf(tasksFinished, finished.size)
        /**
         * Panels of kind agy or agents count as empty, and counts returns no badges for them.
         */
        val empty: Boolean get() = kind == "agy" || kind == "agents"
    }

    // ── Counts: badge text per tab ──────────────────────────────────
    fun counts(p: Panel?): Map<Tab, String> {
        // A missing or empty panel yields an empty map; CHAT never gets an entry.
        if (p == null || p.empty) return emptyMap()
        val done = p.todos.count { it.done }
        return mapOf(
            Tab.TASKS to p.running.size.let { if (it > 0) "$it" else "" },
            Tab.ARTIFACTS to p.artifacts.size.let { if (it > 0) "$it" else "" },
            Tab.FILES to p.changes.nFiles.let { if (it > 0) "$it" else "" },
            Tab.PLAN to if (p.todos.isNotEmpty()) "$done/${p.todos.size}" else "",
        )
    }

    // ── Parsers ─────────────────────────────────────────────────────
    private fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k)
    /**
     * Gives null for a missing or JSON null key so absent optional numbers stay distinct from 0;
     * str and int rely on isNull, which org.json also reports true for a missing key.
     */
    private fun JSONObject.longOrNull(k: String): Long? = if (has(k) && !isNull(k)) optLong(k) else null
    private fun JSONObject.int(k: String): Int = if (isNull(k)) 0 else optInt(k)

    /**
     * A null array gives an empty list and non-object elements are skipped, so parsers can map
     * optJSONArray results directly.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }

    /** Epoch seconds (numbers below 1e12), epoch millis or ISO-8601 text, all to epoch millis; 0 when absent or unparsable. */
    fun time(o: JSONObject, k: String): Long {
        if (!o.has(k) || o.isNull(k)) return 0
        val v = o.opt(k)
        // 1,700,000,000 is below 1e12, so it is read as seconds and becomes 1,700,000,000,000;
        // larger numbers pass through as millis. Text must parse as an ISO-8601 instant with a
        // zone, otherwise the result is 0.
        return when (v) {
            is Number -> if (v.toDouble() < 1e12) (v.toDouble() * 1000).toLong() else v.toLong()
            else -> runCatching { Instant.parse(v.toString()).toEpochMilli() }.getOrDefault(0L)
        }
    }

    /**
     * Matching ignores case; any unrecognised or blank kind falls back to MONITOR.
     */
    fun kindOf(k: String): Kind = when (k.lowercase()) {
        "subagent", "agent", "local_agent" -> Kind.AGENT
        "artifact_watch", "watch" -> Kind.WATCH
        "session_cron", "cron" -> Kind.CRON
        "bash", "shell", "local_bash" -> Kind.SHELL
        else -> Kind.MONITOR
    }

    private fun changes(o: JSONObject?): Changes {
        if (o == null) return Changes()
        // Entries without a path are dropped. via may be an array or a single string: a missing or
        // blank string becomes Edit, and blank array entries are removed, so an all-blank array
        // gives an empty list.
        val files = o.optJSONArray("files").objects().filter { it.str("path").isNotBlank() }.map {
            FileChange(
                path = it.str("path"), rel = it.str("rel"), adds = it.int("adds"), dels = it.int("dels"),
                via = (it.optJSONArray("via")?.let { a -> (0 until a.length()).map { i -> a.optString(i) } }
                    ?: listOf(it.str("via").ifBlank { "Edit" })).filter { v -> v.isNotBlank() },
                n = if (it.has("n")) it.optInt("n", 1) else 1, new = it.optBoolean("new"),
            )
        }
        // nFiles prefers the reply's n_files and falls back to the number of kept files; the turn
        // block, under turn or last_turn, is parsed recursively by the same rules.
        return Changes(
            files = files, adds = o.int("adds"), dels = o.int("dels"),
            nFiles = if (o.has("n_files") && !o.isNull("n_files")) o.optInt("n_files") else files.size,
            turn = (o.optJSONObject("turn") ?: o.optJSONObject("last_turn"))?.let { changes(it) },
        )
    }

    fun parsePanel(o: JSONObject): Panel {
        // An error containing unknown op is treated as needing a host update even without the
        // explicit flag.
        if (!o.optBoolean("ok")) return Panel(
            ok = false, needsUnlock = o.optBoolean("needs_unlock"),
            needsHostUpdate = o.optBoolean("needs_host_update") || o.str("error").contains("unknown op"),
            error = o.str("error"),
        )
        if (o.optBoolean("unchanged")) return Panel(ok = true, etag = o.str("etag"), unchanged = true)

        val meta = o.optJSONObject("meta")?.let {
            // tokens may be an object or a number: with an object, total wins when present, else
            // input plus output, e.g. 1,200 and 300 give 1,500; otherwise the plain tokens number,
            // or 0.
            val tok = it.optJSONObject("tokens")
            Meta(
                model = it.str("model"), effort = it.str("effort"),
                mode = it.str("mode").ifBlank { it.str("permission_mode") },
                branch = it.str("branch"),
                tokens = if (tok != null)
                    (if (tok.has("total") && !tok.isNull("total")) tok.optLong("total")
                    else tok.optLong("input") + tok.optLong("output")) else it.optLong("tokens"),
                ctxUsed = it.optJSONObject("context")?.optLong("used") ?: 0,
                ctxWindow = it.optJSONObject("context")?.optLong("window") ?: 0,
                estimated = it.optJSONObject("context")?.optBoolean("estimated", true) ?: true,
                started = time(it, "started"), turnStarted = time(it, "turn_started"),
                turnS = it.longOrNull("turn_s"),
                costUsd = it.optJSONObject("cost_equiv")?.let { c -> if (c.isNull("usd")) null else c.optDouble("usd") },
                durationS = it.optJSONObject("cost_equiv")?.longOrNull("duration_s"),
                // Only claude.ai links are kept.
                claudeUrl = it.str("claude_url").takeIf { u -> u.startsWith("https://claude.ai/") }.orEmpty(),
                compactions = it.int("compactions"),
            )
        }
        // label falls back to title, then id; a blank status becomes running and status is
        // lowercased before RUNNING is checked against it.
        val tasks = o.optJSONArray("tasks").objects().map {
            Task(
                id = it.str("id"), kind = kindOf(it.str("kind")),
                label = it.str("label").ifBlank { it.str("title") }.ifBlank { it.str("id") },
                status = it.str("status").lowercase().ifBlank { "running" },
                last = SessionChat.clean(it.str("last")),
                model = it.str("model"), agentType = it.str("agent_type"),
                steps = it.int("steps"), started = time(it, "started"), ended = time(it, "ended"),
                command = it.str("command"), schedule = it.str("schedule"),
                next = time(it, "next"), expires = time(it, "expires"),
                stoppable = it.optBoolean("stoppable"), output = it.optBoolean("output"),
                agent = it.str("agent"), exit = it.str("exit"),
            )
        }
        // A url failing the same prefix check as claude_url is blanked, while title still falls
        // back to the raw url text.
        val artifacts = o.optJSONArray("artifacts").objects().map {
            Artifact(
                url = it.str("url").let { u -> if (u.startsWith("https://claude.ai/")) u else "" },
                title = it.str("title").ifBlank { it.str("url") }, kind = it.str("kind").ifBlank { "page" },
                version = it.str("version"), path = it.str("path"), updated = time(it, "updated"),
            )
        }
        val todos = o.optJSONArray("todos").objects().map {
            Todo(
                id = it.str("id"), subject = it.str("subject").ifBlank { it.str("content") },
                status = it.str("status").ifBlank { "pending" }, active = it.str("active"),
            )
        }.filter { it.subject.isNotBlank() && it.status != "deleted" }
        val plan = o.optJSONObject("plan")?.let {
            Plan(file = it.str("file"), text = it.str("text"),
                 approvedAt = time(it, "approved_at"), rejected = it.optBoolean("rejected"))
        }
        return Panel(
            ok = true, kind = o.str("kind").ifBlank { "claude" }, etag = o.str("etag"),
            meta = meta, tasks = tasks, tasksFinished = o.int("tasks_finished"), artifacts = artifacts,
            changes = changes(o.optJSONObject("changes")), todos = todos, plan = plan,
        )
    }

    // ── Formatting ──────────────────────────────────────────────────
    fun modelName(m: String): String {
        // Finds the first family word with optional major and minor numbers, e.g. x-fable-3-1
        // gives Fable 3.1. With no family word, only a leading claude- prefix is removed.
        val match = Regex("(opus|sonnet|haiku|fable)(?:[-_ ]?(\\d+)(?:[-_.](\\d+))?)?", RegexOption.IGNORE_CASE).find(m)
            ?: return m.removePrefix("claude-")
        val name = match.groupValues[1].lowercase()
            .replaceFirstChar { it.uppercase() }
        // A minor part of three or more digits is ignored, so fable-4-123 gives Fable 4.
        val major = match.groupValues[2]; val minor = match.groupValues[3].takeIf { it.isNotEmpty() && it.length < 3 }
        return if (major.isNotEmpty()) "$name $major" + (if (minor != null) ".$minor" else "") else name
    }

    /**
     * Below 1,000 the raw count; 1,000 to 9,999 keeps one decimal, so 1,234 gives 1.2k and 1,000
     * gives 1k; from 10,000 thousands are rounded whole, so 15,600 gives 16k; millions and
     * billions keep one decimal.
     */
    fun tokens(n: Long): String = when {
        n >= 1_000_000_000 -> "${(n / 1e9).trim()}B"
        n >= 1_000_000 -> "${(n / 1e6).trim()}M"
        n >= 10_000 -> "${Math.round(n / 1e3)}k"
        n >= 1_000 -> "${(n / 1e3).trim()}k"
        else -> "$n"
    }
    /**
     * Locale.ROOT keeps the decimal separator a dot in every locale; a trailing .0 is then
     * dropped.
     */
    private fun Double.trim() = String.format(Locale.ROOT, "%.1f", this).removeSuffix(".0")

    /**
     * 1,536 gives 2 KB after rounding; 1,572,864 gives 1.5 MB.
     */
    fun bytes(n: Long): String = when {
        n >= 1_048_576 -> "${(n / 1_048_576.0).trim()} MB"
        n >= 1024 -> "${Math.round(n / 1024.0)} KB"
        else -> "$n B"
    }

    // Elapsed time with short unit names; `id` selects the Indonesian units.
    fun span(sec: Long, id: Boolean = false): String {
        // Negative input is clamped to 0.
        val s = sec.coerceAtLeast(0)
        val (su, mu, hu, du) = if (id) listOf("dtk", "mnt", "jam", "hr") else listOf("s", "min", "h", "d")
        return when {
            s < 60 -> "$s $su"
            s < 3600 -> "${s / 60} $mu"
            // Minutes are appended only below ten hours, e.g. 5,400 s gives 1 h 30 min but 39,600
            // s gives 11 h; days drop any remainder.
            s < 86400 -> { val h = s / 3600; val m = s % 3600 / 60
                           if (m > 0 && h < 10) "$h $hu $m $mu" else "$h $hu" }
            else -> "${s / 86400} $du"
        }
    }

    // ── Task transcript page ────────────────────────────────────────
    data class Page(
        val ok: Boolean, val text: String = "", val offset: Long = 0, val next: Long? = null,
        val size: Long? = null, val lines: Long? = null, val line: Long? = null, val hidden: Int = 0,
        val running: Boolean = false, val gone: Boolean = false, val source: String = "",
        val exit: String = "", val kind: String = "", val agent: String = "",
        val needsUnlock: Boolean = false, val needsHostUpdate: Boolean = false, val error: String = "",
    ) {
        /**
         * A page is final when no next offset is given or next has reached size, e.g. next 4,096
         * with size 4,096.
         */
        val end: Boolean get() = next == null || (size != null && next >= size)
    }

    /**
     * Unlike parsePanel, a failed page also carries gone, so a vanished task can be told apart
     * from other errors.
     */
    fun parsePage(o: JSONObject): Page {
        if (!o.optBoolean("ok")) return Page(
            ok = false, gone = o.optBoolean("gone"), needsUnlock = o.optBoolean("needs_unlock"),
            needsHostUpdate = o.optBoolean("needs_host_update") || o.str("error").contains("unknown op"),
            error = o.str("error"),
        )
        return Page(
            ok = true, text = SessionChat.clean(o.str("text")), offset = o.optLong("offset"),
            next = o.longOrNull("next"), size = o.longOrNull("size"), lines = o.longOrNull("lines"),
            line = o.longOrNull("line"), hidden = o.int("hidden"), running = o.optBoolean("running"),
            gone = o.optBoolean("gone"), source = o.str("source"), exit = o.str("exit"),
            kind = o.str("kind"), agent = o.str("agent"),
        )
    }

    /** Transcript pager: forward pages accumulate into [lines], capped at [keep]
     *  lines; [tail] holds a separately fetched window from an offset page. */
    class Pager(val keep: Int = 2000) {
        val lines = mutableListOf<String>()
        var first = 1L        // line number of lines[0]
        /**
         * Holds an unfinished last line from a page that did not end on a newline; absorb prepends
         * it to the next page's text.
         */
        private var carry = ""
        /**
         * Offset for the next forward fetch: 0 before the first page, then the page's next, or
         * null when none is given.
         */
        var next: Long? = 0L
        var eof = false
        var size: Long? = null
        /**
         * total comes from the reply or is raised at eof; hidden adds up across forward pages, but
         * tail overwrites it.
         */
        var total: Long? = null
        var hidden = 0

        // A jumped-to tail window (offset-page)
        var tail: List<String>? = null
        var tailStart: Long? = null
        var tailOffset: Long = 0

        fun absorb(p: Page) {
            p.size?.let { size = it }
            p.lines?.let { total = it }
            hidden += p.hidden
            // With carry ab and text c, newline, de, the parts are abc and de; unless the page is
            // final, de is kept back as carry.
            val parts = (carry + p.text).split("\n").toMutableList()
            // An empty page is also treated as final, so carry is flushed and eof is set.
            val flush = p.end || p.text.isEmpty()
            carry = if (flush) "" else parts.removeAt(parts.size - 1)
            if (flush && parts.isNotEmpty() && parts.last().isEmpty())
                parts.removeAt(parts.size - 1)   // final newline, not an empty line
            lines.addAll(parts)
            next = p.next; eof = flush
            // At eof total is raised to at least the absolute number of the last line read, first
            // - 1 + lines.size.
            if (flush) total = maxOf(total ?: 0L, first - 1 + lines.size)
            // Oldest lines are trimmed to keep and first advances by the same amount, so it stays
            // the number of lines[0]; with keep 2,000 and 2,150 lines, 150 go and first moves from
            // 1 to 151.
            if (lines.size > keep) {
                val drop = lines.size - keep
                lines.subList(0, drop).clear()
                first += drop
            }
        }

        /** Replaces the tail window with the last `keep` lines of the page. */
        fun tail(p: Page) {
            p.size?.let { size = it }; p.lines?.let { total = it }
            // At a nonzero offset with no line number given, everything up to the first newline is
            // dropped as a partial line; a chunk without a newline becomes empty.
            val chunk = if (p.offset > 0 && p.line == null) p.text.substringAfter('\n', "") else p.text
            // One trailing newline is removed, and an empty chunk becomes no lines rather than one
            // blank line.
            val parts = chunk.removeSuffix("\n").split("\n").let { if (it.size == 1 && it[0].isEmpty()) emptyList() else it }
            val kept = parts.takeLast(keep)
            // The start is the reply's line, 1 at offset 0, or counted back from total, e.g. total
            // 500 with 40 parts gives 461; null when none is known.
            val startLine = p.line ?: if (p.offset == 0L) 1L else total?.let { maxOf(1L, it - parts.size + 1) }
            // tailStart skips the lines takeLast cut, so it numbers the first kept line.
            tailStart = startLine?.plus(parts.size - kept.size); tail = kept; tailOffset = p.offset
            hidden = p.hidden
        }

        /**
         * Forward lines and the tail window are joined as they are; nothing here removes lines the
         * two have in common.
         */
        fun shown(): String = (lines + (tail ?: emptyList())).joinToString("\n")
    }

    // ── Diff overlay ────────────────────────────────────────────────
    data class Hunk(val oldStart: Int, val oldLines: Int, val newStart: Int, val newLines: Int, val lines: List<String>)
    /**
     * first and last are epoch millis of the first and last edit entries; edits holds only their
     * count.
     */
    data class Diff(
        val ok: Boolean, val hunks: List<Hunk> = emptyList(), val adds: Int = 0, val dels: Int = 0,
        val edits: Int = 0, val first: Long = 0, val last: Long = 0, val cut: Boolean = false,
        val needsUnlock: Boolean = false, val needsHostUpdate: Boolean = false, val error: String = "",
    )

    fun parseDiff(o: JSONObject): Diff {
        if (!o.optBoolean("ok")) return Diff(
            ok = false, needsUnlock = o.optBoolean("needs_unlock"),
            needsHostUpdate = o.optBoolean("needs_host_update") || o.str("error").contains("unknown op"),
            error = o.str("error"),
        )
        /**
         * Each hunk field accepts a snake_case or camelCase key; snake_case wins when present, and
         * a missing pair gives 0.
         */
        val hunks = o.optJSONArray("hunks").objects().map { h ->
            fun n(a: String, b: String) = if (h.has(a)) h.optInt(a) else h.optInt(b)
            Hunk(
                n("old_start", "oldStart"), n("old_lines", "oldLines"),
                n("new_start", "newStart"), n("new_lines", "newLines"),
                h.optJSONArray("lines").let { arr -> (0 until (arr?.length() ?: 0)).map { arr?.optString(it) ?: "" } },
            )
        }
        val edits = o.optJSONArray("edits").objects()
        return Diff(
            ok = true, hunks = hunks, adds = o.int("adds"), dels = o.int("dels"),
            edits = edits.size, first = edits.firstOrNull()?.let { time(it, "at") } ?: 0,
            last = edits.lastOrNull()?.let { time(it, "at") } ?: 0, cut = o.optBoolean("cut"),
        )
    }

    // ── Hold-to-confirm progress model. Once fired it stays fired — a
    //  release after completion is inert, so the action can't run twice.
    class HoldProgress(private val holdMs: Long = HOLD_MS) {
        /**
         * Press time, null while not pressed; done latches true until reset.
         */
        private var downAt: Long? = null
        var done = false
            private set
        val holding: Boolean get() = downAt != null && !done

        /**
         * Ignored after firing, so a new press cannot restart a completed hold.
         */
        fun down(now: Long) { if (!done) downAt = now }
        fun at(now: Long): Float {
            if (done) return 1f
            val start = downAt ?: return 0f
            // Elapsed share of holdMs, clamped: 750 ms into a 1,500 ms hold gives 0.5; 1 once
            // done, 0 with no press.
            return ((now - start).toFloat() / holdMs).coerceIn(0f, 1f)
        }
        /** Is the clock satisfied at `now`? */
        fun complete(now: Long): Boolean {
            if (done || downAt == null) return false
            if (at(now) < 1f) return false
            // The first call that sees a full fraction latches done and returns true; every later
            // call returns false, so the action runs once.
            return true.also { done = true }
        }
        /** Release at `now`: completes the hold when its time is up and
         *  returns false; otherwise re-arms for the next hold and returns
         *  true. False once already fired. */
        fun up(now: Long): Boolean {
            if (done || downAt == null) return false
            return (if (complete(now)) false.also { /* fired: stays done */ }
                    else { downAt = null; true })
        }
        /**
         * cancel drops an unfinished press without firing; only reset clears done.
         */
        fun cancel() { if (!done) downAt = null }
        fun reset() { downAt = null; done = false }

        companion object { const val HOLD_MS = 1500L }
    }

    /** One row of the unified-diff view; num is the new-file line number. */
    data class DiffRow(val sign: Sign, val num: Int?, val text: String)
    enum class Sign { CONTEXT, ADD, DEL, HEADER }

    fun diffRows(hunks: List<Hunk>): List<DiffRow> {
        val out = mutableListOf<DiffRow>()
        for (h in hunks) {
            // The header puts a minus-sign character, not a hyphen, before the old range.
            out.add(DiffRow(Sign.HEADER, null, "@@ −${h.oldStart},${h.oldLines} +${h.newStart},${h.newLines} @@"))
            // Only added and context lines advance the new-file number; deleted rows get none.
            // With newStart 10 and lines space-a, minus-b, plus-c, a is 10 and c is 11.
            var num = h.newStart
            for (raw in h.lines) {
                if (raw.startsWith("\\")) continue   // "\ No newline at end of file"
                // Lines with no recognised prefix, including empty strings, are kept whole as
                // context rows.
                when (raw.firstOrNull()) {
                    '-' -> out.add(DiffRow(Sign.DEL, null, raw.substring(1)))
                    '+' -> out.add(DiffRow(Sign.ADD, num, raw.substring(1))).also { num++ }
                    ' ' -> out.add(DiffRow(Sign.CONTEXT, num, raw.substring(1))).also { num++ }
                    else -> out.add(DiffRow(Sign.CONTEXT, num, raw)).also { num++ }
                }
            }
        }
        return out
    }

    // ── Hidden markers ──────────────────────────────────────────────
    private val HIDDEN = Regex("‹hidden:\\s*([^›\\n]{1,40})›")

    /** `‹hidden: NAME›` spans in text, for chip rendering.
     *  Returns (matchRange, trimmed name) pairs — the caller applies styling. */
    fun hidden(text: CharSequence): List<Pair<IntRange, String>> =
        HIDDEN.findAll(text).map { it.range to it.groupValues[1].trim() }.toList()

}
