/* Stand-in server: the live coding sessions it watches on its hosts (see StandIn.kt). A session
 * here is a small agent that works through the lines of what it is told, one tool call per line,
 * on a workspace of files held in memory: "write PATH: TEXT", "edit PATH: OLD => NEW",
 * "run CMD" and "start CMD" (a background shell), "publish PATH: TITLE" (an artifact of a file),
 * "todo SUBJECT" and "done SUBJECT" (its todo list), "plan TEXT" (taken as approved as the work
 * goes on) and "delegate TEXT" (a running sub-agent task with a transcript of its own); any other
 * line is answered in words. In the "default" mode each command waits on the
 * screen for permission first. Sessions are started by tests or by hand with start(). */
package stubs

import app.veltario.jarvis.SessionChat
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Companion.fail
import stubs.StandIn.Companion.ok

class Sessions(private val s: StandIn) {
    class Task(val id: String, val command: String, val started: Long, val agent: String = "") {
        var status = "running"
        val output = StringBuilder("$ $command\n")
        /** A sub-agent's own transcript. */
        val events = mutableListOf<JSONObject>()
    }

    class Session(val key: String, val host: String, val label: String, val kind: String, val login: String, var mode: String) {
        var status = "idle"
        var updated: Instant = Instant.now()
        /** The transcript; a reader's cursor is the count of events it has. */
        val events = mutableListOf<JSONObject>()
        /** What the screen waits on, with the line of work held behind it. */
        var prompt: JSONObject? = null
        val held = ArrayDeque<String>()
        var allowed = false
        /** Path to text now, before the session first touched it (null: new) and before the last turn. */
        val files = LinkedHashMap<String, String>()
        val before = HashMap<String, String?>()
        val turnBefore = HashMap<String, String?>()
        val edits = HashMap<String, MutableList<Pair<String, Long>>>()
        val outputs = HashMap<String, String>()
        val tasks = mutableListOf<Task>()
        /** The panel's artifacts by path, todos {id, subject, status} and plan. */
        val artifacts = LinkedHashMap<String, JSONObject>()
        val todos = mutableListOf<JSONObject>()
        var plan: JSONObject? = null
        var rev = 0
        val cwd get() = "/home/$login/$label"
        fun changed() { rev++; updated = Instant.now() }
    }

    val list = CopyOnWriteArrayList<Session>()

    /** The session list's rows, newest first as started. */
    fun rows(limit: Int = Int.MAX_VALUE) = JSONArray(list.take(limit).map { synchronized(it) { row(it) } })

    /** Starts a session on [host] and hands it its first message. */
    fun start(key: String, host: String, label: String, kind: String, task: String, mode: String = "default"): Session =
        Session(key, host, label, kind, s.login, mode).also { list += it; synchronized(it) { turn(it, task, emptyList()) } }

    init {
        s.route("GET", "/monitor") { c ->
            val limit = c.query["limit"]?.toIntOrNull() ?: 50
            ok(JSONObject().put("sessions", rows(limit)))
        }
        s.route("GET", "/monitor/transcript") { c -> on(c) { transcript(it, c.query["after"]?.toIntOrNull() ?: 0, c.query["agent"]) } }
        s.route("POST", "/monitor/action") { c -> on(c) { action(it, c.body) } }
        s.route("GET", "/monitor/panel") { c -> on(c) { panel(it, c.query["since"].orEmpty()) } }
        s.route("GET", "/monitor/prompt") { c -> on(c) { ok(JSONObject().put("prompt", it.prompt ?: JSONObject.NULL)) } }
        s.route("GET", "/monitor/tool_output") { c ->
            on(c) { page(it.outputs[c.query["tool_id"]] ?: return@on fail(404, "no such tool call"), c.query, false) }
        }
        s.route("GET", "/monitor/task_output") { c ->
            on(c) { x -> val t = x.tasks.firstOrNull { it.id == c.query["task_id"] } ?: return@on no("no such task").also { it.json!!.put("gone", true) }
                page(t.output.toString(), c.query, t.status == "running") }
        }
        s.route("GET", "/monitor/diff") { c -> on(c) { diff(it, c.query["path"].orEmpty(), c.query["range"] == "last_turn") } }
        s.route("POST", "/monitor/task_stop") { c ->
            on(c) { x ->
                val t = x.tasks.firstOrNull { it.id == c.body.optString("task_id") && it.status == "running" }
                    ?: return@on no("no running task ${c.body.optString("task_id")}")
                t.status = "stopped"; t.output.append("[stopped]\n"); x.changed()
                ok()
            }
        }
    }

