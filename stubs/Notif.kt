/* Stand-in server: the keyword trigger rules, the triggers the phone's notifications fire, and questions about its
 * notification history (see StandIn.kt). */
package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Companion.fail
import stubs.StandIn.Companion.ok

class Notif(private val s: StandIn) {
    /** A trigger the phone reported: which device, and the body it sent. */
    class Trigger(val device: String, val body: JSONObject)

    val triggers = CopyOnWriteArrayList<Trigger>()
    /** The trigger rules ({id, name, apps[], keywords[]}), set by tests or by hand; wait hands them on after each change. */
    @Volatile var rules = JSONArray()
        set(value) { field = value; rulesRev.incrementAndGet() }
    private val rulesRev = AtomicLong()
    private val rulesHanded = ConcurrentHashMap<String, Long>()
    /** Questions not yet handed out, per device; the wait call hands them out once ([take]). */
    private val pending = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Question id to the device asked, for every question handed out and not yet answered. */
    private val asked = ConcurrentHashMap<String, String>()
    /** Question id to the answer the phone sent ({items[]} or {error}). */
    val answers = ConcurrentHashMap<String, JSONObject>()

    init {
        s.route("POST", "/trigger") { c ->
            val b = c.body
            if (b.optLong("agent_id") <= 0 || b.optString("keyword").isEmpty()) return@route fail(400, "agent_id and keyword are needed")
            triggers += Trigger(c.device!!.id, b)
            ok()
        }
        s.route("POST", "/notif/answer/{id}") { c ->
            val id = c.match[0]
            if (asked[id] != c.device!!.id) return@route fail(404, "no such question")
            asked.remove(id)
            answers[id] = c.body
            ok()
        }
    }

    /** Queues a question for a device's notification history; returns its id (16 hex digits). */
    fun ask(device: String, q: String, app: String = "", hours: Int = 48, limit: Int = 40): String {
        val id = s.newId(8)
        val question = JSONObject().put("id", id).put("q", q).put("app", app).put("hours", hours).put("limit", limit)
        val list = pending.getOrPut(device) { mutableListOf() }
        synchronized(list) { list += question }
        asked[id] = device
        return id
    }

    /** The rules, when they changed since the device was last handed them: the wait reply's `triggers`. */
    fun takeRules(device: String): JSONArray? {
        val rev = rulesRev.get()
        return if (rev > 0 && rulesHanded.put(device, rev) != rev) rules else null
    }

    /** The device's pending questions, removed as they are handed out: the wait reply's `questions`. */
    fun take(device: String): JSONArray {
        val list = pending[device] ?: return JSONArray()
        return synchronized(list) { JSONArray(list.toList()).also { list.clear() } }
    }
}
