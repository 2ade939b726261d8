package app.veltario.jarvis

import org.json.JSONArray
import org.json.JSONObject

object WidgetData {

    // Full-roster refetch timing. The full roster is refetched at least once per FULL_MAX_MS,
    // and at most once per FULL_MIN_MS while the brief poll and the full roster disagree.
    const val FULL_MIN_MS = 60L * 1000
    const val FULL_MAX_MS = 15L * 60 * 1000

    // A brief agent list with this many entries or more may be trimmed.
    const val AGENTS_CAP = 5

    /** Merges the brief poll's agent list INTO the full roster's one, keyed by agent id. Full rows
     *  are kept with the brief row's fields patched on top. When brief has fewer than AGENTS_CAP
     *  entries it is complete, so full-only agents are dropped; otherwise they are kept. Brief-only
     *  agents are appended. When full is null, brief is returned as-is. */
    fun mergeAgents(full: JSONArray?, brief: JSONArray): JSONArray {
        if (full == null) return brief
        val byId = LinkedHashMap<Long, JSONObject>()
        // Brief rows without an id all share key -1, and a later duplicate id replaces an earlier
        // one.
        for (i in 0 until brief.length()) brief.optJSONObject(i)?.let { byId[it.optLong("id", -1)] = it }
        val briefComplete = brief.length() < AGENTS_CAP // trimmed list can't disambiguate "exactly full"
        val merged = JSONArray()
        val seen = HashSet<Long>()
        for (i in 0 until full.length()) {
            val fo = full.optJSONObject(i) ?: continue
            val id = fo.optLong("id", -1)
            val bo = byId[id]
            if (bo == null && briefComplete) continue // full-only agent — machine trimmed to brief's set
            // Each full row is copied through its JSON text, so patching it leaves the caller's
            // full roster unchanged.
            val row = JSONObject(fo.toString())
            if (bo != null) for (k in bo.keys()) row.put(k, bo.get(k)) // brief fields override full ones
            merged.put(row); seen.add(id)
        }
        // Brief-only agents keep brief order because the map keeps insertion order.
        for ((id, bo) in byId) if (id !in seen) merged.put(bo)
        return merged
    }

    /** Set of agent ids in a JSON array (for roster discrepancy detection). */
    fun ids(arr: JSONArray?): Set<Long> =
        (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.optLong("id", -1) }.toSet()

    /** True when there is no full roster yet or it is FULL_MAX_MS old. Between FULL_MIN_MS and
     *  FULL_MAX_MS it is true only when the brief list may be trimmed or its ids differ from the
     *  full roster's (cheap id/count check). */
    fun agentsFullDue(full: JSONArray?, brief: JSONArray, fullAt: Long, now: Long): Boolean {
        // A fullAt of zero or less means the full roster was never fetched.
        if (full == null || fullAt <= 0) return true
        val age = now - fullAt
        if (age >= FULL_MAX_MS) return true
        if (age < FULL_MIN_MS) return false
        val briefIds = ids(brief)
        // The containsAll check plus the size check together test that both id sets are equal.
        return brief.length() >= AGENTS_CAP || !ids(full).containsAll(briefIds) || ids(full).size != briefIds.size
    }

    /** Identity for a session row across the fast and full sessions lists. host key = host id or
     *  "local" (host-less), so a row is stable across fast/full for merge + signature. */
    private fun sessionKey(o: JSONObject) = (o.optString("host", "local").ifEmpty { "local" }) + "|" + o.optString("key")

    /** Merges the brief sessions poll with the full sessions list by session key: brief rows come
     *  first, then full rows not in brief. When full is null or brief has fewer than SESSIONS_CAP
     *  rows, brief is returned as-is. */
    fun mergeSessions(full: JSONArray?, brief: JSONArray): JSONArray {
        // A brief list under the cap is already complete, so there is nothing to top up.
        if (full == null || brief.length() < SESSIONS_CAP) return brief
        val merged = JSONArray()
        val seen = HashSet<String>()
        for (i in 0 until brief.length()) { // brief = the capped set (fresh status/preview) → wins
            val o = brief.optJSONObject(i) ?: continue; merged.put(o); seen.add(sessionKey(o))
        }
        for (i in 0 until full.length()) {  // top-up from the full list (newly-grown rows only)
            val o = full.optJSONObject(i) ?: continue
            if (sessionKey(o) !in seen) merged.put(o)
        }
        return merged
    }

    /** A brief sessions list with this many rows or more may be trimmed. */
    const val SESSIONS_CAP = 6
    /**
     * With fullAt 0, now - fullAt is large, so a brief list at the cap is due at once.
     */
    fun sessionsFullDue(brief: JSONArray, fullAt: Long, now: Long): Boolean =
        brief.length() >= SESSIONS_CAP && (now - fullAt) >= FULL_MIN_MS

    // Chat widget: which agent to talk to. The one you last chatted with ([lastId]) if it's
    // still in the roster, else the first agent. Null when the roster is empty.
    fun chatTarget(list: List<Agents.Agent>, lastId: Long): Long? =
        list.firstOrNull { it.id == lastId }?.id ?: list.firstOrNull()?.id

    // Chat widget message; messages with a blank body and no files are dropped when parsing.
    data class Message(val role: String, val body: String, val at: String = "", val files: List<String> = emptyList(), val choices: List<String> = emptyList()) {
        // "owner" is you, the phone; anything else is the agent.
        val mine get() = role == "owner"
    }
    fun parseMessages(arr: JSONArray?): List<Message> = (0 until (arr?.length() ?: 0)).mapNotNull {
        val o = arr?.optJSONObject(it) ?: return@mapNotNull null
        // The isNull check keeps a JSON null from becoming the text "null" through optString.
        val body = if (o.isNull("body")) "" else o.optString("body")
        val filesArr = o.optJSONArray("files")
        val choicesArr = o.optJSONArray("choices")
        Message(o.optString("role"), body, if (o.isNull("at")) "" else o.optString("at"),
            (0 until (filesArr?.length() ?: 0)).mapNotNull { i -> filesArr?.optJSONObject(i)?.optString("name")?.takeIf { n -> n.isNotBlank() } ?: filesArr?.optString(i)?.takeIf { n -> n.isNotBlank() && !n.startsWith("{") } },
            (0 until (choicesArr?.length() ?: 0)).map { i -> choicesArr!!.optString(i) }.filter { c -> c.isNotBlank() })
    }.filter { it.body.isNotBlank() || it.files.isNotEmpty() }
    // The last [max] messages as role/body JSON objects, oldest→newest.

    fun toJson(messages: List<Message>, max: Int = 20): JSONArray = JSONArray().also { out ->
        messages.takeLast(max).forEach { out.put(JSONObject().put("role", it.role).put("body", it.body)) }
    }
}
