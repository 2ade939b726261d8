package app.veltario.jarvis

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray

// Local alarm mirror. The server is the truth; the phone only sets AlarmManager alarms from it, with the list
// cached so alarms can be re-armed without a connection.
object Reminders {

    private fun prefs(context: Context) =
        context.getSharedPreferences("reminders", Context.MODE_PRIVATE)

    /** Skips the GET if we already hold this rev. */
    fun syncIfChanged(context: Context, device: DeviceStore.Device, rev: String) {
        // An empty rev never triggers a fetch. An unchanged rev skips it.
        if (rev.isNotEmpty() && rev != prefs(context).getString("rev", null)) sync(context, device, rev)
    }

    // 0x0C000000 = IMMUTABLE | UPDATE_CURRENT, the repeated argument for every PendingIntent below.
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    /** Pull the live list from the server and (re)arm alarms from it. Safe to call often/offline. */
    fun sync(context: Context, device: DeviceStore.Device, rev: String? = null) {
        val list = try { Api.reminders(device) } catch (_: Throwable) { return }
        // Apply ONLY on a successful fetch — a failure above returns before remembering the rev, so a later
        // call retries instead of keeping a stale list under the new rev.
        val p = prefs(context).edit().putString("cache", list.toString())
        // Without a rev, the previous one is kept.
        rev?.let { p.putString("rev", it) }
        p.apply()
        schedule(context, list)
    }

    /** No network? Re-arm from the last snapshot. */
    fun rescheduleFromCache(context: Context) {
        val raw = prefs(context).getString("cache", null) ?: return
        // A corrupt cache is ignored and no alarms are changed.
        try { schedule(context, JSONArray(raw)) } catch (_: Throwable) {}
    }

    private fun schedule(context: Context, list: JSONArray) {
        val am = context.getSystemService(AlarmManager::class.java)
        // Ids armed by the previous schedule. Any that are now absent get cancelled below.
        val seen = prefs(context).getStringSet("armed", emptySet())!!
        val armed = mutableSetOf<String>()

        for (i in 0 until list.length()) {
            val r = list.getJSONObject(i)
            // A malformed entry throws, which stops the loop before cancelling or saving the armed
            // set.
            val id = r.getLong("id"); armed += id.toString()
            val pi = alarm(context, id, r.getString("text"))
            val due = r.getLong("due_ms")
            // Fall back to an inexact alarm when exact alarms aren't permitted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pi)
            else
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pi)
        }
        // Cancel alarms for reminders that are no longer in the live list
        for (gone in seen - armed) am.cancel(alarm(context, gone.toLong(), ""))
        prefs(context).edit().putStringSet("armed", armed).apply()
    }

    // A local-only alarm — local=true means ReminderReceiver doesn't ack it to the server.
    fun local(context: Context, atMs: Long, text: String) {
        // Derived from the time and offset into a high range, not a server id.
        val id = 1_900_000_000L + (atMs / 1_000) % 100_000_000L
        val pi = PendingIntent.getBroadcast(
            context, (id % Int.MAX_VALUE).toInt(),
            Intent(context, ReminderReceiver::class.java)
                .setAction("app.veltario.jarvis.LOCAL.$id")   // distinct per alarm — Intent.filterEquals ignores extras
                .putExtra("id", id).putExtra("text", text).putExtra("local", true),
            FLAGS
        )
        val am = context.getSystemService(AlarmManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        else
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
    }

    private fun alarm(context: Context, id: Long, text: String): PendingIntent {
        // PendingIntent identity = (action + data + component) — NOT extras. So fold the id into the ACTION,
        // else every alarm here collapses onto one PendingIntent and they overwrite / cancel each other.
        return PendingIntent.getBroadcast(
            context, (id % Int.MAX_VALUE).toInt(),
            Intent(context, ReminderReceiver::class.java)
                .setAction("app.veltario.jarvis.REMINDER.$id")
                .putExtra("id", id).putExtra("text", text),
            FLAGS
        )
    }
}
