/*
 * Wraps the assistant server's device endpoints in blocking calls that return parsed JSON. Almost
 * every call goes through request. It opens a connection, applies the shared version and language
 * headers through stamp, sends an optional JSON body, reads the status and turns the reply into a
 * JSONObject or a Failure. Upload and speech stream raw bytes, so they build their own connections
 * but still call stamp and auth. appVersion, lang, voiceLang and onUpdateRequired are process-wide
 * @Volatile settings that every request reads at send time. Because every call blocks, none should
 * run on the UI thread.
 */
package app.veltario.jarvis

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Network layer over plain HttpURLConnection + org.json. Pairing is the one call
 * made with the user's credentials; every other call runs off the device token
 * (X-Device-Id + X-Device-Secret).
 */
object Api {
    /**
     * Every path below is appended directly to this base, so paths must start with a slash.
     * The jarvis.base system property, when set, points the app at another server (runs and
     * tests point it at the stand-in).
     */
    val BASE: String get() = System.getProperty("jarvis.base") ?: "https://assistant.example"
    /**
     * Prefix shared by the orchestration twin routes further down.
     */
    private const val TWIN = "/app/api/device/twin"

    /**
     * The app version code, stamped onto every request as X-Jarvis-Version
     * when it is above zero.
     */
    @Volatile var appVersion = 0L

    /**
     * Called when the server answers 426 Update Required, with the server's
     * minimum version code. Runs on the request thread, the callee must handle threading.
     */
    @Volatile var onUpdateRequired: ((Long) -> Unit)? = null

    /** UI language, stamped on every call. */
    @Volatile var lang = "en"
    /**
     * Defaults to "id", unlike lang. It is stamped as X-Jarvis-Voice-Lang and is also sent as the
     * "lang" field of speech requests, always after passing through langHeader.
     */
    @Volatile var voiceLang = "id"

    /**
     * status holds the HTTP status, or 200 when a successful reply carried ok:false. code is the
     * server's "code" field, or empty when absent. body keeps the parsed reply so callers can read
     * extra fields; it is null when the Failure comes from upload or speech.
     */
    open class Failure(val status: Int, message: String, val code: String = "", val body: JSONObject? = null) : Exception(message)

    /** Thrown when the server answers 426, this install is too old to keep running. */
    class UpdateRequired(val minCode: Long) : Failure(426, "update required")

    /** Stamp the version + locale headers on a connection before any caller touches its streams. */
    fun stamp(conn: HttpURLConnection) {
        /**
         * Zero, the default, means the version header is left off entirely rather than sent as
         * "0".
         */
        if (appVersion > 0) conn.setRequestProperty("X-Jarvis-Version", appVersion.toString())
        conn.setRequestProperty("X-Jarvis-Lang", langHeader(lang))
        conn.setRequestProperty("X-Jarvis-Voice-Lang", langHeader(voiceLang))
    }

