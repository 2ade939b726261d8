package app.veltario.jarvis

import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** The conversation as readable cards, not a raw event dump: every tool call
 *  becomes a timeline step with a name, a short target, and (where the tool
 *  carries the change) a diff rebuilt from the tool's own arguments.
 *  Pure and view-free. */
object SessionChat {

    /** Marker line the host puts in front of the list of uploaded files. */
    const val FILES_HEAD = "[Files from Tomo, on this server]"
    const val MAX_TEXT = 4000

    private val ANSI = Regex("\u001B\\[[0-?]*[ -/]*[@-~]")

    /** What one tool call does to a target. The regexes are ordered — first
     *  match wins — over a name lowercased and stripped. */
    private val KINDS = listOf(
        Regex("^(bash|runcommand|shell|exec|executecommand|runterminalcommand|runterminalcmd)$") to "term",
        Regex("^(read|viewfile|readfile|viewcodeitem|viewfileoutline|notebookread|listdir|ls|listdirectory)$") to "read",
        Regex("^(edit|multiedit|replacefilecontent|multireplacefilecontent|notebookedit|strreplace|editfile|applypatch)$") to "edit",
        Regex("^(write|writetofile|createfile)$") to "write",
        Regex("^(grep|glob|grepsearch|findbyname|codebasesearch|search|filesearch|findfiles)$") to "search",
        Regex("^(todowrite|todoread|updateplan)$") to "todo",
        Regex("^task(create|update|get|list)$") to "task",
        Regex("^askuserquestion$") to "ask",
        Regex("^(exitplanmode|enterplanmode)$") to "plan",
        Regex("^(task|agent|subagent|dispatchagent)$") to "agent",
        Regex("^(websearch|searchweb)$") to "websearch",
        Regex("^(webfetch|readurlcontent|fetch|readurl)$") to "webfetch",
        Regex("^skill$") to "skill",
    )

    val KEY_HINT = Regex("", RegexOption.IGNORE_CASE)

    private val WANTS_WORDS = Regex("type something|tell claude|something else|^other\\b|what to change", RegexOption.IGNORE_CASE)

    private val YES_START = Regex("^(shall|should|do|does|did|can|could|would|will|is|are|may|want|ready|ok|okay|proceed|continue|go ahead|mau|apakah|boleh|perlu|lanjut|bisa|sudah|jadi|siap|oke|setuju)\\b")

    /** The slash commands a message box is allowed to send. */
    val SAFE_SLASH = setOf("clear", "compact", "context", "cost", "help", "model", "rename", "status", "todos", "usage")

    /** A missing or JSON-null key reads as empty. */
    private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

    fun parseTranscript(o: JSONObject): Transcript {
        val events = o.optJSONArray("events")
        val limit = o.optJSONObject("limit")
        return Transcript(
            ok = o.optBoolean("ok", false),
            events = (0 until (events?.length() ?: 0)).mapNotNull { events!!.optJSONObject(it) },
            next = if (o.has("next") && !o.isNull("next")) o.optLong("next") else null,
            status = o.str("status"),
            detail = o.str("detail"),
            name = o.str("name"),
            kind = o.str("kind"),
            view = o.str("view"),
            cwd = o.str("cwd"),
            prompt = parsePrompt(o.optJSONObject("prompt")),
            limitResetsAt = limit?.optLong("resets_at") ?: 0L,
            needsUnlock = o.optBoolean("needs_unlock"),
            needsHostUpdate = o.optBoolean("needs_host_update"),
            error = o.str("error"),
        )
    }

    fun clean(s: String): String = ANSI.replace(s.replace("\r\n", "\n"), "").replace("\r", "\n")

    /** Splits a user message into its own text and the names of the files
     *  listed after [FILES_HEAD]. */
    fun splitFiles(text: String): Pair<String, List<String>> {
        val i = text.indexOf(FILES_HEAD)
        if (i < 0) return text.trim() to emptyList()
        val files = text.substring(i + FILES_HEAD.length).split("\n").map { it.trim() }
            .filter { it.startsWith("- ") }
            .map { line ->
                Regex("^- (?:.*/)?([^/]+?) \\([^()]*\\)$").find(line)?.groupValues?.get(1)
                    ?: line.substring(2).split(" (")[0].substringAfterLast('/')
            }
        return text.substring(0, i).trim() to files
    }

