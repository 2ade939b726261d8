/*
 * Unit-tests the watch-side rules. WatchBridge.route turns a watch request, a wire path plus JSON
 * holding an arg, a query or a body, into a device API call, or refuses it with null. WatchPrefs
 * reads, checks, builds and reorders the watch preferences. The cases show that only listed paths
 * pass, args and queries are checked and rebuilt, and bodies are rebuilt from their own fields,
 * dropping anything else.
 */
package app.veltario.jarvis

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the watch jobs rest on: what a watch may relay, and what prefs may be saved. */
class WatchRulesTest {
    /**
     * Packs the pairs into the JSON object route reads, so each case names only the keys it needs.
     */
    private fun route(wire: String, vararg kv: Pair<String, Any>) =
        WatchBridge.route(wire, JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } })

    @Test fun routeAllowsOnlyKnownPathsWithWellFormedArgs() {
        // An agent run takes a numeric arg and its body carries root false; -1 and a 13-digit
        // number are refused.
        val run = route("/jarvis/agents/run", "arg" to "42")!!
        assertEquals("POST /app/api/device/agents/42/run {\"root\":false}", "${run.method} ${run.path} ${run.body}")
        assertNull(route("/jarvis/shell"))
        assertNull(route("/jarvis/agents/run"))
        assertNull(route("/jarvis/agents/run", "arg" to "-1"))
        assertNull(route("/jarvis/agents/run", "arg" to "1234567890123"))
        // A no-arg leg refuses a stray arg instead of ignoring it.
        assertNull(route("/jarvis/summary", "arg" to "1"))
        // reminders/mark accepts 12/delivered but refuses 12/snoozed.
        assertEquals("/app/api/device/reminders/12/delivered", route("/jarvis/reminders/mark", "arg" to "12/delivered")!!.path)
        assertNull(route("/jarvis/reminders/mark", "arg" to "12/snoozed"))
        // run-status forwards a thread such as agent-7 but refuses main.
        assertEquals("/app/api/device/run/r1?thread=agent-7", route("/jarvis/run-status", "arg" to "r1", "thread" to "agent-7")!!.path)
        assertNull(route("/jarvis/run-status", "arg" to "r1", "thread" to "main"))
        // Queries are rebuilt: the key is encoded, the host and the limit filled in.
        assertEquals("/app/api/device/monitor/prompt?key=a%26b%3Dc&host=local",
            route("/jarvis/monitor/prompt", "query" to JSONObject().put("key", "a&b=c"))!!.path)
        // With no query, after=0 and limit=20 are filled in; a non-numeric after is refused.
        assertEquals("/app/api/device/twin/thread?after=0&limit=20", route("/jarvis/twin/thread")!!.path)
        assertNull(route("/jarvis/twin/thread", "query" to JSONObject().put("after", "1 or 1")))
    }

    @Test fun routeRebuildsBodiesFromTheirOwnFields() {
        val ask = route("/jarvis/ask", "body" to JSONObject().put("text", "  hi  ").put("root", true).put("files", JSONArray().put("x")))!!
        // The text is trimmed, thread is set to widget-bicara, root is forced false and files are
        // dropped, whatever the watch sent.
        assertEquals("""{"text":"hi","thread":"widget-bicara","root":false}""", ask.body.toString())
        assertEquals(25000, ask.readTimeout)
        // Blank text, text over 4000 chars, or any other thread is refused.
        assertNull(route("/jarvis/ask", "body" to JSONObject().put("text", "   ")))
        assertNull(route("/jarvis/ask", "body" to JSONObject().put("text", "x".repeat(4001))))
        assertNull(route("/jarvis/ask", "body" to JSONObject().put("text", "hi").put("thread", "main")))
        // The string "30" becomes the integer 30, while the float 30.0 is refused.
        assertEquals(30, route("/jarvis/alerts/snooze", "arg" to "5", "body" to JSONObject().put("minutes", "30"))!!.body!!.get("minutes"))
        assertNull(route("/jarvis/alerts/snooze", "arg" to "5", "body" to JSONObject().put("minutes", 30.0)))
        // host local is added and option kept as an int; the action rm is refused.
        val action = route("/jarvis/monitor/action", "body" to JSONObject().put("action", "choose").put("key", "s-1").put("option", 3))!!.body!!
        assertEquals("local", action.getString("host"))
        assertEquals(3, action.getInt("option"))
        assertNull(route("/jarvis/monitor/action", "body" to JSONObject().put("action", "rm").put("key", "s-1")))
        // A choice of 27 is refused.
        assertNull(route("/jarvis/twin/answer", "arg" to "d1", "body" to JSONObject().put("choice", 27)))
    }

    @Test fun prefsReadTolerantlyAndRefuseWhatCantBeSaved() {
        val p = WatchPrefs.parse(JSONObject("""{"buzz":"loud","quiet":{"from":"22:00"},
            "quick":[{"id":"q1","label":"Disk","text":"disk"},{"id":"q2","label":"Empty","text":" "}]}"""))!!
        // An unknown buzz falls back to ALL, a quiet period with no end is dropped, and a quick
        // phrase with blank text is left out.
        assertEquals(WatchPrefs.Buzz.ALL, p.buzz)
        assertNull(p.quiet)
        assertEquals(listOf("q1"), p.quick.map { it.id })
        // A reply with ok false parses to null, and parsing toJson's output gives back an equal
        // value.
        assertNull(WatchPrefs.parse(JSONObject().put("ok", false)))
        assertEquals(p, WatchPrefs.parse(WatchPrefs.toJson(p)))

        // Quiet times need two-digit hours, 24:00 is refused, and an equal start and end is
        // refused; a span across midnight such as 22:00 to 06:30 passes.
        assertNull(WatchPrefs.problem(p.copy(quiet = WatchPrefs.Quiet("22:00", "06:30"))))
        assertEquals(R.string.wp_err_quiet, WatchPrefs.problem(p.copy(quiet = WatchPrefs.Quiet("24:00", "06:00"))))
        assertEquals(R.string.wp_err_quiet, WatchPrefs.problem(p.copy(quiet = WatchPrefs.Quiet("7:00", "08:00"))))
        assertEquals(R.string.wp_err_quiet, WatchPrefs.problem(p.copy(quiet = WatchPrefs.Quiet("22:00", "22:00"))))
        val q = WatchPrefs.Quick("q1", "Disk", "disk")
        // Nine quick phrases are too many, duplicate text gives wp_err_text, and a 41-char label
        // is too long.
        assertEquals(R.string.wp_err_too_many, WatchPrefs.problem(p.copy(quick = List(9) { q.copy(id = "q$it") })))
        assertEquals(R.string.wp_err_text, WatchPrefs.problem(p.copy(quick = listOf(q, q))))
        assertEquals(R.string.wp_err_label, WatchPrefs.problem(p.copy(quick = listOf(q.copy(label = "x".repeat(41))))))
    }

    @Test fun newQuickPhrasesAreCleanedAndTakeTheFirstFreeId() {
        val taken = listOf(WatchPrefs.Quick("q1", "A", "a"), WatchPrefs.Quick("q3", "C", "server status"))
        // Whitespace runs collapse to one space and the ends are trimmed; the blank label takes
        // the text, and the id is the first free qN, q2 here.
        val made = WatchPrefs.quick("  how \n is   disk ", " ", taken.map { it.id })
        assertEquals(WatchPrefs.Quick("q2", "how is disk", "how is disk"), made)
        val abc = listOf(taken[0], made, taken[1])
        // move(0, 2) puts the first item at index 2; the out-of-range index 3 leaves the list
        // unchanged.
        assertEquals(listOf("q2", "q3", "q1"), WatchPrefs.move(abc, 0, 2).map { it.id })
        assertEquals(abc, WatchPrefs.move(abc, 0, 3))
        // A suggestion whose text is already used, in any case, is not offered again.
        assertEquals(5, WatchPrefs.suggestions(false, listOf(WatchPrefs.Quick("q9", "S", "Server Status"))).size)
    }
}
