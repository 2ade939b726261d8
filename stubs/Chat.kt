/* Stand-in server: the assistant's threads, questions, runs and uploads (see StandIn.kt). */
package stubs

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Companion.fail
import stubs.StandIn.Companion.ok

class Chat(private val s: StandIn) {
    /** A run moves on one step each time it is polled: queued, running, then done. */
    class Run(val id: String, val device: String, val thread: String, val task: String) {
        var polls = 0
        var status = "queued"
        var result = ""
    }

    val runs = ConcurrentHashMap<String, Run>()
    /** Uploaded files: id to name. */
    val uploads = ConcurrentHashMap<String, String>()
    private val threads = ConcurrentHashMap<String, MutableList<JSONObject>>()

    fun thread(device: String, name: String): MutableList<JSONObject> = threads.getOrPut("$device/$name") { mutableListOf() }

    fun add(device: String, thread: String, m: JSONObject) {
        val log = thread(device, thread)
        synchronized(log) { log += m }
    }

    init {
        s.route("POST", "/assistant") { c -> ask(c) }
        s.route("GET", "/run/{id}") { c ->
            val run = runs[c.match[0]]?.takeIf { it.device == c.device!!.id } ?: return@route fail(404, "no such run")
            synchronized(run) { ok(poll(run)) }
        }
        s.route("GET", "/history") { c ->
            val limit = (c.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 40)
            val log = thread(c.device!!.id, c.query["thread"] ?: "main")
            ok(JSONObject().put("messages", JSONArray(synchronized(log) { log.takeLast(limit) })))
        }
        // The upload keeps only the file name, taken from the first filename="..." in the raw body
        // read as ISO-8859-1, and drops the file's bytes, whereas a multipart form as browsers
        // send it carries the file's content after that header.
        s.route("POST", "/upload") { c ->
            val name = Regex("filename=\"([^\"]*)\"").find(String(c.raw, Charsets.ISO_8859_1))?.groupValues?.get(1)
                ?: return@route fail(400, "no file part")
            val id = s.newId()
            uploads[id] = name
            ok(JSONObject().put("id", id).put("name", name))
        }
    }

    /** The uploaded files' names for their [ids]; null when one is unknown. */
    fun names(ids: JSONArray): List<String>? = (0 until ids.length()).map { uploads[ids.optString(it)] ?: return null }

    private fun ask(c: StandIn.Call): StandIn.Reply {
        val text = c.body.optString("text").trim()
        val thread = c.body.optString("thread").ifEmpty { "main" }
        val files = c.body.optJSONArray("files") ?: JSONArray()
        if (text.isEmpty() && files.length() == 0) return fail(400, "empty question")
        if (ROOT.containsMatchIn(text) && !c.root) return ok(JSONObject().put("needs_unlock", true))
        val names = names(files) ?: return fail(400, "unknown file")
        val device = c.device!!.id
        add(device, thread, message("owner", text, names))
        if (WORK.containsMatchIn(text)) {
            val run = Run(s.newId(), device, thread, text)
            runs[run.id] = run
            return ok(JSONObject().put("run", run.id).put("reply", "Working on it: $text").put("model", "stand-in"))
        }
        val reply = answer(text.ifEmpty { names.joinToString() })
        add(device, thread, message("jarvis", reply))
        return ok(JSONObject().put("reply", reply).put("model", "stand-in"))
    }

    private fun poll(run: Run): JSONObject {
        run.polls++
        if (run.status == "queued") run.status = "running"
        else if (run.status == "running") {
            run.status = "done"
            run.result = "Done: ${run.task}.\n\nFinished after ${run.polls} checks."
            add(run.device, run.thread, message("jarvis", run.result, listOf(fileName(run)), CHOICES))
        }
        val o = JSONObject().put("status", run.status).put("tools", run.polls)
        if (run.status == "done") o.put("result", run.result).put("choices", JSONArray(CHOICES))
            .put("files", JSONArray().put(JSONObject().put("name", fileName(run)))).put("actions", actions(run.task))
        return o
    }

    /** The phone actions a task asks for, in PhoneActions' form: "alarm 7:30" sets an alarm. */
    private fun actions(task: String) = JSONArray(ALARM.findAll(task).map {
        JSONObject().put("type", "alarm").put("hour", it.groupValues[1].toInt()).put("minute", it.groupValues[2].toInt())
    }.toList())

    private fun fileName(run: Run) = run.task.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40) + ".txt"

    companion object {
        private val CHOICES = listOf("Again", "Explain")
        /** Words that ask for work rather than an answer: such a question starts a run. */
        private val WORK = Regex("^(run|check|deploy|restart|fix|build|clean|update|backup)\\b", RegexOption.IGNORE_CASE)
        private val ROOT = Regex("\\b(root|sudo)\\b", RegexOption.IGNORE_CASE)
        private val ALARM = Regex("\\balarm (?:at )?(\\d{1,2}):(\\d{2})\\b", RegexOption.IGNORE_CASE)
        private val SUM = Regex("^\\s*(-?\\d+)\\s*([-+*/])\\s*(-?\\d+)\\s*\\??\\s*$")

        fun message(role: String, body: String, files: List<String> = emptyList(), choices: List<String> = emptyList()): JSONObject =
            JSONObject().put("role", role).put("body", body).put("at", Instant.now().toString())
                .put("files", JSONArray(files.map { JSONObject().put("name", it) })).put("choices", JSONArray(choices))

        /** The answer to a question that needs no run, computed from its text. */
        fun answer(text: String): String {
            SUM.matchEntire(text)?.let { m ->
                val (a, op, b) = m.destructured
                val x = a.toLong(); val y = b.toLong()
                return when (op) {
                    "+" -> "${x + y}"; "-" -> "${x - y}"; "*" -> "${x * y}"
                    else -> if (y == 0L) "Cannot divide by zero." else "${x / y}"
                }
            }
            val words = text.trim().split(Regex("\\s+")).size
            return "You said “${text.trim()}” ($words word${if (words == 1) "" else "s"})."
        }
    }
}
