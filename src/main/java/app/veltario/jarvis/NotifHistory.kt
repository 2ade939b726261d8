package app.veltario.jarvis

import android.content.Context
import java.time.ZoneId
import org.json.JSONObject

/**
 * The history settings (on/off and the apps whose notifications are kept), set from SetupActivity,
 * and the answers to the server's questions about the history.
 */
object NotifHistory {

    private fun prefs(context: Context) =
        context.getSharedPreferences("history", Context.MODE_PRIVATE)

    /** Off until the user turns it on: nothing is kept before that. */
    fun enabled(context: Context): Boolean = prefs(context).getBoolean("enabled", false)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("enabled", on).apply()
    }

    /** Package names of the chosen apps; only their notifications are kept (NotifFilter.chosen). */
    fun apps(context: Context): Set<String> = prefs(context).getStringSet("apps", emptySet())!!.toSet()

    fun setApps(context: Context, apps: Set<String>) {
        prefs(context).edit().putStringSet("apps", apps).apply()
    }

    /**
     * Answers the questions a wait reply carries (`questions`), each through Api.notifAnswer: the
     * matching items, or `error: "disabled"` while history is off. Blocking; called on the
     * background events' thread with the whole wait reply.
     */
    fun answer(context: Context, device: DeviceStore.Device, wait: JSONObject) {
        val queries = NotifQuery.parse(wait.optJSONArray("questions"))
        if (queries.isEmpty()) return
        val now = System.currentTimeMillis()
        val items = if (enabled(context)) NotifStore.get(context).items(NotifQuery.cutoff(now)) else null
        for (q in queries) {
            val body = if (items == null) NotifQuery.disabled()
                else NotifQuery.answer(NotifQuery.search(items, q, now), ZoneId.systemDefault())
            // One failed answer does not keep the others from being sent.
            try { Api.notifAnswer(device, q.id, body) } catch (_: Throwable) {}
        }
    }
}
