package app.veltario.jarvis

import org.json.JSONArray
import org.json.JSONObject

/** Shapes and limits for the watch preferences. */
object WatchPrefs {

    /** When the watch buzzes. */
    enum class Buzz(val wire: String) {
        CRITICAL("critical"),
        ALL("all"),             // default
        NONE("none"),
    }

    /** A quick action: an id, a label and the text it sends. */
    data class Quick(val id: String, val label: String, val text: String)

    /** A quiet window as "HH:MM" (24h). */
    data class Quiet(val from: String, val to: String)

    /** The watch preferences. */
    data class Prefs(
        val buzz: Buzz = Buzz.ALL,
        val quiet: Quiet? = null,
        val quick: List<Quick> = emptyList(),
    )

    const val MAX_QUICK = 8
    const val MAX_TEXT = 200
    const val MAX_LABEL = 40

    private val ID = Regex("""^[a-z0-9]{1,12}$""")
    private val HHMM = Regex("""^([01]\d|2[0-3]):[0-5]\d$""")

    /** Missing keys and JSON null read as an empty string. */
    private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

    /** Tolerant of the server's shape; null if a reply can't be ours. */
    fun parse(j: JSONObject?): Prefs? {
        // A reply with no "ok" key counts as ours. Only an explicit false rejects it.
        if (j == null || !j.optBoolean("ok", true)) return null
        val quietObj = j.optJSONObject("quiet")
        val list = j.optJSONArray("quick")
        return Prefs(
            buzz = Buzz.entries.firstOrNull { it.wire == j.str("buzz") } ?: Buzz.ALL,
            // A half-written window (one end) is treated as none rather than guessed.
            quiet = quietObj?.let { q ->
                val win = Quiet(q.str("from"), q.str("to"))
                // Both ends must be valid HH:MM and must differ, so "22:00" to "22:00" also reads
                // as no window.
                if (validQuiet(win)) win else null
            },
            quick = List(list?.length() ?: 0) { list!!.optJSONObject(it) }
                // blank or missing text is dropped
                .filterNotNull().map { Quick(it.str("id"), it.str("label"), it.str("text")) }
                .filter { it.text.isNotBlank() },
        )
    }

    /**
     * No window is written as JSON null rather than left out. parse reads that back as null.
     */
    fun toJson(p: Prefs): JSONObject = JSONObject()
        .put("buzz", p.buzz.wire)
        .put("quiet", p.quiet?.let { JSONObject().put("from", it.from).put("to", it.to) }
            ?: JSONObject.NULL)
        .put("quick", JSONArray(p.quick.map {
            JSONObject().put("id", it.id).put("label", it.label).put("text", it.text)
        }))

    fun validQuiet(q: Quiet): Boolean =
        HHMM.matches(q.from) && HHMM.matches(q.to) && q.from != q.to

    /** Null when the set is saveable, else the reason. */
    fun problem(p: Prefs): Int? {
        // The checks run in order and the first failure is the one reported.
        if (p.quick.size > MAX_QUICK) return R.string.wp_err_too_many
        if (p.quick.any { it.text.isBlank() || it.text.length > MAX_TEXT })
            return R.string.wp_err_text
        if (p.quick.any { it.label.isBlank() || it.label.length > MAX_LABEL })
            return R.string.wp_err_label
        // Ids must be 1 to 12 lowercase letters or digits, and no two may be the same.
        if (p.quick.any { !ID.matches(it.id) }) return R.string.wp_err_text
        if (p.quick.map { it.id }.toSet().size != p.quick.size) return R.string.wp_err_text
        p.quiet?.let { if (!validQuiet(it)) return R.string.wp_err_quiet }
        return null
    }

    /**
     * A fresh action from a phone-side creation: whitespace collapsed, clipped
     * to the wire limits, and the first free id of the form q<n>.
     */
    fun quick(text: String, label: String, taken: Collection<String>): Quick {
        // Whitespace is collapsed before clipping, so "  a \n b " becomes "a b" and the
        // 200-character limit counts the collapsed text.
        val clean = text.trim().replace(Regex("\\s+"), " ").take(MAX_TEXT)
        // A blank label falls back to the cleaned text, cut to 40 characters.
        val nick = label.trim().ifBlank { clean }.take(MAX_LABEL)
        var n = 1
        // The lowest unused number is taken, so with q1 and q3 taken this gives q2.
        while ("q$n" in taken) n++
        return Quick("q$n", nick, clean)
    }

    /** Drag-to-reorder: a move, ignored when it falls outside the set. */
    fun move(list: List<Quick>, from: Int, to: Int): List<Quick> = when {
        // After the removal, the insert index counts in the shortened list, so [a, b, c] moved
        // from 0 to 2 gives [b, c, a].
        from !in list.indices || to !in list.indices -> list
        else -> list.toMutableList().apply { add(to, removeAt(from)) }
    }

    /** "+ Add" starting points (label, text), minus those whose text is already used. */
    fun suggestions(voiceIndonesian: Boolean, have: List<Quick>): List<Pair<String, String>> {
        val id = voiceIndonesian
        val pool = listOf(
            (if (id) "Status server" else "Server status") to
                (if (id) "status server" else "server status"),
            (if (id) "Disk server 95" else "Disk 95") to
                (if (id) "disk server 95" else "disk on server 95"),
            (if (id) "Sesi menunggu" else "Waiting sessions") to
                (if (id) "sesi yang menunggu" else "sessions waiting for me"),
            (if (id) "Backup PEC" else "PEC backup") to
                (if (id) "backup terakhir PEC" else "last PEC backup"),
            (if (id) "Agen gagal" else "Failed agents") to
                (if (id) "agen yang gagal hari ini" else "agents that failed today"),
            (if (id) "Container bermasalah" else "Unhealthy containers") to
                (if (id) "container yang bermasalah" else "unhealthy containers"),
        )
        // Matching ignores case only; spacing differences still count as new text.
        val taken = have.map { it.text.lowercase() }.toSet()
        return pool.filter { it.second.lowercase() !in taken }
    }
}
