package app.veltario.jarvis

import org.json.JSONArray
import org.json.JSONObject

/** Pure parsing/decision logic for the multi-server monitor. */
object Servers {

    enum class Health { OK, WARN, ALARM, UNKNOWN }

    data class Alert(val severity: String, val message: String)

    data class Card(
        val name: String,          // "local" | worker name
        val label: String,         // display label
        val ok: Boolean = true,
        val error: String = "",
        val ramPct: Int = 0,
        val swapPct: Int = 0,
        val diskPct: Int = 0,
        val diskFreeGb: Int = 0,
        val load: Double = 0.0,
        val cores: Int = 1,
        val running: Int = 0,
        val total: Int = 0,
        val unhealthy: Int = 0,
        val problems: List<String> = emptyList(),
        val uptime: String = "",
        val backupAgeH: Double? = null,
        val alerts: List<Alert> = emptyList(),
    ) {
        /**
         * Guards against zero cores and caps at 100; e.g. load 3.0 on 2 cores is 150, shown as
         * 100.
         */
        val loadPct: Int get() = ((load / cores.coerceAtLeast(1)) * 100).toInt().coerceIn(0, 100)
        val isLocal: Boolean get() = name == LOCAL
    }

    const val LOCAL = "local"

    /** Parse a summary payload into cards (local first, then workers).
     * A payload without "servers" becomes a single local card. */
    fun parse(summary: JSONObject?): List<Card> {
        if (summary == null) return emptyList()
        val alerts = alerts(summary.optJSONArray("alerts"))
        val localBackup = if (summary.has("backup_age_h") && !summary.isNull("backup_age_h"))
            summary.optDouble("backup_age_h") else null

        val arr = summary.optJSONArray("servers")
        // An empty "servers" array is handled like a missing one.
        val cards = if (arr == null || arr.length() == 0) {
            // The whole payload is the local card.
            listOf(card(summary, LOCAL))
        } else {
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { card(it, null) }
            }
        }
        // local first, then workers in their declared order (stable sort).
        return cards.sortedBy { if (it.isLocal) 0 else 1 }.map {
            // Only the local card receives the top-level alerts; workers keep none. A backup age
            // on the local card itself wins over the top-level one.
            if (it.isLocal) it.copy(backupAgeH = it.backupAgeH ?: localBackup, alerts = alerts) else it
        }
    }

    /**
     * A missing key and an explicit JSON null both read as empty text.
     */
    private fun optText(o: JSONObject, key: String): String =
        if (o.isNull(key)) "" else o.optString(key)

    private fun card(o: JSONObject, forcedName: String?): Card {
        // A worker entry with a blank or null name is treated as the local card and sorted first.
        val name = forcedName ?: optText(o, "name").ifEmpty { LOCAL }
        val probs = o.optJSONArray("problems")
        return Card(
            name = name,
            label = optText(o, "label"),
            ok = o.optBoolean("ok", true),
            error = optText(o, "error"),
            ramPct = o.optDouble("ram_pct", 0.0).toInt(),
            swapPct = o.optDouble("swap_pct", 0.0).toInt(),
            diskPct = o.optDouble("disk_pct", 0.0).toInt(),
            diskFreeGb = o.optDouble("disk_free_gb", 0.0).toInt(),
            load = o.optDouble("load", 0.0).let { if (it.isNaN()) 0.0 else it },
            cores = o.optInt("cores", 1).coerceAtLeast(1),
            running = o.optInt("running", 0),
            total = o.optInt("total", 0),
            unhealthy = o.optInt("unhealthy", 0),
            problems = List(probs?.length() ?: 0) { probs!!.optString(it) }.filter { it.isNotBlank() },
            uptime = optText(o, "uptime"),
            backupAgeH = if (o.has("backup_age_h") && !o.isNull("backup_age_h"))
                o.optDouble("backup_age_h") else null,
        )
    }

    private fun alerts(arr: JSONArray?): List<Alert> =
        (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr!!.optJSONObject(i)?.let {
                Alert(severity = it.optString("severity"), message = it.optString("message"))
            }
        }

    /** Pure traffic light for one server. */
    fun health(c: Card): Health {
        if (!c.ok) return Health.ALARM
        // Severity must match "critical" exactly, including case.
        if (c.alerts.any { it.severity == "critical" }) return Health.ALARM
        // Alarm thresholds are checked before the lower warn thresholds; e.g. RAM at 90 is WARN,
        // at 92 it is ALARM.
        if (c.unhealthy > 0 || c.ramPct >= 92 || c.diskPct >= 95) return Health.ALARM
        val warn = c.alerts.isNotEmpty() || c.problems.isNotEmpty() ||
            c.ramPct >= 85 || c.diskPct >= 88 || c.swapPct >= 85
        return if (warn) Health.WARN else Health.OK
    }

    /** Worst health across servers. */
    fun overall(cards: List<Card>): Health {
        if (cards.isEmpty()) return Health.UNKNOWN
        // The non-null assertion holds because the list is known to be non-empty here.
        return cards.map { health(it) }.maxByOrNull {
            when (it) { Health.UNKNOWN -> -1; Health.OK -> 0; Health.WARN -> 1; Health.ALARM -> 2 }
        }!!
    }

    /** What a card is called: the local host shows its OWN name, a worker
     * shows its label, or "Server <name>" when the label is blank. */
    fun label(c: Card, thisServer: String): String = when {
        c.isLocal -> thisServer
        c.label.isNotBlank() -> c.label
        else -> "Server ${c.name}"
    }

    /** Pure: the problem lines to show for a card, each prefixed with a
     * bullet; alerts take precedence over problems. `problem(tag)` renders
     * a problem tag. */
    fun problemLines(c: Card, problem: (String) -> String): List<String> =
        if (c.alerts.isNotEmpty()) c.alerts.map { "\u2022 ${it.message}" }
        else c.problems.map { "\u2022 ${problem(it)}" }

    /** Wrap a page index into [0, size). */
    fun clamp(index: Int, size: Int): Int =
        if (size <= 0) 0 else ((index % size) + size) % size
}
