package app.veltario.jarvis

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException

import org.json.JSONArray
import org.json.JSONObject

/**
 * The proxy protocol the wearable rides on. The watch sends a wire path plus
 * `{arg, query, body}`, and this object turns it into a device API request.
 *
 * Everything here is pure (no Android, no IO):
 *  - [route] — the wire-path allowlist + strict arg/body validation. An unknown path
 *    or a malformed argument yields null, so the whole call is rejected.
 *  - [answer]/[ok]/[error] — the response envelope `{id,status,body}`.
 *  - [failure] — an [Api.Failure] (or a transport error) → the status/code the watch
 *    maps to a message.
 *  - [forWatch]/[openTarget]/[attention] — pure views over the JSON the watch renders.
 */
object WatchBridge {

    /**
     * Same string as the "/jarvis/agents/run" key in ROUTES.
     */
    const val AGENT_RUN = "/jarvis/agents/run"
    const val CODE_OFFLINE = "offline"
    const val CODE_OUTDATED = "phone_outdated"
    const val CODE_REFUSED = "refused"
    const val CODE_SERVER = "server"
    const val CODE_UNPAIRED = "phone_unpaired"

    /** One proxied endpoint: HTTP method, the device path (incl. the fixed query the
     *  watch may not influence), and the read timeout (ms) the bridge applies for
     *  that call. */
    data class Route(val method: String, val http: String, val readTimeout: Int)

    /**
     * The fixed query strings here are sent as is; "{arg}" is filled only by route() after
     * validation.
     */
    val ROUTES: Map<String, Route> = mapOf(
        // the assistant call is heavy, so it gets a larger budget
        "/jarvis/ask" to Route("POST", "/app/api/device/assistant", 25000),
        "/jarvis/run-status" to Route("GET", "/app/api/device/run/{arg}", 15000),
        "/jarvis/summary" to Route("GET", "/app/api/device/summary", 15000),
        "/jarvis/today" to Route("GET", "/app/api/device/today", 15000),
        "/jarvis/agents" to Route("GET", "/app/api/device/agents", 15000),
        // {arg} is the agent id
        "/jarvis/agents/run" to Route("POST", "/app/api/device/agents/{arg}/run", 15000),
        "/jarvis/monitor" to Route("GET", "/app/api/device/monitor", 15000),
        "/jarvis/monitor/action" to Route("POST", "/app/api/device/monitor/action", 45000),
        "/jarvis/approvals" to Route("GET", "/app/api/device/approvals?pending=1", 15000),
        "/jarvis/approve" to Route("POST", "/app/api/device/approve?via=watch", 15000),
        "/jarvis/approve-status" to Route("GET", "/app/api/device/approve/{arg}", 15000),
        "/jarvis/twin/state" to Route("GET", "/app/api/device/twin/state", 15000),
        "/jarvis/twin/message" to Route("POST", "/app/api/device/twin/message", 20000),
        "/jarvis/twin/thread" to Route("GET", "/app/api/device/twin/thread", 15000),
        "/jarvis/twin/undo" to Route("POST", "/app/api/device/twin/decisions/{arg}/undo", 15000),
        "/jarvis/twin/answer" to Route("POST", "/app/api/device/twin/decisions/{arg}/answer", 15000),
        "/jarvis/twin/dismiss" to Route("POST", "/app/api/device/twin/decisions/{arg}/dismiss", 15000),
        "/jarvis/twin/halt" to Route("POST", "/app/api/device/twin/halt", 15000),
        // reminders: list, add, delete and mark delivered/cancelled
        "/jarvis/reminders" to Route("GET", "/app/api/device/reminders", 15000),
        "/jarvis/reminders/add" to Route("POST", "/app/api/device/reminders", 20000),
        "/jarvis/reminders/delete" to Route("DELETE", "/app/api/device/reminders/{arg}", 15000),
        "/jarvis/reminders/mark" to Route("POST", "/app/api/device/reminders/{arg}", 15000),
        // alerts: read + snooze only
        "/jarvis/alerts" to Route("GET", "/app/api/device/alerts", 15000),
        "/jarvis/alerts/snooze" to Route("POST", "/app/api/device/alerts/{arg}/snooze", 15000),
        "/jarvis/agent" to Route("GET", "/app/api/device/agents/{arg}", 15000),
        "/jarvis/monitor/prompt" to Route("GET", "/app/api/device/monitor/prompt", 15000),
        "/jarvis/watch/prefs" to Route("GET", "/app/api/device/watch/prefs", 15000),
    )