    /**
     * Folds any language to one of the two the server takes. For example, "fr" or "" becomes "en",
     * and only an exact "id" passes through.
     */
    fun langHeader(lang: String) = if (lang == "id") "id" else "en"

    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
        readTimeout: Int = 20000,
        // When the caller opts in, a successful response is returned as-is,
        // even when its body reports ok:false.
        answered: Boolean = false,
    ): JSONObject {
        // A fresh connection is opened per call, and the finally block below disconnects it, so no
        // connection state is shared between calls.
        val conn = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 10000
                setReadTimeout(readTimeout)
                setRequestProperty("Accept", "application/json")
                // Stamping happens before the caller's headers are applied, so an entry in headers
                // with the same name overrides the stamped value.
                stamp(this)
                for ((k, v) in headers) setRequestProperty(k, v)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Setting doOutput before touching outputStream is required; the body is
                    // written as the platform's default charset bytes of the JSON text.
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            // Reading responseCode is what actually sends the request and waits for the reply,
            // bounded by the read timeout.
            val code = conn.responseCode
            // Statuses of 400 and up are read from errorStream, since inputStream throws for them.
            // errorStream can be null, which the elvis on the next line turns into "{}".
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
            // A non-JSON or empty reply becomes an empty object instead of throwing. For example,
            // a 200 with an HTML body yields {}, which passes the ok check below because ok
            // defaults to true.
            val obj = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // 426: the server refuses this build outright. Notify the callback,
            // then fail so the call stops here.
            if (code == 426) {
                val min = obj.optLong("min_version_code")
                // The callback is wrapped so an exception inside it cannot replace the
                // UpdateRequired thrown next. min is 0 when the server omitted min_version_code.
                runCatching { onUpdateRequired?.invoke(min) }
                throw UpdateRequired(min)
            }
            // An app-lock hint takes priority over ok:false, so callers receive it as a normal
            // result and must check needs_unlock themselves.
            if (code < 400 && obj.optBoolean("needs_unlock")) return obj // app-lock hint
            if (code < 400 && answered) return obj
            // A missing ok counts as success; only an explicit false fails. The message falls back
            // from "error" to "detail" to the status. For example, a 200 reply
            // {"ok":false,"detail":"busy"} throws Failure(200, "busy"), and an empty 502 throws
            // Failure(502, "HTTP 502").
            if (code >= 400 || !obj.optBoolean("ok", true)) {
                throw Failure(code, obj.optString("error").ifEmpty { obj.optString("detail").ifEmpty { "HTTP $code" } }, obj.optString("code"), obj)
            }
            return obj
        } finally {
            // The connection is disconnected on every path, including the 426 throw and any
            // Failure, after the body has been fully read.
            conn.disconnect()
        }
    }

    // The one call authenticated with the user's credentials instead of the device token.
    fun pair(login: String, password: String, code: String, name: String): JSONObject =
        request(
            "POST", "/app/api/device/pair",
            JSONObject().put("login", login).put("password", password).put("code", code).put("name", name),
        )

    // Mints a ticket that carries this device's own identity.
    fun ticket(device: DeviceStore.Device, root: Boolean): String =
        request("POST", "/app/api/device/ticket", JSONObject().put("device_id", device.id).put("device_secret", device.secret).put("root", root))
            .getString("ticket")

    /**
     * Builds the device-token headers that every call except pair and ticket attaches; those two
     * send the credentials in the body instead.
     */
    private fun auth(d: DeviceStore.Device) = mapOf("X-Device-Id" to d.id, "X-Device-Secret" to d.secret)

    /**
     * Returns the whole reply object; callers pick the fields they need.
     */
    fun summary(device: DeviceStore.Device) = request("GET", "/app/api/device/summary", headers = auth(device))

    fun ask(device: DeviceStore.Device, text: String, thread: String, root: Boolean = false, files: List<String> = emptyList()): JSONObject =
        request(
            "POST", "/app/api/device/assistant",
            JSONObject().put("text", text).put("thread", thread).put("root", root).put("files", JSONArray(files)),
            auth(device),
        )

    /**
     * Upload one file as multipart straight from a stream, so it never has to be
     * read into the heap before sending. Returns the server's JSON answer.
     */
    fun upload(
        device: DeviceStore.Device,
        name: String,
        mime: String,
        input: InputStream,
        // Bytes written so far, reported as the body streams out.
        progress: ((Long) -> Unit)? = null,
    ): JSONObject {
        // The boundary only has to be absent from the file's bytes. The nanoTime suffix makes it
        // differ between uploads, but no check is made against the content.
        val boundary = "----jarvis${System.nanoTime()}"
        val conn = URL("$BASE/app/api/device/upload").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15000
                setReadTimeout(180000)
                doOutput = true
                // Chunked streaming stops HttpURLConnection from buffering the whole body to work
                // out a Content-Length, which is what keeps large files off the heap.
                setChunkedStreamingMode(65536)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                stamp(this)
                for ((k, v) in auth(device)) setRequestProperty(k, v)
            }
            // Quotes become underscores, and CR and LF are dropped, so the name cannot close the
            // filename string or break the part header onto a new line.
            val safeName = name.replace("\"", "_").replace("\r", "").replace("\n", "")
            conn.outputStream.use { out ->
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$safeName\"\r\nContent-Type: $mime\r\n\r\n".toByteArray())
                if (progress != null) {
                    val buf = ByteArray(65536)
                    var sent = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        sent += n
                        // The callback gets the running total after each read, not the size of the
                        // chunk. For example, a 150000-byte file could report 65536, 131072 and
                        // then 150000, though reads may return fewer bytes.
                        progress(sent)
                    }
                } else {
                    // Without a progress callback, the same 64 KiB buffer size is used through
                    // copyTo.
                    input.copyTo(out, 65536)
                }
                // The closing boundary ends with "--", which marks the end of the multipart body;
                // the server needs it to know the file part is complete.
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            // Unlike request, this path never checks ok:false or needs_unlock. A 426 here is
            // thrown as a plain Failure with no code or body, and onUpdateRequired is not called.
            val code = conn.responseCode
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
            val obj = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (code >= 400) throw Failure(code, obj.optString("error").ifEmpty { obj.optString("detail").ifEmpty { "HTTP $code" } })
            return obj
        } finally {
            conn.disconnect()
        }
    }

    // Reports a message from a chosen sender to an agent's trigger; sender and
    // keyword are cut to 120 and 40 characters.
    fun trigger(device: DeviceStore.Device, agentId: Long, app: String, sender: String, keyword: String): JSONObject =
        request("POST", "/app/api/device/trigger",
            JSONObject().put("agent_id", agentId).put("app", app).put("sender", sender.take(120)).put("keyword", keyword.take(40)),
            auth(device))

    // Acknowledge delivered queue items by id.
    fun ackQueue(device: DeviceStore.Device, ids: List<Long>) {
        // The reply is discarded, but any error status or ok:false still throws out of request.
        request("POST", "/app/api/device/queue/ack", JSONObject().put("ids", JSONArray(ids)), auth(device))
    }

    /**
     * runId becomes part of the path and thread is put into the query; neither goes through enc.
     */
    fun run(device: DeviceStore.Device, runId: String, thread: String): JSONObject =
        request("GET", "/app/api/device/run/$runId?thread=$thread", headers = auth(device))

    // Long-poll. The read timeout runs 15 seconds past the server-side wait
    // so the socket never times out first.
    fun waitEvents(device: DeviceStore.Device, timeout: Int = 50): JSONObject =
        request("GET", "/app/api/device/wait?timeout=$timeout", headers = auth(device), readTimeout = (timeout + 15) * 1000)

    /**
     * id is placed in the path without enc; decide below targets the same path with POST.
     */
    fun approval(device: DeviceStore.Device, id: String): JSONObject =
        request("GET", "/app/api/device/approvals/$id", headers = auth(device))

    /**
     * On approve with no number, the body is just {"approve":true}. On deny, any number passed is
     * dropped.
     */
    fun decide(device: DeviceStore.Device, id: String, approve: Boolean, number: Int? = null): JSONObject {
        val body = JSONObject().put("approve", approve)
        // number is only sent on approve, a deny has no number.
        if (approve && number != null) body.put("number", number)
        return request("POST", "/app/api/device/approvals/$id", body, auth(device))
    }

    /**
     * The agent list comes back as the raw reply object.
     */
    fun agents(device: DeviceStore.Device): JSONObject = request("GET", "/app/api/device/agents", headers = auth(device))

    /**
     * Fetches a single agent by numeric id; the result is not unpacked.
     */
    fun agent(device: DeviceStore.Device, id: Long): JSONObject =
        request("GET", "/app/api/device/agents/$id", headers = auth(device))

    /**
     * root is sent in the body, not as a header or query flag.
     */
    fun runAgent(device: DeviceStore.Device, id: Long, root: Boolean): JSONObject =
        request("POST", "/app/api/device/agents/$id/run", JSONObject().put("root", root), auth(device))

    /**
     * limit goes into the query as-is, with no clamping, unlike twinThread and historyMessages.
     */
    fun monitor(device: DeviceStore.Device, limit: Int = 50): JSONObject =
        request("GET", "/app/api/device/monitor?limit=$limit", headers = auth(device))

    // Every live-session control funnels through one endpoint. answered=true
    // returns a successful response as-is even when it reports ok:false.
    fun sessionAction(device: DeviceStore.Device, key: String, host: String, fields: JSONObject, root: Boolean) =
        request(
            "POST", "/app/api/device/monitor/action",
            JSONObject(fields.toString()).put("key", key).put("host", host.ifBlank { "local" }).put("root", root).apply { if (!has("text")) put("text", "") }, auth(device), readTimeout = 60000, answered = true,
        )

    // Incremental when `after` is given; the read gets 45 seconds.
    fun sessionTranscript(device: DeviceStore.Device, key: String, host: String, after: Long?, root: Boolean = false, agent: String = "") =
        request(
            "GET",
            "/app/api/device/monitor/transcript?key=${enc(key)}&host=${enc(host.ifBlank { "local" })}" + (if (after != null) "&after=$after" else "") +
            (if (root) "&root=true" else "") +
            (if (agent.isNotEmpty()) "&agent=${enc(agent)}" else ""), headers = auth(device), readTimeout = 45000, answered = true,
        )

    // ── Conversation panels. Every one uses the same 45s budget as the transcript;
    // params that are null or empty are left out of the query.
    private fun parityGet(d: DeviceStore.Device, sub: String, key: String, host: String, root: Boolean, params: Map<String, Any?>): JSONObject {
        // host falls back to "local" exactly as in sessionAction, so panel calls and session
        // actions name the same host.
        val q = StringBuilder("key=${enc(key)}&host=${enc(host.ifBlank { "local" })}")
        // Values are turned to strings before encoding. For example, params {"offset": null,
        // "from_end": 1, "agent": ""} add only "&from_end=1".
        for ((k, v) in params) if (v != null && v.toString().isNotEmpty()) q.append("&$k=${enc(v.toString())}")
        if (root) q.append("&root=true")
        // answered=true means a 2xx reply reporting ok:false comes back to the caller instead of
        // throwing.
        return request("GET", "/app/api/device/monitor/$sub?$q", headers = auth(d), readTimeout = 45000, answered = true)
    }

    // since is the cursor for the panel's list.
    fun sessionPanel(device: DeviceStore.Device, key: String, host: String, since: String, root: Boolean = false) =
        parityGet(device, "panel", key, host, root, mapOf("since" to since))

    /**
     * fromEnd is sent as from_end=1 only when true and left out otherwise. A null offset and an
     * empty agent are also left out of the query.
     */
    fun sessionToolOutput(
        device: DeviceStore.Device, key: String, host: String, toolId: String,
        offset: Long?, fromEnd: Boolean, agent: String = "", root: Boolean = false,
    ) = parityGet(device, "tool_output", key, host, root, mapOf("tool_id" to toolId, "offset" to offset, "from_end" to (if (fromEnd) 1 else null), "agent" to agent))

    // Without an offset, asks for the last 65536 bytes (tail).
    fun sessionTaskOutput(device: DeviceStore.Device, key: String, host: String, taskId: String, offset: Long?, root: Boolean = false) =
        parityGet(device, "task_output", key, host, root, mapOf("task_id" to taskId, "offset" to offset, "tail" to (if (offset == null) 65536 else null)))

    /**
     * path and range are always non-null, so they are sent unless they are empty strings.
     */
    fun sessionDiff(device: DeviceStore.Device, key: String, host: String, path: String, range: String, root: Boolean = false) =
        parityGet(device, "diff", key, host, root, mapOf("path" to path, "range" to range))

    /**
     * Unlike the panel GETs, this is a POST with the fields in a JSON body, and it keeps the same
     * 45-second budget and answered=true.
     */
    fun sessionTaskStop(device: DeviceStore.Device, key: String, host: String, taskId: String, root: Boolean) =
        request("POST", "/app/api/device/monitor/task_stop",
            JSONObject().put("key", key).put("host", host.ifBlank { "local" }).put("task_id", taskId).put("root", root),
            auth(device), readTimeout = 45000, answered = true)

    // Percent-encodes a query value, with spaces as %20 rather than '+'.
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    // ── Watch ──────────────────────

    // Asks the server for a pairing answer for a watch with this name.
    fun pairWatch(device: DeviceStore.Device, name: String): JSONObject =
        request("POST", "/app/api/device/watch/pair", JSONObject().put("name", name.take(60)), auth(device))

    // Forwards one of the watch's requests under this device's credentials.
    // Exceptions propagate to the caller.
    fun relay(device: DeviceStore.Device, r: WatchBridge.Relay, answered: Boolean = false): JSONObject =
        request(r.method, r.path, r.body, auth(device), r.readTimeout, answered = answered)

    // The watch's reminder prefs.
    fun watchPrefs(device: DeviceStore.Device): JSONObject =
        request("GET", "/app/api/device/watch/prefs", headers = auth(device))

    // Save the watch's reminder prefs.
    fun saveWatchPrefs(device: DeviceStore.Device, prefs: JSONObject): JSONObject =
        request("PUT", "/app/api/device/watch/prefs", prefs, auth(device))

    // Always-Root setting for the watch.
    fun watchRoot(device: DeviceStore.Device): JSONObject =
        request("GET", "/app/api/device/watch/root", headers = auth(device))

    /**
     * The same flag is sent under both "on" and "root", so a true value also marks this call
     * itself as a root request.
     */
    fun setWatchRoot(device: DeviceStore.Device, on: Boolean): JSONObject =
        request("POST", "/app/api/device/watch/root", JSONObject().put("on", on).put("root", on), auth(device))

    // ── Orchestration twin routes.
    fun twinState(device: DeviceStore.Device) = request("GET", "$TWIN/state", headers = auth(device))
    /**
     * The limit is clamped before sending. For example, 500 becomes 100 and 0 becomes 1. after is
     * added only when non-null.
     */
    fun twinThread(device: DeviceStore.Device, after: Long?, limit: Int = 40) =
        request("GET", "$TWIN/thread?limit=${limit.coerceIn(1, 100)}" + (if (after != null) "&after=$after" else ""), headers = auth(device))
    /**
     * body is passed through unchanged, with a 30-second read timeout instead of the default 20
     * seconds.
     */
    fun twinSend(device: DeviceStore.Device, body: JSONObject) =
        request("POST", "$TWIN/message", body, auth(device), readTimeout = 30000)
    // open=true asks for open orders only, false for all of them.
    fun twinOrders(device: DeviceStore.Device, open: Boolean): JSONObject =
        request("GET", "$TWIN/orders?state=${if (open) "open" else "all"}", headers = auth(device))
    /**
     * Order ids go through enc before being put in the path, as do all the twin calls that take an
     * id.
     */
    fun twinOrder(device: DeviceStore.Device, id: String) =
        request("GET", "$TWIN/orders/${enc(id)}", headers = auth(device))
    /**
     * An empty JSONObject, rather than null, makes request send "{}" with a JSON content type, so
     * the POST always has a body. The dismiss, mark and ack calls below do the same.
     */
    fun twinCancel(device: DeviceStore.Device, id: String) =
        request("POST", "$TWIN/orders/${enc(id)}/cancel", JSONObject(), auth(device))
    /**
     * A null target is sent as the string "new", so "to" is always present as either a number or
     * "new".
     */
    fun twinReroute(device: DeviceStore.Device, id: String, to: Long?) =
        request("POST", "$TWIN/orders/${enc(id)}/reroute", JSONObject().put("to", to ?: "new"), auth(device))
    /**
     * With no day, the query string is left off entirely instead of being sent empty.
     */
    fun twinDecisions(device: DeviceStore.Device, day: String? = null) =
        request("GET", "$TWIN/decisions" + (if (day != null) "?day=${enc(day)}" else ""), headers = auth(device))
    /**
     * A blank note is left out of the body; otherwise it is trimmed and cut to 500 characters.
     * choose is sent only when given, so both fields can be absent and the body is then "{}".
     */
    fun twinUndo(device: DeviceStore.Device, id: String, note: String, choose: Int? = null): JSONObject {
        val body = JSONObject()
        if (note.isNotBlank()) body.put("note", note.trim().take(500))
        if (choose != null) body.put("choose", choose)
        return request("POST", "$TWIN/decisions/${enc(id)}/undo", body, auth(device))
    }
    /**
     * Posts to the decision's dismiss route; it shares the empty-body convention with twinCancel.
     */
    fun twinDismiss(device: DeviceStore.Device, id: String) =
        request("POST", "$TWIN/decisions/${enc(id)}/dismiss", JSONObject(), auth(device))
    /**
     * Same as twinDismiss but aimed at an order instead of a decision.
     */
    fun twinDismissOrder(device: DeviceStore.Device, id: String) =
        request("POST", "$TWIN/orders/${enc(id)}/dismiss", JSONObject(), auth(device))
    /**
     * The reply text is trimmed and then cut to 600 characters. twinAnswer below posts a numeric
     * choice to the same route.
     */
    fun twinAnswerText(device: DeviceStore.Device, id: String, text: String) =
        request("POST", "$TWIN/decisions/${enc(id)}/answer", JSONObject().put("text", text.trim().take(600)), auth(device))
    /**
     * choice is sent as a number, with no range check on this side.
     */
    fun twinAnswer(device: DeviceStore.Device, id: String, choice: Int) =
        request("POST", "$TWIN/decisions/${enc(id)}/answer", JSONObject().put("choice", choice), auth(device))
    /**
     * The reason is cut to 200 characters, and "interrupt" is put in the body only when true.
     */
    fun twinHalt(device: DeviceStore.Device, reason: String, interrupt: Boolean = false): JSONObject {
        val body = JSONObject().put("reason", reason.take(200))
        if (interrupt) body.put("interrupt", true)
        return request("POST", "$TWIN/halt", body, auth(device))
    }
    /**
     * The reason is always the fixed string "phone".
     */
    fun twinResume(device: DeviceStore.Device) =
        request("POST", "$TWIN/resume", JSONObject().put("reason", "phone"), auth(device))
    /**
     * Any slot other than exactly "pm" is sent as "am". For example, "PM" or "" asks for the
     * morning digest.
     */
    fun twinDigest(device: DeviceStore.Device, slot: String) =
        request("GET", "$TWIN/digest?slot=${if (slot == "pm") "pm" else "am"}", headers = auth(device))

    // Answer one of a notification's actions. One short POST with a 15s read timeout.
    fun notifAnswer(device: DeviceStore.Device, id: String, body: JSONObject) {
        // The result is discarded, but failures still throw. The id is placed in the path without
        // enc.
        request("POST", "/app/api/device/notif/answer/$id", body, auth(device), readTimeout = 15000)
    }

    // Last few messages of a thread as (role, body) pairs.
    fun history(device: DeviceStore.Device, thread: String, limit: Int = 6): List<Pair<String, String>> =
        historyMessages(device, thread, limit).map { it.role to it.body }

    // limit is clamped to 1..40.
    fun historyMessages(device: DeviceStore.Device, thread: String, limit: Int = 20): List<WidgetData.Message> {
        // thread goes into the query without enc.
        val obj = request("GET", "/app/api/device/history?thread=$thread&limit=${limit.coerceIn(1, 40)}", headers = auth(device))
        // The "messages" array is read with optJSONArray, which yields null when the key is
        // missing.
        return WidgetData.parseMessages(obj.optJSONArray("messages"))
    }

    // ── Reminders.
    fun reminders(device: DeviceStore.Device): JSONArray =
        request("GET", "/app/api/device/reminders", headers = auth(device)).getJSONArray("reminders")

    /**
     * action becomes the last path segment as given, so the caller chooses which reminder route is
     * hit.
     */
    fun markReminder(device: DeviceStore.Device, id: Long, action: String) {
        request("POST", "/app/api/device/reminders/$id/$action", JSONObject(), auth(device))
    }

    // Acknowledge an alert by id.
    fun ackAlert(device: DeviceStore.Device, id: Long) {
        // Posts an empty object to the alert's ack route; the reply is discarded.
        request("POST", "/app/api/device/alerts/$id/ack", JSONObject(), auth(device))
    }

    // Diagnostic report; detail is cut to 6000 characters, the version to 20.
    fun diag(device: DeviceStore.Device, kind: String, detail: String, version: String) {
        // detail and version are cut before sending, and the reply is discarded.
        request("POST", "/app/api/device/diag",
            JSONObject().put("kind", kind).put("detail", detail.take(6000)).put("app_version", version.take(20)),
            auth(device))
    }

    // Text to speech in the voice language. Any answer other than 200 throws a Failure.
    fun speech(device: DeviceStore.Device, text: String): Speech {
        // Speech has its own connection because the reply is audio, not JSON. It has no Accept
        // header and never goes through request's JSON parsing.
        val conn = URL("$BASE/app/api/device/tts").openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 10000
                setReadTimeout(25000)
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                stamp(this)
                for ((k, v) in auth(device)) setRequestProperty(k, v)
            }
            conn.outputStream.use {
                // The text is cut to 800 characters. The language comes from voiceLang, not lang,
                // so replies are spoken in the voice language even when the UI uses another one.
                val body = JSONObject().put("text", text.take(800)).put("lang", langHeader(voiceLang)).toString()
                it.write(body.toByteArray())
            }
            // Any status other than 200, including other 2xx codes, fails here. No 426 handling or
            // error body is read on this path.
            if (conn.responseCode != 200) throw Failure(conn.responseCode, "voice unavailable")
            // The content type decides the file extension.
            val ext = if ((conn.contentType ?: "").contains("wav")) "wav" else "mp3"
            // The whole audio reply is read into memory before the connection is closed in the
            // finally block.
            Speech(conn.inputStream.use { it.readBytes() }, ext)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Holds the raw audio bytes and the extension picked from the content type, either "wav" or
     * "mp3".
     */
    class Speech(val bytes: ByteArray, val ext: String)
}
