/* Stand-in server: the background events a phone long-polls for (wait), the approvals it answers,
 * its phone queue and its reminders (see StandIn.kt). Approvals, queue items and reminders are
 * added by tests or by hand, and by the watch through the phone (an unlock it asks for, a reminder
 * it adds or deletes); wait hands each out once, with the twin's alerts, the trigger rules and the
 * history's questions. */
package stubs

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Companion.fail
import stubs.StandIn.Companion.ok

class Events(private val s: StandIn) {
    /** A web login (approved only with [number], one of [choices]) or an unlock, asked of a device. */
    class Approval(
        val id: String, val device: String, val kind: String, val choices: List<Int>, val number: Int?,
        val agent: String, val ip: String, val createdAt: Long, val expiresAt: Long, val origin: String = "web",
    ) {
        /** pending, approved, denied (also after a wrong number), expired. */
        @Volatile var status = "pending"
        @Volatile var handed = false
        @Volatile var goneHanded = false
        val open get() = status == "pending" && System.currentTimeMillis() < expiresAt
    }

    class Reminder(val id: Long, val device: String, val text: String, val dueMs: Long) {
        /** pending, delivered or cancelled; only pending ones are listed. */
        @Volatile var state = "pending"
    }

    val approvals = ConcurrentHashMap<String, Approval>()
    val reminders = ConcurrentHashMap<Long, Reminder>()
    /** Queue items not yet handed out, per device. */
    private val queued = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Queue item ids each device acked, in order. */
    val acked = ConcurrentHashMap<String, MutableList<Long>>()
    private val ids = AtomicLong()
    /** Each device's reminders revision, and the one last handed to it. */
    private val rev = ConcurrentHashMap<String, Long>()
    private val revHanded = ConcurrentHashMap<String, Long>()
    private val alertsHanded = ConcurrentHashMap<String, MutableSet<Long>>()

    fun approval(device: String, kind: String = "login", agent: String = "Firefox on Linux", ip: String = "203.0.113.7", ttl: Int = 120, origin: String = "web"): Approval {
        val choices = if (kind == "login") (10..99).shuffled().take(3) else emptyList()
        val now = System.currentTimeMillis()
        val a = Approval(s.newId(6), device, kind, choices, choices.randomOrNull(), agent, ip, now, now + ttl * 1000L, origin)
        approvals[a.id] = a
        return a
    }

    /** Queues [item] for the device's phone; returns its id. */
    fun queue(device: String, item: JSONObject): Long {
        val id = ids.incrementAndGet()
        val list = queued.getOrPut(device) { mutableListOf() }
        synchronized(list) { list += item.put("id", id) }
        return id
    }

    fun reminder(device: String, text: String, dueMs: Long): Reminder =
        Reminder(ids.incrementAndGet(), device, text, dueMs).also { reminders[it.id] = it; bump(device) }

    private fun bump(device: String) { rev.merge(device, 1L, Long::plus) }

    fun pending(device: String) = reminders.values.filter { it.device == device && it.state == "pending" }.sortedBy { it.dueMs }

    fun open(device: String) = approvals.values.filter { it.device == device && it.open }.sortedBy { it.createdAt }

    fun json(r: Reminder) = JSONObject().put("id", r.id).put("text", r.text).put("due_ms", r.dueMs)