    // Strict id/arg shapes.
    private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")
    /**
     * Twelve digits at most, e.g. "123456789012".
     */
    private val NUMBER = Regex("^\\d{1,12}$")
    // Reminder mark arg: `<id>/delivered` or `<id>/cancelled`
    private val MARK = Regex("^\\d{1,12}/(delivered|cancelled)$")

    // Session key and host shapes a watch may name.
    private val KEY = Regex("^[\\x21-\\x7e]{3,120}$")
    /**
     * Either "local" or 1–12 lowercase letters and digits.
     */
    private val HOST = Regex("^(local|[a-z0-9]{1,12})$")
    // Monitor actions a watch may forward; any other action is rejected.
    private val ACTIONS = setOf("logs", "stop", "respawn", "continue", "reply",
        "interrupt", "choose", "answer")

    /** Snooze durations a watch may ask for. */
    private val SNOOZE = setOf("30", "60", "240", "tomorrow")

    /** Session statuses that count toward the attention badge. */
    private val ATTENTION = setOf("waiting", "limit", "error")

    /**
     * Turn a watch request into the validated [Relay], or null to reject.
     * Shape-validates the arg against the route's strict form, then fills the
     * `{arg}` segment; bodies are rebuilt from an explicit set of keys.
     * Unknown wire path, or empty/misshapen required arg → null.
     */
    fun route(wire: String, payload: JSONObject): Relay? {
        // The keys of ROUTES are the whole allowlist.
        val route = ROUTES[wire] ?: return null
        // optString yields "" for a missing arg, so missing and empty are treated alike.
        val arg = payload.optString("arg")
        // A body or query that is not an object is treated as empty.
        val rawBody = payload.optJSONObject("body") ?: JSONObject()
        val query = payload.optJSONObject("query") ?: JSONObject()
        var path = route.http

        // arg-bearing legs MUST carry a valid arg; the no-arg legs MUST NOT (a stray
        // arg is rejected, not ignored).
        when (wire) {
            "/jarvis/reminders/delete",
            "/jarvis/alerts/snooze", "/jarvis/agent" -> {
                // numeric reminder / alert / agent id
                if (!NUMBER.matches(arg)) return null
                // NUMBER limits ids to 1–12 digits, so they stay within Long.
                path = path.replace("{arg}", arg)
            }

            "/jarvis/twin/undo", "/jarvis/twin/answer", "/jarvis/twin/dismiss" -> {
                if (!ID.matches(arg)) return null
                path = path.replace("{arg}", arg)
            }

            "/jarvis/reminders/mark" -> {    // composite <id>/(delivered|cancelled)
                if (!MARK.matches(arg)) return null
                path = path.replace("{arg}", arg)
            }

            "/jarvis/agents/run" -> {    // numeric agent id, at most 12 digits
                // An empty or non-numeric arg parses to null and falls to -1, so it is rejected;
                // the length cap keeps the id at 12 characters even though Long would take more.
                if ((arg.toLongOrNull() ?: -1L) < 0 || arg.length > 12) return null
                path = path.replace("{arg}", arg)
            }

            "/jarvis/twin/thread" -> {    // the query is rebuilt from the validated cursor;
                // A missing or blank cursor means "0". Any other value must be 1–12 digits.
                val after = query.optString("after").ifBlank { "0" }
                // the limit is fixed here
                if (arg.isNotEmpty() || !NUMBER.matches(after)) return null
                path = "$path?after=$after&limit=20"
            }

            "/jarvis/approve-status" -> {    // approval request id
                if (!ID.matches(arg)) return null
                path = path.replace("{arg}", arg)
            }

            "/jarvis/run-status" -> {    // arg = request id, thread = the conversation it ran in
                val thread = payload.optString("thread")
                if (!ID.matches(arg)) return null
                // Same shape as THREADS_RE, e.g. "widget-chat" or "agent-42".
                if (!(thread.matches(Regex("^(widget-(bicara|chat)|agent-\\d{1,9})$")))) return null
                path = path.replace("{arg}", arg) + "?thread=$thread"
            }

            "/jarvis/monitor/prompt" -> {    // key is url-encoded since it rides a query string
                val key = query.optString("key")
                val host = query.optString("host").ifBlank { "local" }
                if (arg.isNotEmpty()) return null
                if (!KEY.matches(key)) return null
                if (!HOST.matches(host)) return null
                // The key must be encoded because KEY admits any printable ASCII, including & = ?
                // #. The host needs no encoding because HOST allows only lowercase letters and
                // digits.
                path = "$path?key=" + URLEncoder.encode(key, "UTF-8") + "&host=$host"
            }

            else -> if (arg.isNotEmpty()) return null
        }

        // Each body is rebuilt from named keys, so any other field the watch sends is dropped.
        val body: JSONObject? = when (wire) {
            "/jarvis/ask" -> {
                val text = rawBody.optString("text").trim()
                // Only a missing or empty thread defaults. A whitespace-only thread is kept and
                // then fails THREADS_RE.
                val thread = rawBody.optString("thread").ifEmpty { "widget-bicara" }
                // The length is measured after trimming, so surrounding whitespace does not count
                // toward 4000.
                if (text.isEmpty() || text.length > 4000 || !(thread.matches(THREADS_RE))) return null
                JSONObject().put("text", text).put("thread", thread).put("root", false)
            }

            "/jarvis/monitor/action" -> action(rawBody) ?: return null

            "/jarvis/alerts/snooze" -> {
                // the alert id is the validated path arg above; the body forwards only
                // the snooze enum, and root is always false
                val m = rawBody.opt("minutes")?.toString() ?: ""
                if (m !in SNOOZE) return null
                // Numeric choices go out as ints ("30" → 30) and "tomorrow" stays a string. A JSON
                // number 30 matches because toString gives "30", but 30.0 gives "30.0" and is
                // rejected.
                JSONObject().put("minutes", m.toIntOrNull() ?: m).put("root", false)
            }

            "/jarvis/reminders/add" -> {
                val text = rawBody.optString("text").trim()
                if (text.isEmpty() || text.length > 500) return null
                JSONObject().put("text", text).put("root", false)
            }

            "/jarvis/twin/undo" -> {
                // When neither field is present, an empty object is sent.
                var out = JSONObject()
                rawBody.opt("choose")?.let { c ->
                    if (c == JSONObject.NULL) return@let
                    // A number or a numeric string both become an int ("3" or 3 → 3). An explicit
                    // JSON null counts as absent, but any other non-integer rejects the whole
                    // request.
                    val n = c.toString().toIntOrNull() ?: return null
                    if (n !in 1..26) return null
                    out = out.put("choose", n)
                }
                // optional note, trimmed and capped
                rawBody.optString("note").trim().takeIf { it.isNotEmpty() }?.let {
                    // An over-long note is truncated, not rejected, unlike reminder text.
                    out = out.put("note", it.take(500))
                }
                out
            }

            "/jarvis/twin/answer" -> {
                // Unlike undo's optional "choose", the choice is required here.
                val c = rawBody.opt("choice") ?: return null
                val n = c.toString().toIntOrNull() ?: return null
                if (n !in 1..26) return null
                JSONObject().put("choice", n)
            }

            "/jarvis/twin/message" -> {
                val text = rawBody.optString("text").trim()
                if (text.isEmpty() || text.length > 8000) return null
                JSONObject().put("text", text).put("via", "watch")
            }

            "/jarvis/twin/halt" -> {
                // The reason is cut to 200 before the blank check; a blank reason becomes "watch".
                val reason = rawBody.optString("reason").take(200)
                JSONObject().put("reason", reason.ifBlank { "watch" })
            }

            "/jarvis/twin/dismiss" -> JSONObject()

            "/jarvis/reminders/mark" -> JSONObject().put("root", false)   // id and action ride the path

            "/jarvis/agents/run" -> JSONObject().put("root", false)

            "/jarvis/approve" -> JSONObject()                     // via=watch is fixed in the route

            else -> null  // read legs (+ reminder delete): no body
        }
        // Method and timeout come only from the route, never from the payload.
        return Relay(route.method, path, body, route.readTimeout)
    }