    fun toolKind(name: String, isSubagent: Boolean = false): String {
        if (name.startsWith("mcp__")) return "mcp"
        val k = name.lowercase().replace(Regex("[^a-z0-9]"), "")
        KINDS.firstOrNull { k.matches(it.first) }?.let { return it.second }
        // A sub-agent card must read as one even if the tool is named oddly
        if (isSubagent) return "agent"
        // Browser automation reads like fetching a page
        if (k.startsWith("browser")) return "webfetch"
        return "tool"
    }

    /** Splits a path into its last segment and the directory before it. */
    private fun basename(p: String): Pair<String, String> {
        val s = p.trim().trimEnd('/')
        val i = s.lastIndexOf('/')
        return if (i < 0) s to "" else s.substring(i + 1).ifEmpty { s } to s.substring(0, i + 1)
    }

    private fun home(p: String) = Regex("^/(root|home/[^/]+)(?=/|$)").replace(p, "~")

    private fun firstLine(s: String, max: Int = 80): String {
        val line = s.trim().lineSequence().firstOrNull().orEmpty().trim()
        val cut = s.trim().contains('\n') || line.length > max
        return (if (line.length > max) line.take(max).trimEnd() else line) + (if (cut) "…" else "")
    }

    private fun lines(s: String) = if (s.isNotEmpty()) s.trimEnd(*charArrayOf()).split("\n").size else 0

    /** The call's arguments, from `args` or, failing that, a JSON `input`. */
    private fun args(ev: JSONObject): JSONObject? = ev.optJSONObject("args") ?: run {
        val s = ev.optString("input").trim()
        if (s.startsWith("{")) runCatching { JSONObject(s) }.getOrNull() else null
    }

    /** The first of [keys] that holds a non-empty value. */
    private fun JSONObject?.pick(vararg keys: String): String {
        if (this == null) return ""
        for (k in keys) {
            if (has(k) && !isNull(k)) {
                val v = opt(k)
                if (v != null && v.toString().isNotEmpty()) return v.toString()
            }
        }
        return ""
    }

