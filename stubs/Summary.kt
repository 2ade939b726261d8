/* Stand-in server: the summary of the servers it watches and their alerts, and the day's digest
 * (see StandIn.kt). The one server it really watches is the machine it runs on, read from /proc
 * and the JVM; others are added by tests or by hand, with the figures they are given. A snoozed
 * alert leaves the summary until its snooze runs out. */
package stubs

import java.io.File
import java.lang.management.ManagementFactory
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Companion.fail
import stubs.StandIn.Companion.ok

class Summary(private val s: StandIn) {
    /** Servers other than this machine: name to card. */
    val servers = java.util.concurrent.ConcurrentHashMap<String, JSONObject>()
    /** Open alerts: {id, severity, message}. */
    val alerts = CopyOnWriteArrayList<JSONObject>()
    private val alertIds = AtomicLong()
    /** Alert id to when its snooze runs out. */
    private val snoozed = ConcurrentHashMap<Long, Long>()

    fun open(now: Long = System.currentTimeMillis()) = alerts.filter { (snoozed[it.getLong("id")] ?: 0) <= now }

    fun alert(severity: String, message: String): Long {
        val id = alertIds.incrementAndGet()
        alerts += JSONObject().put("id", id).put("severity", severity).put("message", message)
        return id
    }

    init {
        s.route("GET", "/summary") { c ->
            ok(JSONObject().put("servers", JSONArray(listOf(thisMachine()) + servers.values)).put("alerts", JSONArray(open()))
                .put("sessions", s.sessions.rows()))
        }
        s.route("GET", "/alerts") { ok(JSONObject().put("alerts", JSONArray(open()))) }
        s.route("POST", "/alerts/{id}/snooze") { c ->
            val id = alerts.firstOrNull { it.getLong("id").toString() == c.match[0] }?.getLong("id") ?: return@route fail(404, "no such alert")
            val m = c.body.opt("minutes")
            val until = if (m == "tomorrow") LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                else System.currentTimeMillis() + ((m as? Number)?.toLong() ?: return@route fail(400, "bad minutes")) * 60_000
            snoozed[id] = until
            ok(JSONObject().put("id", id).put("until", until))
        }
        // The day ahead: reminders due in the next 24 hours, open alerts, servers down, approvals waiting.
        s.route("GET", "/today") { c ->
            val d = c.device!!.id
            val soon = System.currentTimeMillis() + 24 * 3_600_000L
            ok(JSONObject().put("reminders", JSONArray(s.events.pending(d).filter { it.dueMs < soon }.map(s.events::json)))
                .put("alerts", JSONArray(open())).put("servers_down", JSONArray(servers.filter { !it.value.optBoolean("ok", true) }.keys))
                .put("approvals", s.events.open(d).size))
        }
    }

    /** This machine's card, read now. */
    fun thisMachine(): JSONObject {
        val mem = meminfo()
        val total = mem["MemTotal"] ?: 0L
        val swap = mem["SwapTotal"] ?: 0L
        val root = File("/")
        val os = ManagementFactory.getOperatingSystemMXBean()
        val up = runCatching { File("/proc/uptime").readText().split(" ")[0].toDouble().toLong() }.getOrDefault(0L)
        return JSONObject().put("name", "local").put("label", "this machine").put("ok", true)
            .put("ram_pct", if (total > 0) 100.0 * (total - (mem["MemAvailable"] ?: total)) / total else 0.0)
            .put("swap_pct", if (swap > 0) 100.0 * (swap - (mem["SwapFree"] ?: swap)) / swap else 0.0)
            .put("disk_pct", if (root.totalSpace > 0) 100.0 * (root.totalSpace - root.usableSpace) / root.totalSpace else 0.0)
            .put("disk_free_gb", root.usableSpace / 1e9)
            .put("load", os.systemLoadAverage.coerceAtLeast(0.0))
            .put("cores", os.availableProcessors)
            .put("uptime", "${up / 86400}d ${up % 86400 / 3600}h")
            .put("problems", JSONArray())
    }

    private fun meminfo(): Map<String, Long> = runCatching {
        File("/proc/meminfo").readLines().associate { l ->
            val (k, v) = l.split(":", limit = 2)
            k to (v.trim().split(" ")[0].toLongOrNull() ?: 0L)
        }
    }.getOrDefault(emptyMap())
}
