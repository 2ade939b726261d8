/* Stand-in server: the orchestration twin (see StandIn.kt). Its main session hands the owner's
 * words on as orders to other sessions, answers their questions itself or asks the owner, holds a
 * pick for a while before pressing it, and stops everything while halted. Orders move on a step
 * each time the main session takes a turn (each message the owner sends); holds and asks run out
 * with the clock. Field names are those the app's Twin parsers read. */
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Companion.fail
import stubs.StandIn.Companion.ok

class Twin(private val s: StandIn) {
    class Session(val id: Long, val name: String, val machine: String, var state: String, val role: String = "")

    class Order(val id: String, val text: String, val target: Session?, val spawn: String, val createdAt: Long) {
        var state = "queued"
        var report = ""
        var reroutedTo = ""
        /** When it last changed state; a blocker is dated by it. */
        var at = createdAt
        var dismissedAt: Long? = null
        val events = mutableListOf<JSONObject>()
    }

    class Decision(
        val id: String, val session: Session, val question: String, val options: List<String>,
        val recommended: Int, var route: String, var state: String, val createdAt: Long,
    ) {
        var choice: Int? = null
        var askUntil: Long? = null
        var holdUntil: Long? = null
        var deliveredAt: Long? = null
        var ownerNote = ""
        var undoOrder = ""
        var closed = ""
        var dismissedAt: Long? = null
    }

    private val main = Session(1, "jarvis-main", "box", "listening", "main")
    private val sessions = listOf(main, Session(2, "web-fix", "box", "working"), Session(3, "docs-site", "lab", "waiting"))
    val orders = mutableListOf<Order>()
    val decisions = mutableListOf<Decision>()
    val messages = mutableListOf<JSONObject>()
    /** Twin alerts for the phone: {id, kind, subject, message, severity}. */
    val alerts = CopyOnWriteArrayList<JSONObject>()
    private val alertIds = AtomicLong()
    @Volatile var halted = false
    private var halt: JSONObject? = null
    private val msgIds = AtomicLong()
    private var spawned = 0

