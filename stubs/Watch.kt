/* Stand-in server: a phone's watch, its pairing, prefs and root switch (see StandIn.kt). */
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Companion.fail
import stubs.StandIn.Companion.ok

class Watch(private val s: StandIn) {
    /** Per phone (device id): the paired watch's name, its prefs and whether it may act as root. */
    class State(var name: String = "", var prefs: JSONObject = defaults(), var root: Boolean = false)

    val watches = ConcurrentHashMap<String, State>()

    fun of(device: String): State = watches.getOrPut(device) { State() }

    init {
        s.route("POST", "/watch/pair") { c ->
            val st = of(c.device!!.id)
            st.name = c.body.optString("name").ifBlank { "watch" }
            ok(JSONObject().put("watch", st.name).put("key", s.newId(16)))
        }
        s.route("GET", "/watch/prefs") { c -> ok(JSONObject(of(c.device!!.id).prefs.toString())) }
        s.route("PUT", "/watch/prefs") { c ->
            val b = c.body
            if (b.optString("buzz") !in setOf("critical", "all", "none")) return@route fail(400, "bad buzz")
            val prefs = JSONObject().put("buzz", b.optString("buzz"))
                .put("quiet", b.optJSONObject("quiet") ?: JSONObject.NULL)
                .put("quick", b.optJSONArray("quick") ?: JSONArray())
            of(c.device!!.id).prefs = prefs
            ok(JSONObject(prefs.toString()))
        }
        s.route("GET", "/watch/root") { c ->
            val st = of(c.device!!.id)
            ok(JSONObject().put("watch", st.name).put("on", st.root))
        }
        s.route("POST", "/watch/root") { c ->
            val st = of(c.device!!.id)
            if (st.name.isEmpty()) return@route fail(409, "no watch is paired")
            st.root = c.body.optBoolean("on")
            ok(JSONObject().put("watch", st.name).put("on", st.root))
        }
    }

    companion object {
        fun defaults(): JSONObject = JSONObject().put("buzz", "all").put("quiet", JSONObject.NULL).put("quick", JSONArray())
    }
}
