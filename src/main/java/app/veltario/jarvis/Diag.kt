package app.veltario.jarvis

import android.content.Context
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Diagnostic reports for the server's owner: what failed on the phone, with the app version.
 * Reports are queued first, so one made offline or before pairing still arrives later.
 */
object Diag {

    /** The newest reports kept while they cannot be sent; older ones are dropped. */
    private const val KEEP = 20

    private fun prefs(context: Context) = context.getSharedPreferences("diag", Context.MODE_PRIVATE)

    /** The installed version's name, e.g. "1.4.2". */
    fun version(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** Queues a report and tries to send the queue. Safe on any thread: the work runs on [worker]. */
    fun report(context: Context, kind: String, detail: String) {
        val app = context.applicationContext
        worker.execute {
            val queue = queue(app).put(JSONObject().put("kind", kind).put("detail", detail))
            save(app, (0 until queue.length()).map { queue.get(it) }.takeLast(KEEP))
            send(app)
        }
    }

    /** Sends the queued reports through Api.diag, when paired, off the caller's thread. */
    fun sendPending(context: Context) {
        val app = context.applicationContext
        worker.execute { send(app) }
    }

    /**
     * One thread does all the queue's work, so reports and sends never interleave and no caller
     * waits on the network.
     */
    private val worker = Executors.newSingleThreadExecutor()

    // A report leaves the queue only once the server took it; the first failure ends the round.
    private fun send(app: Context) {
        val device = DeviceStore(app).load() ?: return
        val queue = queue(app)
        var sent = 0
        while (sent < queue.length()) {
            val r = queue.getJSONObject(sent)
            if (runCatching { Api.diag(device, r.optString("kind"), r.optString("detail"), version(app)) }.isFailure) break
            sent++
        }
        if (sent > 0) save(app, (sent until queue.length()).map { queue.get(it) })
    }

    private fun save(context: Context, reports: List<Any>) =
        prefs(context).edit().putString("queue", JSONArray(reports).toString()).apply()

    private fun queue(context: Context) = JSONArray(prefs(context).getString("queue", "[]"))
}