    init {
        val now = System.currentTimeMillis()
        val stuck = order("Run the database migration on staging", sessions[1], "", now - 40 * MIN)
        move(stuck, "delivered", now - 39 * MIN); move(stuck, "blocked", now - 30 * MIN)
        stuck.report = "The staging database is locked by the nightly backup."
        val notes = order("Write the release notes for 2.4", sessions[2], "", now - 12 * MIN)
        move(notes, "delivered", now - 11 * MIN); move(notes, "working", now - 10 * MIN)
        say("owner", "text", "Keep the staging deploy moving today", now - 45 * MIN)
        say("jarvis", "orders", "Sent to web-fix: ${stuck.text}", now - 40 * MIN).put("orders", JSONArray().put(stuck.id))

        val ask = Decision(newId("d-", 4), sessions[1], "Deploy web-fix to staging now?",
            listOf("Deploy now (Recommended)", "Wait until tonight"), 1, "ask", "asked", now - 2 * MIN)
        ask.askUntil = now + 15 * MIN
        val done = Decision(newId("d-", 4), sessions[2], "Use the new template for the changelog?",
            listOf("Yes (Recommended)", "No"), 1, "auto", "delivered", now - 20 * MIN)
        done.choice = 1; done.deliveredAt = now - 19 * MIN
        val held = Decision(newId("d-", 4), sessions[1], "Restart the web server after the build?",
            listOf("Restart (Recommended)", "Skip"), 1, "auto", "holding", now - MIN)
        held.choice = 1; held.holdUntil = now + 3 * MIN
        decisions += listOf(done, held, ask)
        alert("twin_ask", ask.id, "web-fix asks: ${ask.question}")
        alert("twin_decided", done.id, "Jarvis answered docs-site")

        s.route("GET", "/twin/state") { synchronized(this) { tick(); ok(state()) } }
        s.route("GET", "/twin/thread") { c ->
            val after = c.query["after"]?.toLongOrNull() ?: 0
            val limit = (c.query["limit"]?.toIntOrNull() ?: 40).coerceIn(1, 100)
            synchronized(this) { ok(JSONObject().put("messages", JSONArray(messages.filter { it.getLong("id") > after }.takeLast(limit)))) }
        }
        s.route("POST", "/twin/message") { c -> synchronized(this) { message(c.body) } }
        s.route("GET", "/twin/decisions") { synchronized(this) { tick(); ok(JSONObject().put("decisions", JSONArray(decisions.reversed().map { json(it) }))) } }
        s.route("POST", "/twin/decisions/{id}/answer") { c -> synchronized(this) { tick(); answer(c.match[0], c.body) } }
        s.route("POST", "/twin/decisions/{id}/undo") { c -> synchronized(this) { tick(); undo(c.match[0], c.body) } }
        s.route("POST", "/twin/decisions/{id}/dismiss") { c ->
            synchronized(this) {
                val d = decisions.firstOrNull { it.id == c.match[0] } ?: return@route fail(404, "no such decision", "not_found")
                d.dismissedAt = System.currentTimeMillis()
                ok(JSONObject().put("decision", json(d)))
            }
        }
        s.route("GET", "/twin/orders/{id}") { c ->
            synchronized(this) {
                val o = find(c.match[0]) ?: return@route fail(404, "no such order", "not_found")
                ok(JSONObject().put("order", json(o)).put("events", JSONArray(o.events)))
            }
        }
        s.route("POST", "/twin/orders/{id}/cancel") { c ->
            synchronized(this) {
                val o = find(c.match[0]) ?: return@route fail(404, "no such order", "not_found")
                if (o.state !in OPEN) return@route fail(409, "this order is ${o.state}", "not_open")
                move(o, "cancelled", System.currentTimeMillis(), "from the phone")
                ok(JSONObject().put("order", json(o)))
            }
        }
        s.route("POST", "/twin/orders/{id}/reroute") { c -> synchronized(this) { reroute(c.match[0], c.body) } }
        s.route("POST", "/twin/orders/{id}/dismiss") { c ->
            synchronized(this) {
                val o = find(c.match[0]) ?: return@route fail(404, "no such order", "not_found")
                o.dismissedAt = System.currentTimeMillis()
                ok(JSONObject().put("order", json(o)))
            }
        }
        s.route("POST", "/twin/halt") { c ->
            synchronized(this) {
                val now = System.currentTimeMillis()
                val reason = c.body.optString("reason")
                halted = true
                halt = JSONObject().put("at", now).put("by", "phone").put("reason", reason)
                // Interrupting stops the work the sessions hold now; it waits, stuck, for the owner.
                if (c.body.optBoolean("interrupt")) orders.filter { it.state == "delivered" || it.state == "working" }.forEach {
                    move(it, "blocked", now, "interrupted")
                    it.report = "Interrupted from the phone."
                }
                alert("twin_halt", "", "Everything was stopped from the phone")
                ok(JSONObject().put("halted", true))
            }
        }
        s.route("POST", "/twin/resume") { synchronized(this) { halted = false; halt = null; ok(JSONObject().put("halted", false)) } }
    }

    private fun newId(prefix: String, bytes: Int) = prefix + s.newId(bytes)

    private fun find(id: String) = orders.firstOrNull { it.id == id }

    private fun order(text: String, target: Session?, spawn: String, at: Long): Order =
        Order(newId("o-", 3), text, target, spawn, at).also {
            it.events += event("queued", at, "")
            orders += it
        }

    private fun move(o: Order, state: String, at: Long, detail: String = "") {
        o.state = state
        o.at = at
        o.events += event(state, at, detail)
    }

    private fun event(kind: String, at: Long, detail: String) = JSONObject().put("at", at).put("kind", kind).put("detail", detail)

    private fun say(role: String, kind: String, text: String, at: Long = System.currentTimeMillis()): JSONObject =
        JSONObject().put("id", msgIds.incrementAndGet()).put("at", at).put("role", role).put("kind", kind).put("text", text)
            .also { messages += it }

