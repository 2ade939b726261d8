package app.veltario.jarvis

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import org.json.JSONArray
import org.json.JSONObject

/**
 * Carries out on the phone what a run or the phone queue asks of it, each action an object
 * with a "type":
 * - alarm {hour, minute, label?, days? (1 = Sunday … 7 = Saturday)}, timer {seconds, label?}
 * - event {title, start_ms, end_ms?, location?}: into the calendar app to save
 * - call / sms {number or name, text?}: the dialer or the composer, ready to send
 * - contact {name, number}: the contact editor; open {url}
 * Nothing is called or sent on its own: the phone's own screens take the last tap.
 */
object PhoneActions {

    /**
     * Runs [actions] in order and says what became of each, one line apiece when [worded] (read
     * under a reply), else on one line (a notification, a chat note). With [confirm] the screens
     * open now; without it (nobody at the phone) each waits in a notification for a tap. Alarms
     * and timers go in without their app's screen when [isAdmin], the owner asking in person.
     */
    fun runAll(
        context: Context,
        actions: JSONArray?,
        confirm: Boolean = true,
        isAdmin: Boolean = false,
        worded: Boolean = false,
    ): String {
        if (actions == null) return ""
        val said = (0 until actions.length()).mapNotNull { i ->
            val a = actions.optJSONObject(i) ?: return@mapNotNull null
            runCatching { run(context, a, confirm, isAdmin) }.getOrElse {
                context.getString(R.string.action_failed, a.optString("type"), it.message ?: it.javaClass.simpleName)
            }
        }
        return said.joinToString(if (worded) "\n" else " · ")
    }

    // One action: its intent and what to say, or null for a type this app does not know.
    private fun run(context: Context, a: JSONObject, confirm: Boolean, isAdmin: Boolean): String? {
        val label = a.optString("label")
        return when (a.optString("type")) {
            "alarm" -> {
                val time = "%02d:%02d".format(a.getInt("hour"), a.getInt("minute"))
                val days = a.optJSONArray("days")?.let { d -> (0 until d.length()).map { d.getInt(it) } }.orEmpty()
                val i = Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_HOUR, a.getInt("hour"))
                    .putExtra(AlarmClock.EXTRA_MINUTES, a.getInt("minute"))
                    .putExtra(AlarmClock.EXTRA_MESSAGE, label.ifEmpty { context.getString(R.string.action_alarm_default) })
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, isAdmin)
                if (days.isNotEmpty()) i.putExtra(AlarmClock.EXTRA_DAYS, ArrayList(days))
                val said = if (label.isEmpty()) context.getString(R.string.action_set, time)
                else context.getString(R.string.action_set_title, time, label)
                show(context, i, confirm, if (days.isEmpty()) said else said + " " + context.getString(R.string.action_repeating, days.size))
            }
            "timer" -> {
                val s = a.getInt("seconds")
                val i = Intent(AlarmClock.ACTION_SET_TIMER)
                    .putExtra(AlarmClock.EXTRA_LENGTH, s)
                    .putExtra(AlarmClock.EXTRA_MESSAGE, label.ifEmpty { context.getString(R.string.action_timer_done) })
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, isAdmin)
                show(context, i, confirm, context.getString(R.string.action_running, "%d:%02d".format(s / 60, s % 60)))
            }
            "event" -> {
                val title = a.getString("title")
                val start = a.getLong("start_ms")
                val i = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, a.optLong("end_ms", start + 3_600_000L))
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, a.optString("location"))
                    .putExtra(CalendarContract.Events.DESCRIPTION, context.getString(R.string.action_made_by))
                show(context, i, confirm, context.getString(R.string.action_prepared, title))
            }
            "call", "sms" -> {
                val who = a.optString("name").ifEmpty { a.optString("number") }
                val number = a.optString("number").ifEmpty { lookup(context, who) }
                    ?: return context.getString(R.string.action_no_number, who)
                if (a.optString("type") == "call") {
                    show(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))), confirm,
                        context.getString(R.string.action_ready_call, who))
                } else {
                    val i = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))).putExtra("sms_body", a.optString("text"))
                    show(context, i, confirm, context.getString(R.string.action_ready_send, who))
                }
            }
            "contact" -> {
                val name = a.getString("name")
                val i = Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE)
                    .putExtra(ContactsContract.Intents.Insert.NAME, name)
                    .putExtra(ContactsContract.Intents.Insert.PHONE, a.optString("number"))
                show(context, i, confirm, context.getString(R.string.action_ready_save, name))
            }
            "open" -> {
                val url = a.getString("url")
                show(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), confirm, context.getString(R.string.action_opened, url))
            }
            else -> null
        }
    }

    /** A contact's number by (part of) its name; null without the contacts permission or a match. */
    private fun lookup(context: Context, name: String): String? {
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        return context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?", arrayOf("%$name%"), null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    /**
     * Opens [intent] now when someone is at the phone, else leaves it in a notification, since
     * nothing may open a screen from the background. Returns [said], with the wait told.
     */
    private fun show(context: Context, intent: Intent, confirm: Boolean, said: String): String {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (confirm) {
            context.startActivity(intent)
            return said
        }
        val n = said.hashCode()
        Notifier.channels(context)
        Notifier.post(context, n, Notification.Builder(context, Notifier.CH_ACTIONS)
            .setSmallIcon(R.drawable.ic_stat_jarvis)
            .setContentTitle(said)
            .setContentText(context.getString(R.string.action_waiting_tap))
            .setContentIntent(Notifier.tap(context, n, intent))
            .setAutoCancel(true)
            .build())
        return said + " " + context.getString(R.string.action_waiting_tap)
    }
}
