/*
 * Turns server alert JSON into Twin notifications and keeps track of those that stand for a
 * decision. The alert method picks a route by kind: a plain notice through post, or a full
 * decision notification through decision, which adds answer, undo and dismiss actions. Both routes
 * build through builder, which picks the channel, and both post under an id hashed from the alert
 * id. Answer and dismiss buttons send broadcasts to TwinAnswerReceiver and TwinDismissReceiver
 * with that id, so answered can later replace the same notification. Decision notifications also
 * store their id in preferences, so cancel can withdraw them later.
 */
package app.veltario.jarvis

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import org.json.JSONObject

/**
 * The Twin half of notifications: its channels, alerts that carry answer,
 * undo and dismiss actions, and the result of an answer given from the shade.
 */
object TwinNotify {

    /**
     * Channel ids are fixed once created. Creating one again only updates its name and
     * description, so the importance chosen in createChannels never changes for a user who already
     * has the channel.
     */
    const val CH_TWIN = "twin"
    const val CH_TWIN_DONE = "twin_done"
    const val CH_TWIN_QUIET = "twin_quiet"

    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_TWIN, context.getString(R.string.tw_ch), NotificationManager.IMPORTANCE_HIGH).apply {
                description = context.getString(R.string.tw_ch_desc)
                enableVibration(true)
            },
        )

        // Calm completions go to a channel of lower importance.
        nm.createNotificationChannel(
            NotificationChannel(
                CH_TWIN_DONE,
                context.getString(R.string.tw_ch_done),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = context.getString(R.string.tw_ch_desc) },
        )

        // Used during quiet hours.
        nm.createNotificationChannel(
            NotificationChannel(
                CH_TWIN_QUIET,
                context.getString(R.string.tw_ch_quiet),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = context.getString(R.string.tw_ch_desc) },
        )
    }

    /**
     * The flag is true for Indonesian, matched as both "id" and "in" because Java's Locale may
     * report the older code.
     */
    fun words(context: Context) =
        TwinWords(context.resources.configuration.locales[0].language.let { it == "in" || it == "id" })

    // Prefixed so alert ids do not collide with other notification ids.
    private fun notifId(alertId: Long): Int = ("alert$alertId").hashCode()

    /**
     * Take back the notification posted for this decision, if it is still up.
     */
    fun cancel(context: Context, decisionId: String) {
        // Reads the id that remember stored under the same preferences file and key format.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "d:$decisionId"
        val notif = prefs.getInt(key, 0)
        // Zero means no id was stored for this decision, for example one that only got a plain
        // notice.
        if (notif == 0) return
        runCatching {
            context.getSystemService(NotificationManager::class.java).cancel(notif)
        }
    }

    /**
     * One preferences file is shared by remember and cancel, keyed "d:" plus the decision id.
     */
    private const val PREFS = "twin_notify"

    /**
     * Only decision calls this, so cancel can withdraw decision notifications but not plain
     * notices that carry a subject.
     */
    private fun remember(context: Context, decisionId: String, notif: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt("d:$decisionId", notif).apply()
    }

    /**
     * @return true when handled. False leaves it to the caller, which keeps
     * this from having to know about any kind it has not been taught.
     */
    fun alert(context: Context, alert: JSONObject): Boolean {
        // A missing field reads as 0 or an empty string, so alerts without an id all share the
        // notification slot hashed from "alert0".
        val alertId = alert.optLong("id")
        val kind = alert.optString("kind")
        val message = alert.optString("message")
        val critical = alert.optString("severity") == "critical"

        // Without a stored device, false hands even Twin kinds back to the caller.
        val dev = DeviceStore(context).load() ?: return false
        val now = System.currentTimeMillis()

        // Only the kinds that look up a decision fetch the Twin's state.
        val state = when (kind) {
            "twin_decided", "twin_hold", "twin_ask" -> runCatching { Twin.state(Api.twinState(dev)) }.getOrNull()
            else -> null
        }

        // These kinds need no subject; each returns before the subject is read.
        when (kind) {
            "twin_digest" -> {
                post(context, alertId, context.getString(R.string.tw_n_digest), message, null, critical = false)
                return true
            }
            "twin_halt" -> {
                post(context, alertId, context.getString(R.string.tw_halted_title), message, null, critical = false)
                return true
            }
            "twin_decided" -> {
                // Keeps decisions still undoable that were delivered, or failing that created,
                // within the last hour. With now = 10,000,000, a deliveredAt of 7,000,000 passes
                // the cutoff of 6,400,000, and 6,000,000 does not. With neither timestamp the
                // value is 0, which never passes.
                val undoable = state?.decisions.orEmpty().filter {
                    Twin.undoable(it, now) && (it.deliveredAt ?: it.createdAt ?: 0L) > now - 3_600_000L
                }
                // Exactly one gets its own notification with an Undo button. Several get one
                // summary under the count.
                if (undoable.size == 1) {
                    decision(context, alertId, undoable[0], Twin.Notify.DONE, now)
                    return true
                }
                val title = if (undoable.isEmpty()) plainTitle(context, kind)
                else context.getString(R.string.tw_n_decided, undoable.size)
                // Decisions for which did returns null are skipped. If no lines remain, the
                // server's message is used.
                val body = undoable
                    .mapNotNull { words(context).did(it, now) }
                    .joinToString("\n")
                    .ifEmpty { message }
                post(context, alertId, title, body, "decisions", critical = false)
                return true
            }
        }

        // The alert row carries the decision's id as `subject`.
        val subject = alert.optString("subject")

        when (kind) {
            "twin_hold", "twin_ask" -> {
                // Searches asks before decisions and takes the first id match. A failed state
                // fetch leaves d null, which leads to the plain notice.
                val d = state?.run { (asks + decisions).firstOrNull { it.id == subject } }
                val route = d?.let { Twin.notifyKind(it, now) }
                // A decision already dismissed is consumed without posting anything.
                if (d != null && d.dismissed) return true
                if (d != null && route != null) {
                    decision(context, alertId, d, route, now)
                    return true
                }
                // No decision to act on: post the plain notice.
                val title = plainTitle(context, kind)
                // Passing the subject gives the notice dismiss actions, but only if it passes the
                // decision or order id check.
                post(context, alertId, title, message, "flight", critical, subject)
                return true
            }
            "twin_blocked" -> {
                val title = plainTitle(context, kind)
                post(context, alertId, title, message, "flight", critical, subject)
                return true
            }
            "twin_refusal" -> {
                val title = plainTitle(context, kind)
                // A refusal is always shown as critical and, having no subject, cannot be
                // dismissed from the shade.
                post(context, alertId, title, message, "flight", critical = true)
                return true
            }
        }
        // Only unknown kinds reach here.
        return false
    }

    /**
     * The else branch gives twin_halt its title and is also the fallback for any other kind.
     */
    private fun plainTitle(context: Context, kind: String) = context.getString(
        when (kind) {
            "twin_decided" -> R.string.tw_n_decided_plain
            "twin_hold" -> R.string.tw_owner_hold
            "twin_digest" -> R.string.tw_n_digest
            "twin_ask" -> R.string.tw_n_ask_plain
            "twin_blocked" -> R.string.tw_n_blocked
            "twin_refusal" -> R.string.tw_n_refusal_plain
            else -> R.string.tw_halted_title
        },
    )

    private fun builder(
        context: Context,
        title: String,
        body: String,
        tab: String?,
        critical: Boolean,
        // A completion is told, not asked, so it goes to the calmer channel.
        soft: Boolean,
    ): Notification.Builder {
        // The request code is hashed from title and tab, so two notifications with the same pair
        // share one PendingIntent.
        val open = PendingIntent.getActivity(
            context, (title + tab).hashCode(), TwinActivity.intent(context, tab), flags(),
        )
        // Critical alerts keep the high channel even in quiet hours. Otherwise quiet hours win
        // over soft, so a calm completion at night goes to the quiet channel.
        val channel = when {
            critical -> CH_TWIN
            Twin.quiet(System.currentTimeMillis()) -> CH_TWIN_QUIET
            soft -> CH_TWIN_DONE
            else -> CH_TWIN
        }
        return Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_jarvis)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setColor(context.getColor(if (critical) R.color.w_danger else R.color.w_accent))
    }

    /**
     * Attach the swipe-to-clear and its button to any Twin notification whose
     * server entry it stands for: a decision, or an autopilot order.
     */
    private fun dismissable(
        context: Context,
        b: Notification.Builder,
        decisionId: String,
        notif: Int,
    ) {
        // Ids that are neither a decision nor an order id get no swipe handler and no Dismiss
        // button.
        if (!Twin.validDecisionId(decisionId) && !Twin.validOrderId(decisionId)) return
        // The delete intent fires when the user swipes. The action string tells the receiver
        // whether it must cancel the notification itself.
        b.setDeleteIntent(dismissablePi(context, decisionId, notif, "app.veltario.jarvis.TWIN_SWIPED"))
        b.addAction(
            Notification.Action.Builder(
                null, context.getString(R.string.tw_dismiss),
                dismissablePi(context, decisionId, notif, "app.veltario.jarvis.TWIN_DISMISS"),
            ).build(),
        )
    }

    /**
     * The request code mixes action and id, so the swipe and button intents for one decision stay
     * distinct.
     */
    private fun dismissablePi(context: Context, decisionId: String, notif: Int, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            (action + decisionId).hashCode(),
            Intent(context, TwinDismissReceiver::class.java)
                .setAction(action)
                .putExtra(TwinDismissReceiver.EXTRA_ID, decisionId)
                .putExtra(TwinDismissReceiver.EXTRA_NOTIF, notif),
            flags(),
        )

    private fun post(
        context: Context, alertId: Long, title: String, body: String,
        tab: String?, critical: Boolean, decisionId: String? = null,
    ) {
        // Every non-critical notice is soft, so outside quiet hours it goes to the done channel.
        val b = builder(context, title, body, tab, critical, soft = !critical)
        if (decisionId != null) dismissable(context, b, decisionId, notifId(alertId))
        context.getSystemService(NotificationManager::class.java).notify(notifId(alertId), b.build())
    }

    private fun decision(
        context: Context, alertId: Long, d: Twin.Decision, kind: Twin.Notify, now: Long,
    ) {
        val tw = words(context)
        // A completion says what was done, anything else what is needed. A line
        // too long for the title is shown whole in the body; otherwise the body
        // carries the ask hint.
        val reason = (if (kind == Twin.Notify.DONE) tw.did(d, now) else null) ?: tw.needs(d, now)
        val title = TwinWords.clip(reason, 80)
        // A reason of 95 characters gets a clipped title and the full text as the body. A reason
        // of 50 characters fills the title, and the body shows the ask hint, or nothing.
        val body = if (reason.length > 80) reason else tw.askHint(d, now).orEmpty()
        val critical = Twin.critical(d)
        val b = builder(
            context, title, body,
            if (kind == Twin.Notify.DONE) "decisions" else "flight",
            critical, soft = kind == Twin.Notify.DONE,
        )
        when (kind) {
            Twin.Notify.ASK -> when {
                // A pull-only decision gets no answer buttons.
                d.pullOnly -> Unit
                else -> {
                    // Each option gets its own request code, so its n and label extras are not
                    // overwritten by the next option's. The receiver ignores n outside 1 to 9.
                    for (o in Twin.notifyOptions(d)) {
                        val pi = PendingIntent.getBroadcast(
                            context, ("ans" + d.id + o.n).hashCode(),
                            Intent(context, TwinAnswerReceiver::class.java)
                                .putExtra(TwinAnswerReceiver.EXTRA_ID, d.id)
                                .putExtra(TwinAnswerReceiver.EXTRA_N, o.n)
                                .putExtra(TwinAnswerReceiver.EXTRA_LABEL, o.label)
                                .putExtra(TwinAnswerReceiver.EXTRA_NOTIF, notifId(alertId)),
                            flags(),
                        )
                        // Only the button text is cut to 40 characters; the full label still
                        // travels in the extra.
                        b.addAction(Notification.Action.Builder(null, o.label.take(40), pi).build())
                    }
                    // The question's expiry retires the notification, so it no
                    // longer invites an answer the server would refuse.
                    d.askUntil?.let { if (it > now) b.setTimeoutAfter(it - now) }
                }
            }
            Twin.Notify.DONE -> {
                // Undo opens the app on the decision rather than acting from the shade.
                val tap = PendingIntent.getActivity(
                    context, ("undo" + d.id).hashCode(),
                    TwinActivity.intent(context, "decisions", d.id),
                    flags(),
                )
                b.addAction(Notification.Action.Builder(null, context.getString(R.string.tw_n_undo), tap).build())
            }
            else -> Unit
        }
        // Swipe is not Undo: clearing means "do not bring this back".
        dismissable(context, b, d.id, notifId(alertId))
        // This is stored before posting, so cancel can find the notification as soon as it is up.
        remember(context, d.id, notifId(alertId))
        context.getSystemService(NotificationManager::class.java).notify(notifId(alertId), b.build())
    }

    /**
     * The answer receiver's result, delivered as a notification so the tap
     * visibly leads somewhere.
     */
    fun answered(context: Context, notif: Int, text: String) {
        // Reuses the original notification's id, so the result replaces the question and drops its
        // buttons. It disappears after one minute.
        context.getSystemService(NotificationManager::class.java).notify(
            notif,
            Notification.Builder(context, CH_TWIN_DONE)
                .setSmallIcon(R.drawable.ic_stat_jarvis)
                .setContentTitle(text)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context, notif, TwinActivity.intent(context, "decisions"), flags(),
                    ),
                )
                .setAutoCancel(true).setOnlyAlertOnce(true).setTimeoutAfter(60_000L)
                .build(),
        )
    }

    /**
     * Immutable intents keep their extras as built. Update-current refreshes the extras when a
     * request code is reused.
     */
    private fun flags(): Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
