/* Stand-in server: the agents, their specs and their runs (see StandIn.kt). Agents are added by
 * tests or by hand; a run is a run of the chat part, polled through /run like any other, and the
 * agent's state is read from its last run. */
package stubs

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Companion.fail
import stubs.StandIn.Companion.ok

class Agents(private val s: StandIn) {
    /** An agent that is not [approved] runs only with the unlock, which approves it. */
    class Agent(val id: Long, val name: String, val instructions: String, val schedule: String, var approved: Boolean) {
        var run: Chat.Run? = null
        var lastRunAt = ""
    }

    val agents = ConcurrentHashMap<Long, Agent>()
    private val ids = AtomicLong()

    fun add(name: String, instructions: String, schedule: String = "", approved: Boolean = true): Agent =
        Agent(ids.incrementAndGet(), name, instructions, schedule, approved).also { agents[it.id] = it }

    init {
        s.route("GET", "/agents") { ok(JSONObject().put("agents", JSONArray(agents.values.sortedBy { it.id }.map(::json)))) }
        s.route("GET", "/agents/{id}") { c ->
            val a = agents[c.match[0].toLongOrNull()] ?: return@route fail(404, "no such agent")
            ok(JSONObject().put("agent", json(a)))
        }
        s.route("POST", "/agents/{id}/run") { c ->
            val a = agents[c.match[0].toLongOrNull()] ?: return@route fail(404, "no such agent")
            synchronized(a) {
                if (!a.approved && !c.root) return@route ok(JSONObject().put("needs_unlock", true))
                a.approved = true
                val device = c.device!!.id
                val thread = "agent-${a.id}"
                s.chat.add(device, thread, Chat.message("owner", "▶ ${a.name}"))
                val run = Chat.Run(s.newId(), device, thread, a.name)
                s.chat.runs[run.id] = run
                a.run = run
                a.lastRunAt = Instant.now().toString()
                ok(JSONObject().put("run", run.id))
            }
        }
    }

    /** The agent as the app parses it, its state read from its last run now. */
    private fun json(a: Agent): JSONObject {
        val run = a.run
        return JSONObject().put("id", a.id).put("name", a.name).put("kind", "agent").put("enabled", true)
            .put("approved", a.approved).put("when", a.schedule).put("instructions", a.instructions)
            .put("last_status", run?.status ?: "").put("last_result", run?.result ?: "")
            .put("last_run_at", a.lastRunAt).put("running", run?.status == "queued" || run?.status == "running")
    }
}