    // Conversation threads a watch request may target.
    private val THREADS_RE = Regex("^(widget-(bicara|chat)|agent-\\d{1,9})$")

    /** Validates a monitor action body and rebuilds it from the allowed fields, or
     *  returns null to reject it. */
    private fun action(body: JSONObject): JSONObject? {
        val action = body.optString("action")
        val key = body.optString("key")
        val host = body.optString("host").ifBlank { "local" }
        if (action !in ACTIONS) return null
        // Only the length is checked here, 3 to 120 characters of any kind.
        if (key.length !in 3..120) return null
        if (!HOST.matches(host)) return null
        val out = JSONObject().put("key", key).put("host", host).put("action", action)
            .put("text", body.optString("text").take(4000)).put("root", false)
        when (action) {
            "choose" -> {
                // A missing or non-numeric option falls to -1 and is rejected; optInt also accepts
                // a numeric string.
                val option = body.optInt("option", -1)
                if (option !in 1..9) return null
                out.put("option", option)
                out.put("expect", body.optString("expect").take(200))
                out.put("question", body.optString("question").take(600))
            }

            "answer" -> {
                val picks = body.optJSONArray("picks") ?: JSONArray()
                val labels = body.optJSONArray("labels") ?: JSONArray()
                // Picks may be empty, but there must be at least one label.
                if (picks.length() > 9) return null
                if (labels.length() !in 1..12) return null
                val cleanPicks = JSONArray()
                for (i in 0 until picks.length()) {
                    // A JSON null becomes "null", which fails to parse, so the request is
                    // rejected.
                    val opt = picks.opt(i) ?: return null
                    val n = opt.toString().toIntOrNull() ?: return null
                    if (n !in 1..9) return null
                    cleanPicks.put(n)
                }
                val cleanLabels = JSONArray()
                // Non-string labels are stringified, and each is cut to 300 characters rather than
                // rejected.
                for (i in 0 until labels.length()) cleanLabels.put(labels.optString(i).take(300))
                out.put("picks", cleanPicks).put("labels", cleanLabels)
                out.put("question", body.optString("question").take(600))
                // This replaces the 4000-char text put above, so answer replies are capped at 500.
                out.put("text", body.optString("text").take(500))
            }
        }
        return out
    }

