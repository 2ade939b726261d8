package app.veltario.jarvis

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import org.json.JSONObject

/**
 * The background events while paired: long-polls Api.waitEvents and hands on what comes back
 * (approvals and the ones gone, the watch's share of them, twin alerts, the phone queue and
 * trigger rules, the reminders' revision, questions about the notification history). It runs in the foreground
 * under a silent notification, so approvals keep arriving while no screen is open.
 */
class ApprovalService : Service() {

    /** Cleared by onDestroy; the loop ends after the call in flight. */
    @Volatile private var running = false
    private var loop: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Twin alerts post on the Twin's own channels; without them nothing shows.
        TwinNotify.createChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started through startForegroundService, so it must promote at once.
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF, Notifier.approver(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NOTIF, Notifier.approver(this))
        // Start is called on every launch: one loop is enough.
        if (loop?.isAlive != true) {
            running = true
            loop = Thread(::poll, "jarvis-wait").apply { start() }
        }
        return START_STICKY
    }

    private fun poll() {
        while (running) {
            // Forgetting the device ends the loop; pairing again starts it again.
            val device = DeviceStore(this).load() ?: break
            val wait = try {
                Api.waitEvents(device)
            } catch (_: Exception) {
                // Offline or refused: try again later rather than hammer the server.
                try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) { break }
                continue
            }
            // What one wait hands on must not end the loop.
            runCatching { hand(device, wait) }
        }
        stopSelf()
    }

    private fun hand(device: DeviceStore.Device, wait: JSONObject) {
        for (a in Approvals.parseList(wait.optJSONArray("approvals"))) Notifier.approval(this, a)
        val gone = Approvals.gone(wait)
        for (id in gone) Notifier.cancelApproval(this, id)
        // With watch root on, the watch shows the web approvals and drops the ones gone.
        for (card in Approvals.forWatch(wait)) WatchLink.forward(this, card)
        if (wait.optBoolean("watch_root")) for (id in gone) WatchLink.forward(this, Approvals.done(id))
        // An alert of a kind TwinNotify doesn't know has nowhere else to go here.
        wait.optJSONArray("alerts")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { TwinNotify.alert(this, it) } }
        PhoneQueue.handle(this, device, wait.optJSONArray("queue"), wait.optJSONArray("triggers"))
        Reminders.syncIfChanged(this, device, wait.optString("reminders_rev"))
        NotifHistory.answer(this, device, wait)
    }

    override fun onDestroy() {
        running = false
        loop?.interrupt()
        super.onDestroy()
    }

    companion object {
        private const val NOTIF = 2
        private const val RETRY_MS = 30_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, ApprovalService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ApprovalService::class.java))
        }
    }
}
