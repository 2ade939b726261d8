/*
 * Answers Wear OS Data Layer requests and messages from the watch. onRequest hands each request to
 * a shared cached pool, where serve parses the JSON body, asks WatchBridge for a relay path, loads
 * the paired device from DeviceStore, relays through Api and wraps the reply with WatchBridge.
 * Agent-run and summary replies also notify WatchLink before the answer returns. One-way messages
 * go to onMessageReceived, which dispatches by path to WatchLink.
 */
package app.veltario.jarvis

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Answers the watch's requests. The Data Layer node id is not used; a request
 * the bridge can't route is refused.
 */
class WatchService : WearableListenerService() {

    companion object {
        /** Serves several requests at once. */
        private val pool: ExecutorService = Executors.newCachedThreadPool()
    }

    override fun onRequest(nodeId: String, path: String, request: ByteArray): Task<ByteArray> {
        val source = TaskCompletionSource<ByteArray>()
        // Off the calling thread: the relay call blocks.
        pool.execute { source.setResult(serve(path, request)) }
        return source.task
    }

    private fun serve(path: String, request: ByteArray): ByteArray {
        // A body that isn't valid UTF-8 JSON becomes an empty object, so it still reaches routing
        // and its id reads as "".
        val req = runCatching { JSONObject(request.toString(Charsets.UTF_8)) }.getOrNull() ?: JSONObject()
        val id = req.optString("id")
        val relayPath = WatchBridge.route(path, req)
            ?: return WatchBridge.error(id, 400, "refused")

        val device = DeviceStore(applicationContext).load()
            ?: return WatchBridge.error(id, 0, "phone_unpaired")

        return try {
            // A missing "v" reads as 0, so only requests with v of 2 or more pass true.
            val reply = Api.relay(device, relayPath, req.optInt("v") >= 2)
            val answer = WatchBridge.answer(reply)
            if (path == "/jarvis/agents/run" && answer.optBoolean("needs_unlock"))
                // A missing or non-numeric "arg" makes toLong throw, which lands in the catch and
                // answers with a failure even though the relay succeeded.
                WatchLink.agentNeedsApproval(applicationContext, req.optString("arg").toLong())
            if (path == "/jarvis/summary") WatchLink.attention(applicationContext, answer)
            WatchBridge.ok(id, answer)
        } catch (e: Exception) {
            // Any exception from the relay, the answer or WatchLink still completes the task, with
            // a failure reply.
            WatchBridge.failure(id, e)
        }
    }

    override fun onMessageReceived(event: MessageEvent) {
        if (event.path == "/jarvis/watch-key-ok") WatchLink.keyDelivered(applicationContext)
        if (event.path == "/jarvis/push-ack") WatchLink.saveAck(applicationContext, event.data)
        if (event.path == "/jarvis/open") {
            // Unparseable data passes null on to openTarget.
            val data = runCatching { JSONObject(event.data.toString(Charsets.UTF_8)) }.getOrNull()
            WatchBridge.openTarget(data)?.let {
                WatchLink.openFromWatch(applicationContext, it)
            }
        }
    }
}
