package app.veltario.jarvis

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import org.json.JSONObject

/** JARVIS Live — pins the sticky "live" notification and keeps it updated from the server.
 *  Polls often while the screen is on and far less while it is off. Once stopped it
 *  leaves the foreground and stops itself. */
class LiveService : Service() {

    /**
     * Cleared by stop() and onDestroy(); a tick already queued then sees false and returns without
     * rescheduling itself.
     */
    private var running = false
    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            // A null poll leaves the last notification in place, but the loop still reschedules
            // below.
            poll()?.let {
                getSystemService(NotificationManager::class.java)
                    .notify(1, Notifier.live(this@LiveService, it))
            }
            // The delay is chosen on every tick, so turning the screen off slows polling from the
            // next round on.
            val interactive = getSystemService(PowerManager::class.java).isInteractive
            handler.postDelayed(this, if (interactive) SCREEN_ON_MS else SCREEN_OFF_MS)
        }
    }

    // Check soon the moment the screen comes back, instead of waiting for the next tick.
    private val screen = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_ON && running) {
                // Dropping the pending tick on the tick's own thread, after any running tick has
                // rescheduled itself, keeps a single tick chain; without it two loops would poll
                // side by side.
                handler.post { handler.removeCallbacks(tick); tick.run() }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Ticks run on this thread's looper, not the main thread, so poll() never blocks the UI.
        thread = HandlerThread("jarvis-live").apply { start() }
        handler = Handler(thread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        enterForeground()   // entering via startForegroundService must promote at once
        when (intent?.action) {
            ACTION_STOP -> stop()
            // Stops if either this instance runs or the widgets still say live, so a stale live
            // flag is cleared instead of starting again.
            ACTION_TOGGLE -> if (running || Widgets.isLive(this)) stop() else start()
            ACTION_START -> start()
            else -> start()      // no action or any other action starts the service
        }
        // Only ask to be restarted while there is something to do.
        return if (running) START_STICKY else START_NOT_STICKY
    }

    /** Put the sticky notification up as a foreground service. startForegroundService()
     *  requires this promptly, so it is done unconditionally, never gated on idle. */
    private fun enterForeground() {
        // Same id 1 as the tick's notify(), so each poll replaces this notification rather than
        // adding one.
        val note = Notifier.live(this, Widgets.server(this))
        // From API 34 a foreground service must declare its type when it starts.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, note,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, note)
        }
    }

    private fun start() {
        // Stopping here also takes down the foreground notification that onStartCommand already
        // put up.
        if (DeviceStore(this).load() == null) { stop(); return }   // nothing to sync without a stored device
        // Repeated start commands must not register the receiver twice or post a second tick
        // chain.
        if (running) return
        running = true
        // Make the widgets' transport button reflect reality from here on.
        Widgets.setLive(this, true)
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(screen, IntentFilter(Intent.ACTION_SCREEN_ON),
                Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(screen, IntentFilter(Intent.ACTION_SCREEN_ON))
        }
        handler.post(tick)   // foreground was already entered in onStartCommand
    }

    private fun stop() {
        // The receiver is registered only on the way to running, so it is unregistered only if we
        // were running.
        val was = running
        running = false
        Widgets.setLive(this, false)
        handler.removeCallbacks(tick)
        if (was) runCatching { unregisterReceiver(screen) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        Widgets.showServer(this, null)   // put the passive server readout back on the cards
        stopSelf()
    }

    /** Fetch the latest server state. */
    private fun poll(): JSONObject? = SyncWorker.refreshServer(applicationContext)

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(tick)
        thread.quitSafely()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "app.veltario.jarvis.LIVE_STOP"
        const val ACTION_START = "app.veltario.jarvis.LIVE_START"
        const val ACTION_TOGGLE = "app.veltario.jarvis.LIVE_TOGGLE"
        /**
         * 5 s on versus 60 s off is 12 polls a minute against 1.
         */
        const val SCREEN_ON_MS = 5_000L      // poll interval while the screen is on
        const val SCREEN_OFF_MS = 60_000L    // poll interval while the screen is off
    }
}
