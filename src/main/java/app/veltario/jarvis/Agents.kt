package app.veltario.jarvis

import org.json.JSONArray
import org.json.JSONObject

object Agents {

    /** An agent as delivered by the API. */
    data class Agent(
        val id: Long,
        val name: String,
        val kind: String = "",
        val enabled: Boolean = true,
        val approved: Boolean = true,
        val whenText: String = "",
        val lastStatus: String = "",
        val lastResult: String = "",
        val lastRunAt: String = "",
        val running: Boolean = false,
        val instructions: String = "",
    )

    /**
     * A JSON null field counts as "", not as the string "null"
     * (optString would otherwise convert it).
     */
    private fun optText(o: JSONObject, key: String): String =
        if (o.isNull(key)) "" else o.optString(key)

    /** Agent from the API response — null without a valid id. */
    fun parse(o: JSONObject?): Agent? {
        if (o == null || !o.has("id")) return null
        /**
         * A null or non-numeric id falls back to -1 and the entry is dropped; id 0 passes.
         */
        val id = o.optLong("id", -1)
        if (id < 0) return null
        /**
         * A missing name shows as the id, e.g. "#42".
         */
        val name = optText(o, "name").ifEmpty { "#$id" }
        val kind = optText(o, "kind")
        /**
         * Absent flags count as enabled and approved.
         */
        val enabled = o.optBoolean("enabled", true)
        val approved = o.optBoolean("approved", true)
        // opt* tolerates a type mismatch with a fallback value instead of
        // throwing JSONException and taking the whole list down.
        val whenText = optText(o, "when")
        val lastStatus = optText(o, "last_status")
        val lastResult = optText(o, "last_result")
        val lastRunAt = optText(o, "last_run_at")
        val running = o.optBoolean("running", false)
        val instructions = optText(o, "instructions")
        return Agent(id, name, kind, enabled, approved, whenText,
            lastStatus, lastResult, lastRunAt, running, instructions)
    }

    /** An array of agents — null gives an empty list, invalid entries are skipped. */
    fun parseList(arr: JSONArray?): List<Agent> {
        if (arr == null) return emptyList()
        // Sized for every entry; skipped entries just leave spare capacity.
        val out = ArrayList<Agent>(arr.length())
        for (i in 0 until arr.length()) {
            parse(arr.optJSONObject(i))?.let { out.add(it) }
        }
        return out
    }

    /** Indicator state of an agent. */
    enum class State { RUNNING, DONE, ERROR, IDLE }

    /**
     * Order matters: the running flag wins over any last status, so running with "error" shows
     * RUNNING.
     */
    fun state(a: Agent): State = when {
        a.running || a.lastStatus in setOf("running", "queued") -> State.RUNNING
        a.lastStatus == "done" -> State.DONE
        // Matches the terminal statuses in AgentChat.ENDED except "done".
        a.lastStatus in setOf("error", "stopped", "locked") -> State.ERROR
        else -> State.IDLE // any other status, "" as well
    }

    /** Status text resource for the list. */
    fun statusRes(a: Agent): Int = when (state(a)) {
        State.RUNNING -> R.string.agent_running
        State.DONE -> R.string.agent_done
        // Only "stopped" has its own text; "error" and "locked" show as failed.
        State.ERROR -> if (a.lastStatus == "stopped") R.string.agent_stopped
        else R.string.agent_failed
        // Disabled is shown only while idle; a disabled agent whose last run is done shows done.
        State.IDLE -> if (!a.enabled) R.string.agent_disabled else R.string.agent_never
    }

    /** Local chat thread key of an agent. */
    fun thread(id: Long): String = "agent-$id"
}