    /** Marks a reply that needs the phone unlocked, so the watch can tell the user
     *  to approve on the phone. */
    fun answer(json: JSONObject): JSONObject {
        // This mutates the given object and returns that same instance.
        if (json.optBoolean("needs_unlock")) {
            json.put("approve_on_phone", true)
        }
        return json
    }

    /** A successful response envelope. Returns the serialized bytes for the wire. */
    fun ok(id: String, body: JSONObject): ByteArray = JSONObject()
        .put("id", id).put("status", 200).put("body", body)
        .toString().toByteArray(Charsets.UTF_8)

    /** An error envelope the watch maps to its state/message (NOT a 200). */
    fun error(id: String, status: Int, code: String, message: String = ""): ByteArray = JSONObject()
        .put("id", id).put("status", status).put("code", code).put("error", message)
        .toString().toByteArray(Charsets.UTF_8)

    /** Translate a failure (from [Api] or the transport) into the watch's error code. */
    fun failure(id: String, e: Throwable): ByteArray = when {
        // Checked first, so an update-required error always maps to 426/phone_outdated and never
        // to a generic Failure.
        e is Api.UpdateRequired -> error(id, 426, CODE_OUTDATED)
        // 401 → the device token is no longer valid. Any other Failure keeps its real
        // status so the watch can show a distinct message.
        e is Api.Failure && e.status == 401 -> error(id, 401, CODE_UNPAIRED)
        // A null message becomes "". Transport errors have no HTTP status, so they are reported as
        // 0. A socket timeout counts as offline only when its message mentions "connect"; read
        // timeouts land in the server branch.
        e is Api.Failure -> error(id, e.status, CODE_SERVER, e.message ?: "")
        // no network / host unreachable / connect timeout
        offline(e) -> error(id, 0, CODE_OFFLINE)
        else -> error(id, 0, CODE_SERVER, e.message ?: e.javaClass.simpleName)
    }