    /** Finds the session a call names (query or body) and answers under its lock. */
    private fun on(c: StandIn.Call, answer: (Session) -> StandIn.Reply): StandIn.Reply {
        val key = c.query["key"] ?: c.body.optString("key")
        val host = c.query["host"] ?: c.body.optString("host")
        val x = list.firstOrNull { it.key == key && it.host == host }
            // The hosts word their errors in Indonesian; the app matches on them.
            ?: return no("sesi $key tidak ditemukan")
        return synchronized(x) { answer(x) }
    }

    private fun row(x: Session) = JSONObject().put("key", x.key).put("host", x.host).put("label", x.label)
        .put("status", x.status).put("detail", x.prompt?.optString("question") ?: "").put("kind", x.kind)
        .put("login", x.login).put("updated", x.updated.toString())
        .put("waiting_for", x.prompt?.optString("kind") ?: "")

    private fun transcript(x: Session, after: Int, agent: String?): StandIn.Reply {
        val events = if (agent == null) x.events else x.tasks.firstOrNull { it.agent == agent }?.events ?: return no("no such agent")
        val from = after.coerceIn(0, events.size)
        return ok(JSONObject().put("events", JSONArray(events.subList(from, events.size))).put("next", events.size)
            .put("status", x.status).put("detail", x.prompt?.optString("question") ?: "").put("name", x.label)
            .put("kind", x.kind).put("view", "").put("cwd", x.cwd).put("prompt", x.prompt ?: JSONObject.NULL))
    }

    private fun action(x: Session, b: JSONObject): StandIn.Reply {
        val text = b.optString("text")
        if (text.length > SessionChat.MAX_TEXT) return fail(422, "text too long")
        val p = x.prompt
        when (b.optString("action")) {
            "reply" -> {
                if (p != null) return refuse("the screen is waiting for an answer", p)
                val files = b.optJSONArray("files") ?: JSONArray()
                turn(x, text, s.chat.names(files) ?: return fail(400, "unknown file"))
            }
            "choose" -> {
                val o = p?.optJSONArray("options")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                    ?.firstOrNull { it.optInt("n") == b.optInt("option") }
                // The label is a precondition: a screen that moved on is not answered blindly.
                if (p == null || o == null || o.optString("label") != b.optString("expect")) return refuse("the screen changed", p)
                x.prompt = null
                val line = x.held.removeFirst()
                if (o.optBoolean("other")) {
                    val id = call(x, "Bash", JSONObject().put("command", line.substringAfter(' ')))
                    x.events += event("tool_result").put("tool_id", id).put("is_error", true).put("text", "The user doesn't want to proceed with this tool use.")
                        .put("meta", JSONObject().put("denied", "user-rejected").put("feedback", text))
                    x.held.clear()
                    x.events += event("text").put("text", "Understood, I did not run it.")
                    x.status = "idle"
                } else {
                    if (o.optInt("n") == 2) x.allowed = true
                    x.held.addFirst(line)
                    work(x, permitted = true)
                }
            }
            "interrupt", "stop" -> {
                x.held.clear(); x.prompt = null
                x.events += event("interrupted")
                x.status = if (b.optString("action") == "stop") "stopped" else "idle"
            }
            "continue" -> return refuse("the session is not at its limit", p)
            else -> return fail(400, "unknown action ${b.optString("action")}")
        }
        x.changed()
        return ok(JSONObject().put("prompt", x.prompt ?: JSONObject.NULL))
    }