    /** Todos as (text, status), from the parsed arguments or, when those are
     *  missing, scraped out of the raw input. */
    fun todos(raw: String, j: JSONObject?): List<Pair<String, String>> {
        val arr = j?.optJSONArray("todos")
        if (arr != null) {
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .map { t -> t.optString("content").ifEmpty { t.optString("activeForm") } to t.optString("status", "pending") }
                .filter { it.first.isNotBlank() }
        }
        return Regex("\\{[^{}]*\\}").findAll(raw).mapNotNull { m ->
            val content = Regex("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(m.value) ?: return@mapNotNull null
            val status = Regex("\"status\"\\s*:\\s*\"(\\w+)\"").find(m.value)?.groupValues?.get(1) ?: "pending"
            // Unescape the JSON string; keep it raw if it does not parse
            runCatching { JSONArray("[\"" + content.groupValues[1] + "\"]").getString(0) }
                .getOrDefault(content.groupValues[1]) to status
        }.toList()
    }

    // --- Timeline steps --------------------------------------------------

    fun step(id: Long, ev: JSONObject, agy: Boolean): Step {
        val name = ev.optString("name")
        val kind = toolKind(name, ev.optBoolean("is_subagent"))
        val input = clean(ev.optString("input"))
        val note = clean(ev.optString("note")).trim()
        val callArgs = args(ev)
        val toolId = ev.optString("tool_id")
        return when (kind) {
            "search" -> {
                val what = callArgs.pick("pattern", "Query", "query", "SearchPattern", "Pattern").ifEmpty { input }
                Step(id, Verb.SEARCHED, firstLine(what, 60),
                    home(callArgs.pick("path", "SearchPath", "SearchDirectory", "glob", "Includes")), input, toolId)
            }

            "webfetch" -> {
                val url = callArgs.pick("url", "Url", "URL").ifEmpty { input }
                val host = runCatching { URI(url).host }.getOrNull() ?: url
                Step(id, Verb.FETCHED, note.ifEmpty { host }, url, "", toolId)
            }

            "websearch" -> Step(id, Verb.WEB_SEARCH, callArgs.pick("query", "Query").ifEmpty { input }, "", "", toolId)

            "ask" -> {
                val qs = callArgs?.optJSONArray("questions")
                val body = StringBuilder()
                var head = ""
                for (i in 0 until (qs?.length() ?: 0)) {
                    val q = qs!!.optJSONObject(i) ?: continue
                    if (head.isEmpty()) head = q.optString("header").ifEmpty { q.optString("question") }
                    body.append(q.optString("question")).append('\n')
                    val opts = q.optJSONArray("options")
                    for (k in 0 until (opts?.length() ?: 0)) {
                        body.append("  ").append(k + 1).append(". ")
                            .append(opts!!.optJSONObject(k)?.optString("label") ?: "").append('\n')
                    }
                }
                Step(id, Verb.ASKED, firstLine(head, 60), "", body.toString().trim(), toolId)
            }

            "mcp" -> {
                val parts = name.split("__")
                val target = note.ifEmpty {
                    Regex("_+").replace(parts.drop(2).joinToString(" ").ifEmpty { name }, " ")
                }
                val server = (if (1 < parts.size) parts[1] else "").removePrefix("claude_ai_").replace('_', ' ')
                Step(id, Verb.MCP, target, server, if (input.trim() == "{}") "" else input, toolId)
            }

            "plan" -> Step(id, if (name.contains("enter", true)) Verb.PLAN_MODE else Verb.PLAN, "", "", callArgs.pick("plan"), toolId)

            "task" -> {
                val taskId = callArgs.pick("taskId", "task_id", "id")
                when {
                    name.contains("create", true) ->
                        Step(id, Verb.NEW_TASK, callArgs.pick("subject"), "", callArgs.pick("description"), toolId)
                    name.contains("update", true) ->
                        Step(id, Verb.TASK, (if (taskId.isNotEmpty()) "#$taskId " else "") + callArgs.pick("status").replace('_', ' '),
                            callArgs.pick("subject"), "", toolId)
                    else -> Step(id, Verb.TASK, if (taskId.isEmpty()) "" else "#$taskId", "", "", toolId)
                }
            }

            "term" -> {
                val cmd = clean(callArgs.pick("command", "CommandLine")).ifEmpty { input }
                Step(id, Verb.RAN, firstLine(cmd), note, "\$ $cmd", toolId)
            }

            "todo" -> {
                val list = todos(input, callArgs)
                val count = if (list.isEmpty()) "" else "${list.count { it.second == "completed" }}/${list.size}"
                Step(id, Verb.TODO, count, input = if (list.isEmpty()) input else "", toolId = toolId, todos = list)
            }

            "agent" -> {
                val target = note.ifEmpty {
                    callArgs.pick("description", "Description", "task").ifEmpty { if (callArgs == null) firstLine(input) else "" }
                }
                val prompt = callArgs.pick("prompt", "Prompt", "instructions").ifEmpty { if (callArgs != null) "" else input }
                Step(id, Verb.SUBAGENT, target, callArgs.pick("subagent_type", "agent_type"), prompt, toolId)
            }

            "skill" -> Step(id, Verb.SKILL, callArgs.pick("skill", "command", "name").ifEmpty { input }, "", "", toolId)

            "edit", "read", "write" -> {
                val path = callArgs.pick("file_path", "AbsolutePath", "TargetFile", "path", "DirectoryPath", "notebook_path")
                    .ifEmpty { input }
                val (base, dir) = basename(path)
                val verb = when {
                    kind == "read" ->
                        if (Regex("list|^ls$", RegexOption.IGNORE_CASE).containsMatchIn(name)) Verb.LISTED else Verb.READ
                    kind == "edit" -> Verb.EDITED
                    else -> Verb.WROTE
                }
                // Rebuild the change as a diff from the tool's own arguments
                val diff = StringBuilder()
                var plus = 0
                var minus = 0
                if (kind != "read" && callArgs != null) {
                    val edits = callArgs.optJSONArray("edits")
                    val pairs = if (edits != null) {
                        (0 until edits.length()).mapNotNull { edits.optJSONObject(it) }
                            .map { it.optString("old_string") to it.optString("new_string") }
                    } else {
                        listOf(callArgs.pick("old_string", "TargetContent") to
                            callArgs.pick("new_string", "ReplacementContent", "content", "CodeContent", "new_source"))
                    }
                    pairs.forEachIndexed { n, (removed, added) ->
                        if (n > 0) diff.append("\n")
                        if (removed.isNotEmpty()) {
                            for (line in removed.trimEnd('\n').split("\n")) {
                                diff.append("- ").append(line).append('\n')
                                minus++
                            }
                        }
                        if (added.isNotEmpty()) {
                            for (line in added.trimEnd('\n').split("\n")) {
                                diff.append("+ ").append(line).append('\n')
                                plus++
                            }
                        }
                    }
                }
                val sub = if (!agy || note.isEmpty()) home(dir) else note
                val more = if (diff.isNotEmpty()) "\n\n" + clean(diff.toString()).take(MAX_TEXT) else ""
                Step(id, verb, base, sub, (home(path) + more).trim(), toolId, plus, minus)
            }

            else -> Step(id, Verb.TOOL, note.ifEmpty { name.ifEmpty { "tool" } },
                if (note.isNotEmpty()) name else "", if (input.trim() == "{}") "" else input, toolId)
        }
    }

    private fun norm(s: String) = Regex("\\s+").replace(s, " ").trim()

    enum class Verb {
        RAN, READ, LISTED, EDITED, WROTE, SEARCHED, TODO, TASK, NEW_TASK,
        ASKED, PLAN, PLAN_MODE, SUBAGENT, WEB_SEARCH, FETCHED, SKILL, MCP, TOOL, THINKING,
    }

    enum class Quiet {
        INTERRUPTED, LIMIT, API_ERROR, NOTICE, WARNING, ERROR, HOOK, HOOK_ERROR, COMPACT, WORKED, OUTPUT, SKIPPED,
    }

    sealed class Row(val id: Long) {
        /** Bumped every time the row's body changes. */
        var rev = 0
    }

    /** One row. [target] is the card's headline (a basename, a command, a url —
     *  whatever the verb is about), [sub] the supporting line, [input] the
     *  expandable body and [output] the captured result once it lands. */
    class Step(
        id: Long,
        val verb: Verb,
        val target: String,
        val sub: String = "",
        val input: String = "",
        /** The call's id, or "" if there wasn't one. */
        val toolId: String = "",
        val plus: Int = 0,
        val minus: Int = 0,
        /** Parsed todos for a todo step. */
        val todos: List<Pair<String, String>> = emptyList(),
    ) : Row(id) {
        var expanded = false
        var output: String = ""
        var done = false
        var bad = false
        /** A plan card: whether the plan went through; null until its result arrives. */
        var approved: Boolean? = null
        /** The user rejected the call. */
        var rejected = false
        /** The answers picked, once the question has been answered. */
        var answered = ""

        val subAgent: Boolean get() = verb == Verb.SUBAGENT
    }

    class Note(id: Long, val kind: Quiet, val text: String = "", val detail: String = "", val resetsAt: Long = 0) : Row(id)

    /** The model wrote to the user. */
    class Text(id: Long, val text: String, val aborted: Boolean = false) : Row(id)

    /** What the user sent, after the uploaded-files block has been pulled out
     *  of it. Images are only counted. */
    class Owner(id: Long, val text: String, val files: List<String> = emptyList(), val images: Int = 0, val queued: Boolean = false, val command: Boolean = false) : Row(id)

    /** A message on its way out; it carries its own state until its echo shows up. */
    class Outgoing(id: Long, val text: String, val files: List<String>) : Row(id) {
        enum class State { SENDING, SENT, FAILED }
        var state = State.SENDING
        var error = ""
        /** When it actually went out, not when it was typed. */
        var sentAt = 0L
    }

    class Log(val cap: Int = 150, var agy: Boolean = false) {
        val rows = ArrayDeque<Row>()
        val outbox = mutableListOf<Outgoing>()
        private var nextId = 1L
        private val byTool = HashMap<String, Step>()
        private val pending = ArrayDeque<Step>()

        fun newId() = nextId++

        fun clear() { rows.clear(); byTool.clear(); pending.clear() }

        fun shown(): List<Row> = rows.toList() + outbox

        fun apply(events: List<JSONObject>) = events.forEach { runCatching { apply(it) } }

        fun apply(ev: JSONObject) {
            when (ev.optString("type")) {
                "tool" -> {
                    val step = SessionChat.step(newId(), ev, agy)
                    add(step)
                    // Results pair by id when the call has one, else in order
                    pending.addLast(step)
                    if (step.toolId.isNotEmpty()) {
                        byTool[step.toolId] = step
                    }
                }

                "tool_result" -> {
                    val step = ev.optString("tool_id").takeIf { it.isNotEmpty() }
                        ?.let { byTool.remove(it) }
                        ?.also { pending.remove(it) }
                        ?: pending.removeFirstOrNull()
                        ?: return
                    if (step.done) return
                    step.done = true
                    step.bad = ev.optBoolean("is_error")
                    val meta = ev.optJSONObject("meta")
                    step.rejected = meta?.optString("denied") == "user-rejected"
                    var out = clean(ev.optString("text")).trimEnd()
                    if (ev.optLong("truncated") > 0) out += "\n…"
                    meta?.optString("feedback")?.takeIf { it.isNotBlank() }
                        ?.let { out = (out + "\n\n" + clean(it)).trim() }
                    step.output = out.take(MAX_TEXT)
                    meta?.optJSONObject("answers")?.let { ans ->
                        step.answered = ans.keys().asSequence()
                            .map { ans.optString(it) }.filter { it.isNotBlank() }.joinToString(", ")
                    }
                    if (step.verb == Verb.PLAN) step.approved = !step.bad
                    step.rev++
                }

                "command_output" -> {
                    val text = clean(ev.optString("text")).trimEnd()
                    if (text.isNotBlank()) add(Note(newId(), if (ev.optBoolean("is_error")) Quiet.ERROR else Quiet.OUTPUT, text = text.take(1500)))
                }

                "bash", "command" -> {
                    val body = if (ev.optString("type") == "bash") "! " + ev.optString("command")
                               else listOf(ev.optString("name"), ev.optString("args")).filter { it.isNotBlank() }.joinToString(" ")
                    mine(body)
                    add(Owner(newId(), clean(body), command = true))
                }

                "text" -> clean(ev.optString("text")).takeIf { it.isNotBlank() }
                    ?.let { add(Text(newId(), it.trim(), aborted = ev.optBoolean("aborted"))) }

                "thinking" -> clean(ev.optString("text")).takeIf { it.isNotBlank() }
                    ?.let { add(Step(newId(), Verb.THINKING, "", input = it.trim()).also { s -> s.done = true }) }

                "hook" -> add(Note(newId(), if (ev.optBoolean("is_error")) Quiet.HOOK_ERROR else Quiet.HOOK,
                    ev.optString("name").ifEmpty { ev.optString("event") }, clean(ev.optString("text")).take(600)))

                "interrupted" -> {
                    // A call the run stopped on must find nothing to pair with
                    pending.clear()
                    add(Note(newId(), Quiet.INTERRUPTED))
                }

                "user" -> {
                    // A new turn makes every call still waiting on a result dead
                    pending.clear()
                    val (body, files) = splitFiles(clean(ev.optString("text")))
                    val images = ev.optJSONArray("images")?.length() ?: 0
                    if (body.isNotEmpty() || files.isNotEmpty() || images > 0) {
                        mine(body)
                        add(Owner(newId(), body, files, images, queued = ev.optBoolean("queued")))
                    }
                }

                "notice", "system" -> clean(ev.optString("text")).trim().takeIf { it.isNotEmpty() }?.let {
                    val kind = when {
                        ev.optString("subtype") == "skipped" -> Quiet.SKIPPED
                        ev.optString("level") == "error" -> Quiet.ERROR
                        ev.optString("level") == "warning" -> Quiet.WARNING
                        else -> Quiet.NOTICE
                    }
                    add(Note(newId(), kind, it.take(600)))
                }

                "error" -> {
                    if (ev.optBoolean("limit")) add(Note(newId(), Quiet.LIMIT, resetsAt = ev.optLong("resets_at")))
                    else add(Note(newId(), Quiet.API_ERROR, ev.optString("code"), clean(ev.optString("text")).take(600)))
                }

                // A finished turn says how long it worked
                "turn_end" -> ev.optLong("duration_ms").takeIf { it > 0 }
                    ?.let { add(Note(newId(), Quiet.WORKED, duration(it))) }

                "compact" -> add(Note(newId(), Quiet.COMPACT,
                    listOf(ev.optString("trigger"),
                        ev.optLong("tokens").takeIf { it > 0 }?.let { "${Math.round(it / 1000.0)}k tokens" } ?: "")
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    clean(ev.optString("text")).take(2000)))
            }
        }

        private fun add(r: Row) {
            rows.addLast(r)
            while (rows.size > cap) rows.removeFirst().let { head ->
                // Keep the maps from pinning evicted steps
                if (head is Step) { pending.remove(head); byTool.remove(head.toolId) }
            }
        }

        /** Drops the outbox entry this echoed line confirms. */
        private fun mine(body: String) {
            val key = norm(body)
            outbox.firstOrNull { o -> val t = norm(o.text); t == key || (key.isNotEmpty() && (key.startsWith(t) || t.startsWith(key))) }
                ?.let { outbox.remove(it) }
        }

        fun send(text: String, files: List<String>) = Outgoing(newId(), text, files).also { outbox.add(it) }

        /** A sent message whose echo has not shown up within 45 s is moved
         *  into the log as sent. */
        fun settle(now: Long) = outbox
            .filter { it.state == Outgoing.State.SENT && it.sentAt > 0 && now - it.sentAt > 45_000 }
            .forEach { o -> outbox.remove(o); add(Owner(newId(), o.text, o.files)) }
    }

    // --- Duration and reset time -------------------------------------------

    fun duration(ms: Long): String {
        val t = Math.round(ms / 1000.0)
        return when {
            t < 60 -> "$t" + "s"
            t < 3600 -> "${t / 60}" + "m " + "${t % 60}" + "s"
            else -> "${t / 3600}" + "h " + "${t % 3600 / 60}" + "m"
        }
    }

    /** [epoch] is in seconds; a reset on another day is prefixed with the weekday. */
    fun resetTime(epoch: Long, zone: ZoneId, now: Instant = Instant.now(), locale: Locale = Locale.getDefault()): String {
        val time = Instant.ofEpochSecond(epoch).atZone(zone)
        val clock = time.format(DateTimeFormatter.ofPattern("HH:mm", locale))
        return if (time.toLocalDate() == now.atZone(zone).toLocalDate()) clock
        else time.format(DateTimeFormatter.ofPattern("EEE", locale)) + " " + clock
    }

    // --- Prompts -----------------------------------------------------------

    data class Option(
        val n: Int,
        val label: String,
        val hint: String = "",
        val selected: Boolean = false,
        val checked: Boolean? = null,
        val chosen: Boolean = false,
        val other: Boolean = false,
        val chat: Boolean = false,
    )

    data class Tab(
        val label: String,
        val done: Boolean = false,
        val current: Boolean = false,
        val submit: Boolean = false,
    )

    data class Prompt(
        val kind: String,
        val question: String = "",
        val context: List<String> = emptyList(),
        val options: List<Option> = emptyList(),
        val multi: Boolean = false,
        val step: String = "",
        val tabs: List<Tab> = emptyList(),
        val review: List<Pair<String, String>> = emptyList(),
        val answer: String = "",
        val source: String = "",
        val tool: String = "",
        val plan: String = "",
        val about: String = "",
        val suggested: String = "",
        val header: String = "",
    ) {
        /** Options that are checkboxes. */
        val boxes: List<Option> get() = options.filter { it.checked != null }

        /** Options that are not checkboxes. */
        val others: List<Option> get() = options.filter { it.checked == null }

        val isReview: Boolean get() = review.isNotEmpty()
    }

    data class Transcript(
        val ok: Boolean,
        val events: List<JSONObject> = emptyList(),
        val next: Long? = null,
        val status: String = "",
        val detail: String = "",
        val name: String = "",
        val kind: String = "",
        val view: String = "",
        val cwd: String = "",
        val prompt: Prompt? = null,
        val limitResetsAt: Long = 0L,
        val needsUnlock: Boolean = false,
        val needsHostUpdate: Boolean = false,
        val error: String = "",
    )

    fun parsePrompt(o: JSONObject?): Prompt? {
        if (o == null) return null
        val tab = { t: JSONObject ->
            Tab(t.str("label"), t.optBoolean("done"), t.optBoolean("current"), t.optBoolean("submit"))
        }
        val opts = o.optJSONArray("options")
        val tabs = o.optJSONArray("tabs")
        val review = o.optJSONArray("review")
        val ctx = o.optJSONArray("context")
        val args = o.optJSONObject("args")
        var about = ""
        if (args != null) {
            val tool = o.str("tool")
            if (tool.isNotEmpty()) about = "$tool: "
            about += args.pick("command", "file_path", "notebook_path", "url", "pattern", "query")
                .ifEmpty { args.toString(1) }.take(1500)
        }
        return Prompt(
            kind = o.str("kind").ifEmpty { "dialog" },
            question = clean(o.str("question")),
            context = (0 until (ctx?.length() ?: 0)).map { clean(ctx!!.optString(it)) },
            options = (0 until (opts?.length() ?: 0)).mapNotNull { opts!!.optJSONObject(it) }.mapNotNull { op ->
                val label = op.str("label")
                if (label.isBlank()) null
                else Option(
                    n = op.optInt("n"),
                    label = label,
                    hint = op.str("hint"),
                    selected = op.optBoolean("selected"),
                    checked = if (op.has("checked") && !op.isNull("checked")) op.optBoolean("checked") else null,
                    chosen = op.optBoolean("chosen"),
                    other = op.optBoolean("other"),
                    chat = op.optBoolean("chat"),
                )
            },
            multi = o.optBoolean("multi"),
            step = o.str("step"),
            tabs = (0 until (tabs?.length() ?: 0)).mapNotNull { tabs!!.optJSONObject(it) }
                .filter { it.str("label").isNotBlank() }.map(tab),
            review = (0 until (review?.length() ?: 0)).mapNotNull { review!!.optJSONObject(it) }
                .map { it.str("question") to it.str("answer") },
            answer = o.str("answer"),
            source = o.str("source"),
            tool = o.str("tool"),
            plan = o.str("plan"),
            about = clean(about),
            suggested = o.str("suggested"),
            header = o.str("header"),
        )
    }

    /** A prompt read off the screen: answered by keys unless it says otherwise. */
    fun screenPrompt(o: JSONObject?): Prompt? =
        parsePrompt(o)?.let { it.copy(answer = it.answer.ifEmpty { "keys" }, source = it.source.ifEmpty { "screen" }) }

    /** Whether the sheet can act: the prompt is answered by keystroke or reply,
     *  a reply waits behind a running turn, and nothing is on its way. */
    fun canAct(p: Prompt, status: String, acting: Boolean): Boolean =
        (p.answer == "keys" || p.answer == "reply") &&
            !(p.answer == "reply" && status == "running") && !acting

    /** An option that asks for typed words rather than a pick. */
    fun wantsWords(p: Prompt, o: Option): Boolean =
        p.answer == "keys" && (o.other || WANTS_WORDS.containsMatchIn(o.label))

    /** "(1/3)" — only when there is more than one question and a current one. */
    fun progress(p: Prompt): Pair<Int, Int>? {
        if (p.tabs.size < 2) return null
        val questions = p.tabs.filter { !it.submit }
        val cur = questions.indexOfFirst { it.current }
        return if (cur >= 0 && questions.size > 1) (cur + 1) to questions.size else null
    }

    /** True on the submit step, or when no question is left that is neither
     *  current nor done. */
    fun multiToReview(p: Prompt): Boolean = p.step == "Submit" ||
        p.tabs.all { it.submit || it.current || it.done }

    enum class AskNote { NONE, CANT_TERM, CANT, VIA_REPLY, TYPE_ANSWER, PICK_SOME }

    fun askNote(p: Prompt, kind: String): AskNote = when {
        p.answer == "none" -> if (kind == "claude-term") AskNote.CANT_TERM else AskNote.CANT
        p.answer == "reply" && p.options.isNotEmpty() -> AskNote.VIA_REPLY
        p.answer == "reply" -> AskNote.TYPE_ANSWER
        p.multi && p.answer == "keys" -> AskNote.PICK_SOME
        else -> AskNote.NONE
    }

    // --- Multi-select bodies ---------------------------------------------

    /** Identifies a multi-select by its question and box labels. */
    fun multiKey(p: Prompt) = p.question + "|" + p.boxes.joinToString("|") { it.label }

    fun multiStart(p: Prompt): Multi {
        val freeTextBox = p.boxes.firstOrNull { it.other }
        return Multi(
            key = multiKey(p),
            picks = p.boxes.filter { it.checked == true }.mapTo(mutableSetOf()) { it.n },
            text = freeTextBox?.takeIf { it.checked == true && !it.label.startsWith("type something", ignoreCase = true) }
                ?.label.orEmpty(),
        )
    }

    fun chooseBody(p: Prompt, o: Option, text: String = "") =
        JSONObject().put("action", "choose").put("option", o.n).put("expect", o.label)
            .put("question", p.question).put("text", text)

    /** The picks, with the free-text box counted only when text was typed. */
    fun answerBody(p: Prompt, m: Multi): JSONObject {
        val freeTextBox = p.boxes.firstOrNull { it.other }
        val text = m.text.trim()
        val picks = m.picks.filter { !(freeTextBox != null && it == freeTextBox.n && text.isEmpty()) }.sorted().toMutableList()
        if (freeTextBox != null && text.isNotEmpty() && freeTextBox.n !in picks) picks.add(freeTextBox.n)
        return JSONObject()
            .put("action", "answer").put("picks", JSONArray(picks)).put("question", p.question)
            .put("labels", JSONArray(p.options.map { it.label })).put("text", freeTextBox?.let { text } ?: "")
    }

    /** An empty pick is a no-op, so the body is only ready with something in it. */
    fun multiReady(m: Multi): Boolean = m.picks.isNotEmpty() || m.text.isNotBlank()

    class Multi(val key: String, val picks: MutableSet<Int>, var text: String)

    // --- Deciding what the composer offers -------------------------------

    enum class NoInput { AGY, AGENTS, TERM }

    /** @param kind  the session's kind
     *  @param view  the session's view
     *  @return null when this session does take input */
    fun noInput(kind: String, view: String): NoInput? = when {
        kind == "agy" -> NoInput.AGY
        view == "agents" -> NoInput.AGENTS
        kind == "claude-term" -> NoInput.TERM
        else -> null
    }

    // --- The one-tap layer under the message box ---------------------------

    /** Which quick actions are offered. */
    data class Chips(
        val cont: Boolean = false,
        val yes: Boolean = false,
        val interrupt: Boolean = false,
        val stop: Boolean = false,
    ) { val any get() = cont || yes || interrupt || stop }

    /** @param status   host status
     *  @param kind     session kind
     *  @param view     the session's view
     *  @param prompt   the question on screen now, if any
     *  @param detail   the status detail, read when there is no prompt question */
    fun chips(status: String, kind: String, view: String, prompt: Prompt?, detail: String): Chips {
        if (noInput(kind, view) != null) return Chips()
        return Chips(
            cont = status == "limit",
            yes = status == "waiting" && yesNo(prompt, detail),
            interrupt = status == "running" && (kind == "claude-tmux" || kind == "claude-job"),
            stop = (status == "waiting" || status == "limit") && kind == "claude-job",
        )
    }

    /** Whether the question on screen can be answered with a plain yes. */
    fun yesNo(p: Prompt?, detail: String): Boolean {
        // A question with options is a picker, not a yes/no
        if (p != null && (p.options.isNotEmpty() || p.kind != "reply")) return false
        val m = (p?.question?.takeIf { it.isNotBlank() } ?: detail).trim()
        if (!Regex("\\?").containsMatchIn(m)) return false
        // A question offering alternatives cannot be answered with yes
        if (Regex("""\b(or|atau)\b""", RegexOption.IGNORE_CASE).containsMatchIn(Regex("(?<=[.!?])\\s+|\\n").split(m).last())) return false
        val tail = Regex("(?<=[.!?])\\s+|\\n").split(m).last().lowercase().replace(Regex("^[^\\p{L}]+"), "")
        return YES_START.containsMatchIn(tail)
    }

    // --- Slash commands ------------------------------------------------------

    /** True for a slash command that is not in [SAFE_SLASH]. */
    fun slashRefused(text: String): Boolean {
        val m = Regex("^/([A-Za-z][\\w-]*)(?:\\s|$)").find(text.trim()) ?: return false
        return m.groupValues[1].lowercase() !in SAFE_SLASH
    }

    /** When to look again: tight while something is moving, slower otherwise
     *  and after a failed poll. */
    fun pollDelay(status: String, failed: Boolean): Long = when {
        failed -> 10_000L
        status in setOf("running", "waiting", "limit") -> 2_500L
        else -> 8_000L
    }

    // --- Rendering decisions, still pure ----------------------------------

    fun kindLabel(kind: String) = when (kind) {
        "claude-term" -> "Claude terminal"
        "claude-tmux" -> "Claude tmux"
        "agy" -> "Antigravity"
        "claude-job" -> "Claude job"
        else -> kind
    }

    /** Joined without blanks, so a missing part never leaves a dangling separator. */
    fun subtitle(kind: String, login: String, server: String, status: String) =
        listOf(kindLabel(kind), login, server, status).filter { it.isNotBlank() }.joinToString(" · ")

    /** A waiting session names what it waits for; anything else falls back to
     *  the plain status. */
    fun statusRes(status: String, waitingFor: String): Int? = when {
        status == "waiting" && waitingFor == "permission" -> R.string.sv_waiting_permission
        status == "waiting" && waitingFor == "question" -> R.string.sv_waiting_question
        status == "waiting" && waitingFor == "plan" -> R.string.sv_waiting_plan
        else -> Sessions.statusRes(status)
    }
}