    /** A twin alert, as the background events hand it to the phone, naming the decision it is about. */
    private fun alert(kind: String, subject: String, message: String) {
        alerts += JSONObject().put("id", alertIds.incrementAndGet()).put("kind", kind).put("subject", subject)
            .put("message", message).put("severity", "info")
    }

    /** The clock's part: a hold ends in the pick being pressed, an ask runs out into the recommended pick. */
    private fun tick(now: Long = System.currentTimeMillis()) {
        for (d in decisions) {
            val hold = d.holdUntil
            val ask = d.askUntil
            if (d.state == "holding" && hold != null && now >= hold) {
                d.state = "delivered"; d.deliveredAt = hold
            } else if (d.state == "asked" && ask != null && now >= ask) {
                d.state = "timed_out"; d.choice = d.recommended; d.deliveredAt = ask
            }
        }
    }

    private fun message(b: JSONObject): StandIn.Reply {
        if (halted) return fail(423, "everything is stopped", "halted")
        val text = b.optString("text").trim()
        val ids = b.optJSONArray("files") ?: JSONArray()
        if (text.isEmpty() && ids.length() == 0) return fail(422, "a message needs text or files", "empty")
        val names = s.chat.names(ids) ?: return fail(422, "unknown file")
        val files = JSONArray(names.mapIndexed { i, name -> JSONObject().put("id", ids.optString(i)).put("name", name) })
        // Stamped after the thread's last message, as its reply is stamped after it.
        val now = maxOf(System.currentTimeMillis(), (messages.lastOrNull()?.getLong("at") ?: 0) + 1)
        val saved = say("owner", "text", text, now).put("via", b.optString("via")).put("files", files)
        // The main session's turn: every order it follows moves one step on.
        for (o in orders.toList()) when (o.state) {
            "queued" -> move(o, "delivered", now)
            "delivered" -> move(o, "working", now)
            "working" -> { move(o, "done", now); o.report = "Finished: ${o.text}" }
        }
        if (text.endsWith("?")) {
            val open = orders.count { it.state in OPEN }
            val asks = decisions.count { it.state == "asked" && it.dismissedAt == null }
            say("jarvis", "reply", "$open order${if (open == 1) "" else "s"} open, $asks question${if (asks == 1) "" else "s"} waiting for you.", now + 1)
        } else {
            val work = text.ifEmpty { "Look at ${files.length()} file${if (files.length() == 1) "" else "s"}" }
            val o = order(work, null, "w-${++spawned} · box", now)
            say("jarvis", "orders", "Queued for a new session: $work", now + 1).put("orders", JSONArray().put(o.id))
        }
        return ok(JSONObject().put("message", saved))
    }

    private fun answer(id: String, b: JSONObject): StandIn.Reply {
        val d = decisions.firstOrNull { it.id == id } ?: return fail(404, "no such decision", "not_found")
        if (d.state != "asked") return fail(409, "this question is ${d.state}", "not_open")
        if (b.has("choice")) {
            val n = b.optInt("choice")
            if (n !in 1..d.options.size) return fail(422, "no option $n", "invalid")
            d.choice = n
        } else if (b.optString("text").isBlank()) return fail(422, "an answer needs a choice or text", "invalid")
        d.state = "owner_answered"; d.closed = "owner"; d.deliveredAt = System.currentTimeMillis()
        return ok(JSONObject().put("decision", json(d)))
    }

    private fun undo(id: String, b: JSONObject): StandIn.Reply {
        val d = decisions.firstOrNull { it.id == id } ?: return fail(404, "no such decision", "not_found")
        val now = System.currentTimeMillis()
        when (d.state) {
            // Nothing was pressed yet: the question goes back to the owner.
            "holding" -> {
                d.state = "asked"; d.route = "ask"; d.choice = null; d.holdUntil = null; d.askUntil = now + 15 * MIN
                alert("twin_ask", d.id, "${d.session.name} asks: ${d.question}")
            }
            "delivered", "timed_out" -> {
                val pick = if (b.has("choose")) b.optInt("choose") else null
                if (pick != null && pick !in 1..d.options.size) return fail(422, "no option $pick", "invalid")
                val text = "Undo the answer to “${d.question}”" + (pick?.let { " and pick “${d.options[it - 1]}”" } ?: "")
                d.state = "undone"; d.ownerNote = b.optString("note"); d.undoOrder = order(text, d.session, "", now).id
            }
            else -> return fail(409, "this decision is ${d.state}", "not_undoable")
        }
        return ok(JSONObject().put("decision", json(d)))
    }