    private fun refuse(why: String, p: JSONObject?) = no(why).also { it.json!!.put("prompt", p ?: JSONObject.NULL) }

    /** A refusal the app reads from the reply itself (a 200 with ok false). */
    private fun no(why: String) = fail(200, why)

    // ---- the agent ---------------------------------------------------------------------------

    private fun event(type: String) = JSONObject().put("type", type)

    /** A new turn: the message joins the transcript and its lines become the work. */
    private fun turn(x: Session, text: String, files: List<String>) {
        val list = if (files.isEmpty()) "" else "\n\n${SessionChat.FILES_HEAD}\n" + files.joinToString("\n") { "- /srv/uploads/$it (upload)" }
        x.events += event("user").put("text", text + list)
        x.turnBefore.clear(); x.turnBefore.putAll(x.files)
        x.held.clear(); x.held.addAll(text.lines().map { it.trim() }.filter { it.isNotEmpty() })
        work(x, permitted = false)
        x.changed()
    }

    /** Works through the held lines until they run out or one waits for permission. */
    private fun work(x: Session, permitted: Boolean) {
        var ok = permitted
        while (x.held.isNotEmpty()) {
            val line = x.held.first()
            val verb = line.substringBefore(' ')
            if ((verb == "run" || verb == "start") && x.mode == "default" && !x.allowed && !ok) {
                x.status = "waiting"
                x.prompt = JSONObject().put("kind", "permission").put("question", "Do you want to run this command?")
                    .put("tool", "Bash").put("args", JSONObject().put("command", line.substringAfter(' ')))
                    .put("answer", "keys").put("source", "screen").put("options", JSONArray(listOf(
                        JSONObject().put("n", 1).put("label", "Yes"),
                        JSONObject().put("n", 2).put("label", "Yes, and don't ask again this session"),
                        JSONObject().put("n", 3).put("label", "No, and tell Claude what to do differently").put("other", true))))
                return
            }
            x.held.removeFirst(); ok = false
            step(x, verb, line.substringAfter(' ', ""))
        }
        x.status = "idle"
    }

    private fun call(x: Session, name: String, args: JSONObject): String {
        val id = "tool-${x.events.size}"
        x.events += event("tool").put("name", name).put("tool_id", id).put("args", args)
        return id
    }

    private fun result(x: Session, id: String, text: String, error: Boolean = false) {
        x.outputs[id] = text
        x.events += event("tool_result").put("tool_id", id).put("text", text).put("is_error", error)
    }