    /** Network/host-unreachable rather than a server answer. */
    fun offline(e: Throwable): Boolean =
        e is UnknownHostException ||
        e is ConnectException ||
        e is NoRouteToHostException ||
        (e is SocketTimeoutException && (e.message ?: "").contains("connect", true))

    /** Whether an item flagged for the watch is one the watch can show: an alert with
     *  an id, a twin item with a kind or card, or an agent-result notice with an agent id. */
    fun forWatch(item: JSONObject): Boolean {
        // Items not flagged watch=true are never shown, whatever their kind.
        if (!item.optBoolean("watch", false)) return false
        return when (item.optString("kind")) {
            "alert" -> item.optLong("alert_id", -1) >= 0
            "twin" -> item.optString("twin_kind").ifBlank { item.optString("card") }.isNotBlank()
            "notice" -> item.optString("notice_kind") == "agent_result" &&
                item.optLong("agent_id", -1) >= 0
            else -> false
        }
    }

    /** A phone surface the watch asks to open: its kind plus the id it needs. */
    data class OpenTarget(
        val kind: String, val title: String,
        val alertId: Long = -1, val key: String = "", val host: String = "local",
        val agentId: Long = -1,
    )

    /** Parse a tap target into an [OpenTarget], or null when it names no phone surface
     *  (null in → null out, unknown kind → null, a session with no usable key → null). */
    fun openTarget(j: JSONObject?): OpenTarget? {
        if (j == null) return null
        /**
         * The title is capped at 120 characters for every kind.
         */
        val title = j.optString("title").take(120)
        return when (j.optString("kind")) {
            "session" -> {
                val key = j.optString("key")
                val host = j.optString("host").ifBlank { "local" }
                // Same KEY/HOST shapes that monitor/prompt enforces.
                if (!key.matches(KEY) || !host.matches(HOST)) null
                else OpenTarget("session", title, key = key, host = host)
            }
            "alert" -> j.optLong("alert_id", -1).takeIf { it >= 0 }
                ?.let { OpenTarget("alert", title, alertId = it) }
            "approval" -> j.optString("id").takeIf { Approvals.validId(it) }
                ?.let { OpenTarget("approval", title, key = it) }
            "agent" -> j.optLong("agent_id", -1).takeIf { it >= 0 }
                ?.let { OpenTarget("agent", title, agentId = it) }
            else -> null
        }
    }

    /** Badge count: all alerts plus the sessions whose status needs a human. */
    fun attention(summary: JSONObject): Int {
        val sessions = summary.optJSONArray("sessions") ?: JSONArray()
        // Every alert entry counts, whatever its content.
        val alerts = summary.optJSONArray("alerts")?.length() ?: 0
        return alerts + (0 until sessions.length()).count {
            // Entries that are not objects give a null status, which is not in ATTENTION.
            sessions.optJSONObject(it)?.optString("status") in ATTENTION
        }
    }

    /** The validated request the phone sends on the watch's behalf. */
    data class Relay(val method: String, val path: String, val body: JSONObject?, val readTimeout: Int)
}
