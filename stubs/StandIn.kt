/*
 * Stand-in for the assistant server, for runs and tests of the app only. The real server commands
 * other machines (sessions on hosts, agents, the servers it watches) and is not rebuilt here. This
 * one keeps its state in memory and computes every answer from what it was sent and that state.
 * It listens on 127.0.0.1; Api reads its address from the jarvis.base system property.
 * Started by the README's command (main below) or in-process by the tests.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

class StandIn(port: Int = 0, val login: String = "owner", val password: String = "jarvis") {
    class Device(val id: String, val secret: String)

    /** One request as the handlers see it; [match] holds the path pattern's groups. */
    class Call(
        val query: Map<String, String>, val raw: ByteArray,
        val headers: Map<String, String>, val device: Device?, val match: List<String>,
    ) {
        val body: JSONObject by lazy { runCatching { JSONObject(String(raw)) }.getOrDefault(JSONObject()) }
        fun header(name: String) = headers[name.lowercase()]
        val root get() = body.optBoolean("root") || query["root"] == "true"
    }

    class Reply(val status: Int, val json: JSONObject? = null, val bytes: ByteArray? = null, val type: String = "application/json")

    private class Route(val method: String, val pattern: Regex, val open: Boolean, val anyVersion: Boolean, val handle: (Call) -> Reply)

    private val routes = java.util.concurrent.CopyOnWriteArrayList<Route>()
    private val random = SecureRandom()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val devices = ConcurrentHashMap<String, Device>()
    val tickets = ConcurrentHashMap<String, Pair<String, Boolean>>()
    val diags = mutableListOf<JSONObject>()

    /** The six-digit code the web app shows for pairing a phone; changes after each pairing. */
    @Volatile var pairCode = newCode()
    /** Installs whose X-Jarvis-Version is below this get 426 on every call. */
    @Volatile var minVersion = 0L

    // Each part of the server keeps its own state and registers its own calls.
    val chat = Chat(this)
    val summary = Summary(this)
    val agents = Agents(this)
    val notif = Notif(this)
    val watch = Watch(this)
    val sessions = Sessions(this)
    val releases = Releases(this)
    val speech = Speech(this)
    val twin = Twin(this)
    val events = Events(this)

    val port get() = server.address.port
    val base get() = "http://127.0.0.1:$port"

    init {
        route("POST", "/pair", open = true) { pair(it) }
        route("POST", "/ticket", open = true) { ticket(it) }
        route("POST", "/diag") { c -> synchronized(diags) { diags += c.body }; ok() }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        server.createContext("/") { serve(it) }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /**
     * Registers a handler for a path under /app/api/device; `{x}` matches one path segment. An
     * [anyVersion] call is answered below minVersion too.
     */
    fun route(method: String, path: String, open: Boolean = false, anyVersion: Boolean = false, handle: (Call) -> Reply) {
        val re = Regex("/app/api/device" + path.replace(Regex("\\{\\w+\\}"), "([^/]+)"))
        routes.add(0, Route(method, re, open, anyVersion, handle)) // a later registration overrides an earlier one
    }

    fun newId(bytes: Int = 9) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun newCode() = "%06d".format(random.nextInt(1_000_000))

    private fun pair(c: Call): Reply {
        val b = c.body
        if (b.optString("login") != login || b.optString("password") != password) return fail(401, "wrong login or password")
        if (b.optString("code") != pairCode) return fail(403, "wrong or expired pairing code")
        pairCode = newCode()
        val d = Device(newId(), newId(24))
        devices[d.id] = d
        return ok(JSONObject().put("device_id", d.id).put("device_secret", d.secret))
    }

    private fun ticket(c: Call): Reply {
        val d = devices[c.body.optString("device_id")]
        if (d == null || d.secret != c.body.optString("device_secret")) return fail(401, "unknown device")
        val t = newId(16)
        tickets[t] = d.id to c.body.optBoolean("root")
        return ok(JSONObject().put("ticket", t))
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val raw = ex.requestBody.readBytes()
            val version = headers["x-jarvis-version"]?.toLongOrNull() ?: 0
            val hit = routes.firstNotNullOfOrNull { r ->
                if (r.method != ex.requestMethod) null else r.pattern.matchEntire(path)?.let { r to it.groupValues.drop(1) }
            }
            when {
                minVersion > 0 && version < minVersion && hit?.first?.anyVersion != true ->
                    Reply(426, JSONObject().put("error", "update required").put("min_version_code", minVersion))
                hit == null -> fail(404, "no such call: ${ex.requestMethod} $path")
                else -> {
                    val (route, groups) = hit
                    val device = headers["x-device-id"]?.let { devices[it] }?.takeIf { it.secret == headers["x-device-secret"] }
                    if (!route.open && device == null) fail(401, "unknown device")
                    else route.handle(Call(query, raw, headers, device, groups))
                }
            }
        } catch (e: Exception) {
            fail(500, e.toString())
        }
        val bytes = reply.bytes ?: (reply.json ?: JSONObject()).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    companion object {
        fun ok(obj: JSONObject = JSONObject()) = Reply(200, obj.put("ok", true))
        fun fail(status: Int, error: String, code: String = "") =
            Reply(status, JSONObject().put("ok", false).put("error", error).apply { if (code.isNotEmpty()) put("code", code) })
    }
}

/** Starts the stand-in for a run by hand: `port` and `login password` may be given. */
fun main(args: Array<String>) {
    val s = StandIn(args.getOrNull(0)?.toInt() ?: 8765, args.getOrNull(1) ?: "owner", args.getOrNull(2) ?: "jarvis").start()
    println("Stand-in assistant server on ${s.base} (login ${s.login}, password ${s.password}, pairing code ${s.pairCode})")
    println("Point the app at it with -Djarvis.base=${s.base}")
    Thread.currentThread().join()
}