    private fun step(x: Session, verb: String, rest: String) {
        val path = rest.substringBefore(':').trim()
        val body = rest.substringAfter(':', "").trim()
        when (verb) {
            "write" -> {
                val id = call(x, "Write", JSONObject().put("file_path", "${x.cwd}/$path").put("content", body))
                touch(x, path, "Write", body)
                result(x, id, "File created successfully at: ${x.cwd}/$path")
            }
            "edit" -> {
                val (old, new) = body.split("=>", limit = 2).map { it.trim() } + ""
                val id = call(x, "Edit", JSONObject().put("file_path", "${x.cwd}/$path").put("old_string", old).put("new_string", new))
                val now = x.files[path]
                if (now == null || old.isEmpty() || !now.contains(old)) result(x, id, "String to replace not found in file.", true)
                else { touch(x, path, "Edit", now.replaceFirst(old, new)); result(x, id, "The file ${x.cwd}/$path has been updated.") }
            }
            "run" -> {
                // No command is executed here: a line starting with "echo " gives back the rest of
                // its text, and any other command reports exit 0, whereas a shell would run it and
                // report its real output and exit status.
                val id = call(x, "Bash", JSONObject().put("command", rest))
                result(x, id, if (rest.startsWith("echo ")) rest.removePrefix("echo ") else "$rest: exit 0")
            }
            "start" -> {
                // The background task is only recorded. Its output stays the "$ command" line it
                // was started with, and its status stays running until task_stop marks it stopped,
                // whereas a real background shell would write output and end by itself.
                val t = Task("shell-${x.tasks.size + 1}", rest, System.currentTimeMillis())
                x.tasks += t
                val id = call(x, "Bash", JSONObject().put("command", rest).put("run_in_background", true))
                result(x, id, "Command running in background with ID: ${t.id}")
            }
            "delegate" -> {
                // The sub-agent's transcript is written at once as two events, the task and the
                // reply from Chat.answer. The task's status is never set to done and stays
                // running, whereas a real sub-agent works on over time.
                val t = Task("agent-${x.tasks.size + 1}", rest, System.currentTimeMillis(), agent = "a${x.tasks.size + 1}")
                t.events += event("user").put("text", rest)
                t.events += event("text").put("text", Chat.answer(rest))
                x.tasks += t
                val id = call(x, "Task", JSONObject().put("description", rest).put("prompt", rest))
                result(x, id, "Agent ${t.agent} started")
            }
            "publish" -> {
                val id = call(x, "Publish", JSONObject().put("file_path", "${x.cwd}/$path").put("title", body))
                if (path !in x.files) return result(x, id, "File does not exist.", true)
                val v = (x.artifacts[path]?.optInt("version") ?: 0) + 1
                x.artifacts[path] = JSONObject().put("title", body.ifEmpty { path }).put("kind", "page").put("version", v)
                    .put("path", "${x.cwd}/$path").put("updated", System.currentTimeMillis())
                result(x, id, "Published ${x.cwd}/$path, version $v")
            }
            "todo", "done" -> {
                val t = x.todos.firstOrNull { it.getString("subject") == rest }
                    ?: JSONObject().put("id", "${x.todos.size + 1}").put("subject", rest).also { x.todos += it }
                t.put("status", if (verb == "done") "completed" else "pending")
                val id = call(x, "TodoWrite", JSONObject().put("todos", JSONArray(x.todos.map {
                    JSONObject().put("content", it.getString("subject")).put("status", it.getString("status")) })))
                result(x, id, "Todos have been modified successfully.")
            }
            "plan" -> {
                val id = call(x, "ExitPlanMode", JSONObject().put("plan", rest))
                x.plan = JSONObject().put("text", rest).put("approved_at", System.currentTimeMillis())
                result(x, id, "User has approved your plan.")
            }
            else -> x.events += event("text").put("text", Chat.answer("$verb $rest".trim()))
        }
    }

    private fun touch(x: Session, path: String, via: String, text: String) {
        if (path !in x.before) x.before[path] = x.files[path]
        if (path !in x.turnBefore) x.turnBefore[path] = null
        x.files[path] = text
        x.edits.getOrPut(path) { mutableListOf() } += via to System.currentTimeMillis()
    }

    // ---- the panel, pages and diffs ----------------------------------------------------------

    private fun panel(x: Session, since: String): StandIn.Reply {
        val etag = "r${x.rev}"
        if (since == etag) return ok(JSONObject().put("unchanged", true).put("etag", etag))
        val tasks = x.tasks.map { t ->
            JSONObject().put("id", t.id).put("kind", if (t.agent.isEmpty()) "bash" else "agent").put("label", t.command).put("status", t.status)
                .put("command", t.command).put("started", t.started).put("stoppable", true).put("output", t.agent.isEmpty()).put("agent", t.agent)
                .put("last", t.output.lines().last { it.isNotBlank() })
        }
        return ok(JSONObject().put("kind", "claude").put("etag", etag).put("meta", JSONObject().put("mode", x.mode))
            .put("tasks", JSONArray(tasks)).put("tasks_finished", x.tasks.count { it.status != "running" })
            .put("artifacts", JSONArray(x.artifacts.values)).put("todos", JSONArray(x.todos)).put("plan", x.plan ?: JSONObject.NULL)
            .put("changes", changes(x, x.before).put("turn", changes(x, x.turnBefore))))
    }

