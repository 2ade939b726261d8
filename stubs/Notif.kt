/* Stand-in server: keyword triggers from the phone's notifications, and questions about its notification history (see StandIn.kt). */
package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Companion.fail
import stubs.StandIn.Companion.ok

class Notif(private val s: StandIn) {
    /** A trigger the phone reported: which device, and the body it sent. */
    class Trigger(val device: String, val body: JSONObject)

    val triggers = CopyOnWriteArrayList<Trigger>()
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

    /** The device's pending questions, removed as they are handed out: the wait reply's `questions`. */
    fun take(device: String): JSONArray {
        val list = pending[device] ?: return JSONArray()
        return synchronized(list) { JSONArray(list.toList()).also { list.clear() } }
    }
}