    init {
        s.route("GET", "/wait") { c ->
            val device = c.device!!.id
            val end = System.currentTimeMillis() + (c.query["timeout"]?.toLongOrNull() ?: 50).coerceIn(0, 60) * 1000
            var events = take(device)
            while (events.length() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(100)
                events = take(device)
            }
            ok(events.put("watch_root", s.watch.of(device).root))
        }
        s.route("GET", "/approvals/{id}") { c ->
            val a = mine(c) ?: return@route fail(404, "no such approval")
            if (!a.open) return@route fail(410, "this approval is ${if (a.status == "pending") "expired" else a.status}")
            ok(JSONObject().put("approval", json(a)))
        }
        s.route("POST", "/approvals/{id}") { c ->
            val a = mine(c) ?: return@route fail(404, "no such approval")
            synchronized(a) {
                if (!a.open) return@route fail(410, "this approval is ${if (a.status == "pending") "expired" else a.status}")
                // A login picked with the wrong number is refused for good, as a guess would be.
                a.status = when {
                    !c.body.optBoolean("approve") -> "denied"
                    a.kind == "login" && c.body.optInt("number", -1) != a.number -> "denied"
                    else -> "approved"
                }
            }
            ok(JSONObject().put("status", a.status))
        }
        s.route("POST", "/queue/ack") { c ->
            val ids = c.body.optJSONArray("ids") ?: JSONArray()
            acked.getOrPut(c.device!!.id) { CopyOnWriteArrayList() } += (0 until ids.length()).map { ids.getLong(it) }
            ok()
        }
        s.route("GET", "/approvals") { c -> ok(JSONObject().put("approvals", JSONArray(open(c.device!!.id).map(::json)))) }
        // The watch asks for an unlock that the phone answers, and follows it by its id.
        s.route("POST", "/approve") { c ->
            val d = c.device!!.id
            val a = approval(d, "unlock", agent = s.watch.of(d).name.ifEmpty { c.query["via"].orEmpty() }, ip = "", origin = "device")
            ok(JSONObject().put("id", a.id).put("status", a.status))
        }
        s.route("GET", "/approve/{id}") { c ->
            val a = mine(c) ?: return@route fail(404, "no such approval")
            ok(JSONObject().put("id", a.id).put("status", if (a.status == "pending" && !a.open) "expired" else a.status))
        }
        s.route("GET", "/reminders") { c -> ok(JSONObject().put("reminders", JSONArray(pending(c.device!!.id).map(::json)))) }
        // Due when the text says ("in 20 min", "in 2 hours"), else in an hour.
        s.route("POST", "/reminders") { c ->
            val text = c.body.optString("text").trim()
            if (text.isEmpty()) return@route fail(400, "a reminder needs text")
            val m = Regex("\\bin (\\d{1,4}) (min|hour)").find(text)?.groupValues
            val minutes = m?.let { it[1].toLong() * (if (it[2] == "hour") 60 else 1) } ?: 60
            ok(JSONObject().put("reminder", json(reminder(c.device!!.id, text, System.currentTimeMillis() + minutes * 60_000))))
        }
        s.route("DELETE", "/reminders/{id}") { c ->
            val r = reminders[c.match[0].toLongOrNull()]?.takeIf { it.device == c.device!!.id } ?: return@route fail(404, "no such reminder")
            reminders.remove(r.id)
            bump(r.device)
            ok()
        }
        s.route("POST", "/reminders/{id}/{action}") { c ->
            val r = reminders[c.match[0].toLongOrNull()]?.takeIf { it.device == c.device!!.id } ?: return@route fail(404, "no such reminder")
            if (c.match[1] !in setOf("delivered", "cancelled")) return@route fail(400, "unknown action")
            r.state = c.match[1]
            bump(r.device)
            ok()
        }
    }

    private fun mine(c: StandIn.Call) = approvals[c.match[0]]?.takeIf { it.device == c.device!!.id }

    private fun json(a: Approval) = JSONObject().put("id", a.id).put("kind", a.kind).put("choices", JSONArray(a.choices))
        .put("ip", a.ip).put("agent", a.agent).put("created_at", Instant.ofEpochMilli(a.createdAt).toString())
        .put("expires_in", ((a.expiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0)).put("origin", a.origin)

    /** What the device has not been handed yet, each thing once; empty while nothing is pending. */
    private fun take(device: String): JSONObject {
        val out = JSONObject()
        val mine = approvals.values.filter { it.device == device }
        val fresh = mine.filter { it.open && !it.handed }.onEach { it.handed = true }
        // Approvals handed out that can no longer be answered: decided, or run out.
        val gone = mine.filter { it.handed && !it.open && !it.goneHanded }.onEach { it.goneHanded = true }
        val queue = queued[device]?.let { list -> synchronized(list) { list.toList().also { list.clear() } } }.orEmpty()
        val handed = alertsHanded.getOrPut(device) { ConcurrentHashMap.newKeySet() }
        val alerts = s.twin.alerts.filter { handed.add(it.getLong("id")) }
        val questions = s.notif.take(device)
        val triggers = s.notif.takeRules(device)
        if (fresh.isNotEmpty()) out.put("approvals", JSONArray(fresh.map(::json)))
        if (gone.isNotEmpty()) out.put("gone", JSONArray(gone.map { it.id }))
        if (queue.isNotEmpty()) out.put("queue", JSONArray(queue))
        if (alerts.isNotEmpty()) out.put("alerts", JSONArray(alerts))
        rev[device]?.let { r -> if (revHanded.put(device, r) != r) out.put("reminders_rev", r.toString()) }
        if (questions.length() > 0) out.put("questions", questions)
        if (triggers != null) out.put("triggers", triggers)
        return out
    }
}