    private fun changes(x: Session, base: Map<String, String?>): JSONObject {
        val files = base.keys.filter { x.files[it] != base[it] }.map { p ->
            val rows = lines(base[p], x.files[p])
            JSONObject().put("path", "${x.cwd}/$p").put("rel", p).put("adds", rows.count { it[0] == '+' })
                .put("dels", rows.count { it[0] == '-' }).put("via", JSONArray(x.edits[p].orEmpty().map { it.first }.distinct()))
                .put("n", x.edits[p].orEmpty().size).put("new", base[p] == null)
        }
        return JSONObject().put("files", JSONArray(files)).put("n_files", files.size)
            .put("adds", files.sumOf { it.getInt("adds") }).put("dels", files.sumOf { it.getInt("dels") })
    }

    /** A window of [text] from the offset asked for, or its tail; offsets count characters. */
    private fun page(text: String, q: Map<String, String>, running: Boolean): StandIn.Reply {
        val size = text.length
        val tail = q["tail"]?.toIntOrNull() ?: if (q["from_end"] == "1") PAGE else null
        val from = if (tail != null) maxOf(0, size - tail) else (q["offset"]?.toIntOrNull() ?: 0).coerceIn(0, size)
        val to = if (tail != null) size else minOf(size, from + PAGE)
        val o = JSONObject().put("text", text.substring(from, to)).put("offset", from).put("next", to).put("size", size)
            .put("lines", text.count { it == '\n' }).put("running", running)
        if (from == 0) o.put("line", 1)
        return ok(o)
    }

    private fun diff(x: Session, path: String, lastTurn: Boolean): StandIn.Reply {
        val rel = path.removePrefix("${x.cwd}/")
        val base = if (lastTurn) x.turnBefore else x.before
        if (rel !in base) return no("no changes to $path")
        val old = base[rel]?.lines().orEmpty(); val new = x.files[rel]?.lines().orEmpty()
        val rows = lines(base[rel], x.files[rel])
        // The diff is always a single hunk spanning both whole texts, with every unchanged line
        // kept as context, so "cut" is always false. Unified diff output, as from diff -u, instead
        // splits the changes into hunks with three lines of context around each change.
        val hunk = JSONObject().put("old_start", if (old.isEmpty()) 0 else 1).put("old_lines", old.size)
            .put("new_start", if (new.isEmpty()) 0 else 1).put("new_lines", new.size).put("lines", JSONArray(rows))
        return ok(JSONObject().put("hunks", JSONArray().put(hunk)).put("adds", rows.count { it[0] == '+' })
            .put("dels", rows.count { it[0] == '-' }).put("cut", false)
            .put("edits", JSONArray(x.edits[rel].orEmpty().map { JSONObject().put("tool", it.first).put("at", it.second) })))
    }

    /** Unified-diff lines of two texts, by their longest common run of lines. */
    private fun lines(a0: String?, b0: String?): List<String> {
        val a = a0?.lines().orEmpty(); val b = b0?.lines().orEmpty()
        val l = Array(a.size + 1) { IntArray(b.size + 1) }
        for (i in a.indices.reversed()) for (j in b.indices.reversed())
            l[i][j] = if (a[i] == b[j]) l[i + 1][j + 1] + 1 else maxOf(l[i + 1][j], l[i][j + 1])
        val out = mutableListOf<String>()
        var i = 0; var j = 0
        while (i < a.size || j < b.size) when {
            i < a.size && j < b.size && a[i] == b[j] -> { out += " " + a[i]; i++; j++ }
            j < b.size && (i == a.size || l[i][j + 1] >= l[i + 1][j]) -> { out += "+" + b[j]; j++ }
            else -> { out += "-" + a[i]; i++ }
        }
        return out
    }

    companion object { private const val PAGE = 4096 }
}
