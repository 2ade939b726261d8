package app.veltario.jarvis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** A reboot clears every alarm: the reminders are armed again from the last list, offline. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) Reminders.rescheduleFromCache(context)
    }
}
