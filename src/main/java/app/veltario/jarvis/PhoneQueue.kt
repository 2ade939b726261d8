package app.veltario.jarvis

import android.content.Context
import org.json.JSONArray

// Handles the server's phone queue (actions and notices) and stores the trigger rules sent with it.
object PhoneQueue {

    private fun prefs(context: Context) =
        context.getSharedPreferences("automation", Context.MODE_PRIVATE)

    @Synchronized
    fun handle(context: Context, device: DeviceStore.Device, queue: JSONArray?, triggers: JSONArray?) {
        // Stored even when the queue is empty. It replaces the previous rules as a whole.
        if (triggers != null) prefs(context).edit().putString("triggers", triggers.toString()).apply()
        if (queue == null || queue.length() == 0) return

        // The set from getStringSet must not be modified, so a copy is edited and written back.
        val seen = prefs(context).getStringSet("seen", emptySet())!!.toMutableSet()
        val acked = ArrayList<Long>()
        // Every item is acked; only items not seen before are run.
        for (i in 0 until queue.length()) {
            val item = queue.optJSONObject(i) ?: continue
            // A missing id reads as 0, so all id-less items share one seen entry.
            val id = item.optLong("id"); acked.add(id)
            // Already-seen items are acked again but not rerun. This covers items redelivered
            // after a lost ack.
            if (!seen.add(id.toString())) continue
            // Mirror to the watch when the item is meant for it; any error is ignored so the
            // phone path below still runs.
            if (WatchBridge.forWatch(item)) try { WatchLink.forward(context, item) } catch (_: Throwable) {}
            when (item.optString("kind")) {
                "action" -> {
                    val s = PhoneActions.runAll(context, JSONArray().put(item), confirm = false)
                    // Posts a notice only for items marked auto that produced a non-empty result.
                    if (item.optBoolean("auto") && s.isNotEmpty())
                        Notifier.notice(context, "act$id", "Jarvis", s, null)
                }
                "notice" -> {
                    // The notification key is the path, or "n<id>" without one. The conversation
                    // is null when there is no path.
                    val key = item.optString("path").ifEmpty { "n$id" }
                    val title = item.optString("title", "Jarvis")
                    val text = item.optString("text")
                    val conversation = item.optString("path").ifEmpty { null }
                    Notifier.notice(context, key, title, text, conversation)
                }
            }
        }
        // Caps the stored ids at 300, the highest (latest), so the set cannot grow without bound.
        prefs(context).edit().putStringSet("seen", seen.sortedBy { it.toLongOrNull() ?: 0 }.takeLast(300).toSet()).apply()
        // Runs after seen is saved. If the ack fails, the items come back and are skipped as seen.
        try { Api.ackQueue(device, acked) } catch (_: Throwable) {}
    }

    // ---- triggers ----
    class Rule(val id: Long, val name: String, val apps: List<String>, val keywords: List<String>)

    fun rules(context: Context): List<Rule> {
        val raw = prefs(context).getString("triggers", null) ?: return emptyList()
        /**
         * Any malformed rule or entry discards the whole list rather than part of it.
         */
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A rule without apps matches any app. Keywords are lowercased to match the
                // lowercased body.
                Rule(o.getLong("id"), o.optString("name"),
                    (o.optJSONArray("apps") ?: JSONArray().put("any")).let { a -> (0 until a.length()).map { a.getString(it) } },
                    (o.optJSONArray("keywords") ?: JSONArray()).let { a -> (0 until a.length()).map { a.getString(it).lowercase() } })
            }
        } catch (_: Throwable) { emptyList() }
    }

    /** Debounce: true (and stamps) only if this rule hasn't fired in the last 10 minutes. */
    fun claim(context: Context, ruleId: Long): Boolean {
        val key = "fired.$ruleId"; val now = System.currentTimeMillis()
        // A rule that never fired reads 0 and passes. For example, a rule fired at 12:00 is
        // refused at 12:09 and allowed at 12:10.
        if (now - prefs(context).getLong(key, 0L) < 10 * 60_000L) return false
        prefs(context).edit().putLong(key, now).apply(); return true
    }

    /** Package → the trigger-rule app keyword (WhatsApp + native SMS/Gmail; everything else "other"). */
    fun appOf(pkg: String): String = when (pkg) {
        "com.whatsapp", "com.whatsapp.w4b" -> "whatsapp"
        "com.google.android.apps.messaging", "com.samsung.android.messaging", "com.android.mms" -> "sms"
        "com.google.android.gm" -> "gmail"
        else -> "other"
    }

    /** Pure match: first [rules] entry whose app-filter includes [app] and one of whose non-blank
     *  keywords occurs in the title+text; returns that rule and keyword. */
    fun match(rules: List<Rule>, app: String, title: String, text: String): Pair<Rule, String>? {
        val body = "$title $text".lowercase()
        for (r in rules) {
            // Order matters: the first matching rule wins, even if a later one also matches.
            if (!(r.apps.contains("any") || r.apps.contains(app))) continue
            // Blank keywords are skipped because an empty string occurs in every body.
            val kw = r.keywords.firstOrNull { it.isNotBlank() && body.contains(it) } ?: continue
            return r to kw
        }
        return null
    }

}
