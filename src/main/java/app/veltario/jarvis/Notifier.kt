package app.veltario.jarvis

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

/**
 * The app's own notifications and their channels (the Twin keeps its own in TwinNotify): the
 * live server readout, notices and reminders from the server, and the approval notifications.
 */
object Notifier {

    const val CH_LIVE = "live"
    const val CH_NOTICES = "notices"
    const val CH_ACTIONS = "actions"
    const val CH_REMINDERS = "reminders"
    const val CH_ALERTS = "alerts"
    const val CH_APPROVALS = "approvals"
    const val CH_APPROVER = "approver"
    const val CH_UPDATES = "updates"
    const val CH_UPDATE_NAG = "update_nag"

    /**
     * Creates every channel; creating one that exists changes nothing the user set, so each post
     * calls this first. What must interrupt (approvals, alerts, reminders) is high; the live
     * readout and the background approver are silent.
     */
    fun channels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        fun ch(id: String, name: Int, desc: Int, importance: Int) = nm.createNotificationChannel(
            NotificationChannel(id, context.getString(name), importance).apply { description = context.getString(desc) },
        )
        ch(CH_APPROVALS, R.string.ch_approvals, R.string.ch_approvals_desc, NotificationManager.IMPORTANCE_HIGH)
        ch(CH_ALERTS, R.string.ch_alerts, R.string.ch_alerts_desc, NotificationManager.IMPORTANCE_HIGH)
        ch(CH_REMINDERS, R.string.ch_reminders, R.string.ch_reminders_desc, NotificationManager.IMPORTANCE_HIGH)
        ch(CH_ACTIONS, R.string.ch_actions, R.string.ch_actions_desc, NotificationManager.IMPORTANCE_HIGH)
        ch(CH_NOTICES, R.string.ch_notices, R.string.ch_notices_desc, NotificationManager.IMPORTANCE_DEFAULT)
        ch(CH_UPDATES, R.string.ch_updates, R.string.ch_updates_desc, NotificationManager.IMPORTANCE_DEFAULT)
        ch(CH_UPDATE_NAG, R.string.ch_update_nag, R.string.ch_update_nag_desc, NotificationManager.IMPORTANCE_LOW)
        ch(CH_LIVE, R.string.ch_live, R.string.ch_live_desc, NotificationManager.IMPORTANCE_LOW)
        ch(CH_APPROVER, R.string.ch_approver, R.string.ch_approver_desc, NotificationManager.IMPORTANCE_MIN)
    }

    /**
     * Opens the app: at [path] of the web app through the launcher's re-entry link (which checks
     * the path), or as the launcher does without one.
     */
    private fun open(context: Context, path: String?): Intent? =
        if (path == null) context.packageManager.getLaunchIntentForPackage(context.packageName)
        else Intent(Intent.ACTION_VIEW, Uri.parse("jarvis://reenter").buildUpon().appendQueryParameter("next", path).build())
            .setPackage(context.packageName)

    /** What a tap on a notification opens: [intent] as a new task. */
    fun tap(context: Context, code: Int, intent: Intent?): PendingIntent? = intent?.let {
        PendingIntent.getActivity(context, code, it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAGS)
    }

    fun post(context: Context, id: Int, n: Notification) =
        context.getSystemService(NotificationManager::class.java).notify(id, n)

    /** The silent notification ApprovalService runs under while it waits for events. */
    fun approver(context: Context): Notification {
        channels(context)
        return Notification.Builder(context, CH_APPROVER)
            .setSmallIcon(R.drawable.ic_stat_jarvis)
            .setContentTitle(context.getString(R.string.approver_title))
            .setContentText(context.getString(R.string.approver_text))
            .setOngoing(true)
            .build()
    }

    /**
     * The sticky notification of LiveService: one line per server from the [summary], or the
     * channel's description until the first one arrives. Its action asks LiveService to stop.
     */
    fun live(context: Context, summary: JSONObject?): Notification {
        channels(context)
        val cards = Servers.parse(summary)
        val text = if (cards.isEmpty()) context.getString(R.string.live_desc)
        else cards.joinToString("\n") {
            // An offline card has no figures: it says so with its error, as the server widget does.
            if (!it.ok) "${it.label.ifBlank { it.name }}: ${context.getString(R.string.server_offline)} — ${it.error}"
            else context.getString(R.string.live_text, it.label.ifBlank { it.name }, it.ramPct, it.diskPct, it.loadPct)
        }
        // The action asks LiveService, which posts this notification, to stop.
        val stop = PendingIntent.getService(
            context, 1,
            Intent(context, LiveService::class.java).setAction(LiveService.ACTION_STOP),
            FLAGS,
        )
        return Notification.Builder(context, CH_LIVE)
            .setSmallIcon(R.drawable.ic_stat_jarvis)
            .setContentTitle(context.getString(R.string.live_title))
            .setContentText(text.substringBefore('\n'))
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(tap(context, 1, open(context, null)))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setColor(context.getColor(R.color.p_accent))
            .addAction(Notification.Action.Builder(null, context.getString(R.string.live_turn_off), stop).build())
            .build()
    }

    /**
     * A notice from the server or a phone action's result. [key] names the notification, so a
     * later notice under the same key replaces it; a tap opens [conversation], a path of the web
     * app, or the app when there is none.
     */
    fun notice(context: Context, key: String, title: String, text: String, conversation: String?) {
        channels(context)
        val id = ("notice:$key").hashCode()
        post(context, id, Notification.Builder(context, CH_NOTICES)
            .setSmallIcon(R.drawable.ic_stat_jarvis)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(tap(context, id, open(context, conversation)))
            .setAutoCancel(true)
            .setColor(context.getColor(R.color.p_accent))
            .build())
    }

    /** A reminder that is due; [id] is the reminder's, so each shows once. */
    fun reminder(context: Context, id: Long, text: String) {
        channels(context)
        val n = ("reminder:$id").hashCode()
        post(context, n, Notification.Builder(context, CH_REMINDERS)
            .setSmallIcon(R.drawable.ic_stat_jarvis)
            .setContentTitle(context.getString(R.string.reminder_title))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(tap(context, n, open(context, null)))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setColor(context.getColor(R.color.p_accent))
            .build())
    }

    /**
     * An approval waiting for the owner; a tap opens ApproveActivity on it. It stays up until
     * ApproveActivity or the background events take it down ([cancelApproval]), so a tap that
     * answers nothing doesn't lose it.
     */
    fun approval(context: Context, a: Approvals.Approval) {
        channels(context)
        val n = approvalNotif(a.id)
        val open = Intent(context, ApproveActivity::class.java).putExtra(ApproveActivity.EXTRA_ID, a.id)
        post(context, n, Notification.Builder(context, CH_APPROVALS)
            .setSmallIcon(R.drawable.ic_stat_jarvis)
            .setContentTitle(context.getString(Approvals.titleRes(a)))
            .setContentText(listOf(a.agent, a.ip).filter { it.isNotBlank() }.joinToString(" · "))
            .setContentIntent(tap(context, n, open))
            .setColor(context.getColor(R.color.p_accent))
            .build())
    }

    /** The notification of approval [id], under which it was posted. */
    private fun approvalNotif(id: String) = ("approval:$id").hashCode()

    /** Takes down the notification of an approval that was answered or is gone. */
    fun cancelApproval(context: Context, id: String) =
        context.getSystemService(NotificationManager::class.java).cancel(approvalNotif(id))

    /** Extras are fixed when posted, so the PendingIntents need not be mutable. */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
