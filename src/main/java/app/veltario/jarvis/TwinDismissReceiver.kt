package app.veltario.jarvis

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Swiping a Twin notification away, or tapping its Dismiss button, tells the
 * server to dismiss the decision or order the notification stands for.
 * The network call runs off the main thread under goAsync.
 */
class TwinDismissReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_NOTIF = "notif"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Null from dismissTarget means this action and id name nothing to dismiss, so the
        // receiver does no work.
        val id = Twin.dismissTarget(intent.action, intent.getStringExtra(EXTRA_ID)) ?: return
        val notif = intent.getIntExtra(EXTRA_NOTIF, 0)
        // A swipe already removed the notification; the button has to take it
        // down itself.
        if (intent.action == "app.veltario.jarvis.TWIN_DISMISS" && notif != 0) {
            // Wrapped so that failing to cancel still lets the server call below go ahead.
            runCatching {
                context.getSystemService(NotificationManager::class.java).cancel(notif)
            }
        }
        val pending = goAsync()
        Thread {
            try {
                val dev = DeviceStore(context).load()
                // With no stored device nothing is sent. Failures are swallowed and never retried,
                // so the server may keep the entry.
                if (dev != null) runCatching {
                    // An order id and a decision id are dismissed by different calls.
                    if (Twin.validOrderId(id)) Api.twinDismissOrder(dev, id)
                    else Api.twinDismiss(dev, id)
                }
            } finally {
                pending.finish()
            }
        }.start()
    }
}
