package app.veltario.jarvis

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The phone's half of the Data Layer link that [WatchService] answers on: items and prefs go
 * out to the watch, and what the watch sends back (acks, taps to open, runs that need the
 * phone) lands here. The watch is the connected node; its pairing with the server is
 * SetupActivity's.
 */
object WatchLink {

    /** Message path of a pushed item; the watch answers on "/jarvis/push-ack". */
    private const val PUSH = "/jarvis/push"
    /** Data item paths the watch reads even while the phone is out of reach. */
    private const val PREFS = "/jarvis/prefs"
    private const val ATTENTION = "/jarvis/attention"
    private const val KEY = "/jarvis/watch-key"

    /** A watch in reach answers within seconds; one slower than this counts as out of reach. */
    private const val WAIT_S = 5L

    private fun store(context: Context) = context.getSharedPreferences("watch", Context.MODE_PRIVATE)

    private fun <T> await(task: Task<T>): T = Tasks.await(task, WAIT_S, TimeUnit.SECONDS)

    /**
     * The connected watch, a nearby one first, or null when none is in reach or Play services
     * can't tell. Blocks; never call it on the main thread.
     */
    fun watchNode(context: Context): Node? =
        runCatching { await(Wearable.getNodeClient(context).connectedNodes) }.getOrNull()
            ?.let { nodes -> nodes.firstOrNull { it.isNearby } ?: nodes.firstOrNull() }

    /** Sends one item to the watch. False when no watch is in reach or the send failed. Blocks. */
    fun forward(context: Context, item: JSONObject): Boolean {
        val node = watchNode(context) ?: return false
        return runCatching {
            await(Wearable.getMessageClient(context).sendMessage(node.id, PUSH, item.toString().toByteArray()))
        }.isSuccess
    }

    /** Keeps the watch's offline copy of its prefs current. Returns at once; the Data Layer syncs later. */
    fun pushPrefs(context: Context, prefs: JSONObject) = put(context, PREFS) { putString("prefs", prefs.toString()) }

    /** The badge of a summary the watch fetched, kept for its tile and complications. */
    fun attention(context: Context, summary: JSONObject) =
        put(context, ATTENTION) { putInt("count", WatchBridge.attention(summary)) }

    private fun put(context: Context, path: String, fill: DataMap.() -> Unit) {
        val request = PutDataMapRequest.create(path).apply { dataMap.fill() }.asPutDataRequest().setUrgent()
        // Fire and forget: without Play services the task just fails, and a relay must not.
        runCatching { Wearable.getDataClient(context).putDataItem(request) }
    }

    /**
     * Hands the watch the key its pairing with the server gave (SetupActivity); as a data item it
     * reaches a watch out of reach once it is back, and the watch confirms on "/jarvis/watch-key-ok".
     */
    fun pushKey(context: Context, key: String) = put(context, KEY) { putString("key", key) }

    /** The watch confirmed it holds its key, so the key no longer waits in the Data Layer. */
    fun keyDelivered(context: Context) {
        val all = Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).path(KEY).build()
        runCatching { Wearable.getDataClient(context).deleteDataItems(all) }
    }

    /** Records the watch's ack of a pushed item; a payload that isn't JSON is no ack. */
    fun saveAck(context: Context, data: ByteArray) {
        val ack = runCatching { JSONObject(data.toString(Charsets.UTF_8)) }.getOrNull() ?: return
        store(context).edit()
            .putLong("ack_at", System.currentTimeMillis())
            .putBoolean("ack_shown", ack.optBoolean("shown"))
            .apply()
    }

    /** The last ack, or null when none came in at or after [since]. */
    fun lastAck(context: Context, since: Long = 0L): WatchAck.Ack? {
        val s = store(context)
        val at = s.getLong("ack_at", 0L)
        if (at == 0L || at < since) return null
        return WatchAck.Ack(at, s.getBoolean("ack_shown", false))
    }

    /** An agent run from the watch needs the phone's unlock: offer to run it here. */
    fun agentNeedsApproval(context: Context, agentId: Long) {
        notify(
            context, "watch-agent:$agentId",
            context.getString(R.string.watch_agent_title), context.getString(R.string.watch_agent_text),
            // The agent page runs it and asks for the unlock itself.
            Widgets.agentIntent(context, agentId, run = true),
        )
    }

    /**
     * The watch asked to open something on the phone. An app in the background may not start a
     * screen, so a notification offers it.
     */
    fun openFromWatch(context: Context, target: WatchBridge.OpenTarget) {
        val open = when (target.kind) {
            "session" -> Intent(context, SessionActivity::class.java).setAction("app.veltario.jarvis.SHOW_SESSION")
                .putExtra(SessionActivity.EXTRA_KEY, target.key).putExtra(SessionActivity.EXTRA_HOST, target.host)
            "approval" -> Intent(context, ApproveActivity::class.java).putExtra(ApproveActivity.EXTRA_ID, target.key)
            "agent" -> Widgets.agentIntent(context, target.agentId)
            // Alerts are read on the server page, behind the phone's lock.
            else -> OpenActivity.intent(context, OpenActivity.TARGET_SERVER)
        }
        notify(
            context, "watch-open:${target.kind}:${target.key}:${target.alertId}:${target.agentId}",
            target.title.ifBlank { context.getString(R.string.watch_open_title) },
            context.getString(R.string.watch_open_text), open,
        )
    }

    private fun notify(context: Context, key: String, title: String, text: String, open: Intent) {
        Notifier.channels(context)
        Notifier.post(
            context, key.hashCode(),
            Notification.Builder(context, Notifier.CH_NOTICES)
                .setSmallIcon(R.drawable.ic_stat_jarvis)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(Notifier.tap(context, key.hashCode(), open))
                .setAutoCancel(true)
                .build(),
        )
    }
}
