package app.veltario.jarvis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Reminder fired: local alarm or server reminder.
// Both post a local notification; only server reminders are acked back.
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id reads as 0.
        val id = intent.getLongExtra("id", 0)
        val text = intent.getStringExtra("text") ?: ""
        // Posted before the ack so the reminder shows even offline or without a stored device.
        Notifier.reminder(context, id, text.ifEmpty { context.getString(R.string.reminder_default) })

        val local = intent.getBooleanExtra("local", false)
        if (local) return // local alarm — no server to ack

        // Server ack off the receiver thread (complete before process can be frozen).
        val pending = goAsync()
        Thread {
            try {
                // Without a stored device there is nothing to ack. The finally block still
                // releases the broadcast.
                val device = DeviceStore(context).load() ?: return@Thread
                try { Api.markReminder(device, id, "delivered") } catch (_: Throwable) {}
            } finally {
                pending.finish()
            }
        }.start()
    }
}