    private fun reroute(id: String, b: JSONObject): StandIn.Reply {
        val o = find(id) ?: return fail(404, "no such order", "not_found")
        val now = System.currentTimeMillis()
        val stale = o.state == "queued" && now - o.createdAt > 10 * MIN
        if (o.state !in setOf("failed", "blocked", "expired") && !stale) return fail(409, "this order is ${o.state}", "not_reroutable")
        val to = b.opt("to")
        val target = if (to is Number) sessions.firstOrNull { it.id == to.toLong() } ?: return fail(404, "no session $to", "not_found") else null
        val moved = order(o.text, target, if (target == null) "w-${++spawned} · box" else "", now)
        o.reroutedTo = moved.id
        move(o, "rerouted", now, "to ${moved.id}")
        return ok(JSONObject().put("order", json(moved)))
    }

    private fun state(): JSONObject {
        val now = System.currentTimeMillis()
        val open = orders.filter { it.state in OPEN }
        val asks = decisions.filter { it.state == "asked" }
        return JSONObject()
            .put("halted", halted).put("halt", halt ?: JSONObject.NULL)
            .put("main", JSONObject().put("id", main.id).put("name", main.name).put("machine", main.machine)
                .put("state", main.state).put("listening", !halted).put("last_seen", now))
            .put("counts", JSONObject().put("orders_open", open.size)
                .put("decided_today", decisions.count { it.route == "auto" || it.state == "timed_out" })
                .put("needs_you", asks.count { it.dismissedAt == null }))
            .put("orders", JSONArray(orders.map { json(it) }))
            .put("decisions", JSONArray(decisions.filter { it.state != "asked" }.map { json(it) }))
            .put("asks", JSONArray(asks.map { json(it) }))
            .put("roster", JSONArray(sessions.map {
                JSONObject().put("id", it.id).put("name", it.name).put("machine", it.machine).put("state", it.state).put("role", it.role)
            }))
            .put("blockers", JSONArray(open.filter { it.state == "blocked" }.map { json(it) }))
    }

    private fun json(o: Order): JSONObject = JSONObject().put("id", o.id).put("text", o.text).put("state", o.state)
        .put("created_at", o.createdAt).put("at", o.at).put("report", o.report).put("rerouted_to", o.reroutedTo)
        .put("target", o.target?.let { JSONObject().put("id", it.id).put("name", it.name).put("machine", it.machine) } ?: JSONObject.NULL)
        .put("spawn", o.spawn).put("dismissed_at", o.dismissedAt ?: JSONObject.NULL)

    private fun json(d: Decision): JSONObject = JSONObject().put("id", d.id)
        .put("session", JSONObject().put("id", d.session.id).put("name", d.session.name).put("machine", d.session.machine))
        .put("question", d.question)
        .put("options", JSONArray(d.options.mapIndexed { i, label -> JSONObject().put("n", i + 1).put("label", label).put("recommended", i + 1 == d.recommended) }))
        .put("choice", d.choice ?: JSONObject.NULL).put("route", d.route).put("state", d.state)
        .put("created_at", d.createdAt).put("ask_until", d.askUntil ?: JSONObject.NULL).put("hold_until", d.holdUntil ?: JSONObject.NULL)
        .put("delivered_at", d.deliveredAt ?: JSONObject.NULL).put("owner_note", d.ownerNote).put("undo_order", d.undoOrder)
        .put("closed", d.closed).put("dismissed_at", d.dismissedAt ?: JSONObject.NULL)
        .put("monitor_key", d.session.name).put("host", d.session.machine)

    companion object {
        private const val MIN = 60_000L
        private val OPEN = setOf("queued", "delivered", "working", "blocked")
    }
}
