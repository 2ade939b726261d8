package app.veltario.jarvis

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Build
import android.text.SpannableStringBuilder
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Renders the home-screen widgets from the data saved in the "widgets" preferences and pushes
 *  them to every placed instance. */
object Widgets {

    /** Intent action: open an agent's page. */
    const val ACTION_CHAT_AGENT = "app.veltario.jarvis.CHAT_AGENT"
    /** The run arrow on an agent row: run, don't just open. */
    const val ACTION_RUN_AGENT = "app.veltario.jarvis.RUN_AGENT"

    /* Flags of the widget's own PendingIntents: update current, immutable. */
    private const val FLAGS =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /** The saved widget data. */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("widgets", Context.MODE_PRIVATE)

    /* ── Chat messages ── */

    /** Stores the last question and answer of a widget thread. Separate threads: talk and chat
     *  don't take each other's answers. The chat thread also appends them to its history. */
    fun saveExchange(context: Context, thread: String, question: String, reply: String) {
        prefs(context).edit().putString("$thread.q", question).putString("$thread.a", reply).apply()
        if (thread == "widget-chat") {
            // A history that is missing or doesn't parse counts as none. The exchange is then kept
            // only as the q/a pair, and the chat rows fall back to it.
            chatHistory(context)?.let { history ->
                saveChatHistory(context, history + exchange(question, reply))
                // saveChatHistory already repaints the chat widgets, so returning here avoids a
                // second push.
                return
            }
        }
        // Every thread except "widget-bicara", including "widget-chat" without a history, repaints
        // the chat widgets.
        update(context, if (thread == "widget-bicara") TalkWidget::class.java else ChatWidget::class.java)
    }

    fun question(context: Context, thread: String): String? = prefs(context).getString("$thread.q", null)

    fun reply(context: Context, thread: String): String? = prefs(context).getString("$thread.a", null)

    /* ── Server widget ── */

    /** Saves the server data together with the time it arrived. */
    fun saveServer(context: Context, s: JSONObject) {
        prefs(context).edit()
            .putString("server.json", s.toString())
            .putLong("server.at", System.currentTimeMillis())
            .apply()
    }

    /** The saved server data, null if there is none or it doesn't parse. */
    fun server(context: Context): JSONObject? =
        prefs(context).getString("server.json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** All servers in the saved data. */
    fun cards(context: Context) = Servers.parse(server(context))

    /** The server the small layouts show. */
    fun serverIndex(context: Context) = prefs(context).getInt("server.index", 0)

    /** Pages through the servers and repaints immediately. */
    fun pageServer(context: Context, delta: Int) {
        val count = cards(context).size
        // The page moves by delta from the stored index and goes through Servers.clamp with the
        // current count before it is saved.
        prefs(context).edit().putInt("server.index", Servers.clamp(serverIndex(context) + delta, count)).apply()
        update(context, ServerWidget::class.java)
    }

    fun serverAt(context: Context): Long = prefs(context).getLong("server.at", 0L)

    fun isLive(context: Context): Boolean = prefs(context).getBoolean("live", false)

    fun setLive(context: Context, on: Boolean) = prefs(context).edit().putBoolean("live", on).apply()

    /* ── Agents: which one the message button talks to ── */

    fun chatAgent(context: Context): Long = prefs(context).getLong("agents.chat", -1L)

    fun setChatAgent(context: Context, id: Long) {
        // An unchanged choice returns early and doesn't repaint.
        if (id == chatAgent(context)) return
        prefs(context).edit().putLong("agents.chat", id).apply()
        update(context, AgentsWidget::class.java)
    }

    /** Wipes all widget data and repaints every widget. */
    fun clear(context: Context) {
        // After a clear, the stored values read as their defaults: no chat agent (-1), server
        // index 0, live off, and no data.
        prefs(context).edit().clear().apply()
        updateAll(context)
    }

    /** The size variant to show: among the variants that fit into the space in both dimensions,
     *  the one closest to it. If nothing fits, the smallest by area. */
    fun pick(sizes: List<SizeF>, w: Float, h: Float): Int {
        /* Ceil: a fractional size still fits a variant it rounds up to. */
        val ceilW = Math.ceil(w.toDouble())
        val ceilH = Math.ceil(h.toDouble())
        var best = -1
        var closest = Float.MAX_VALUE
        // A variant fits when the rounded-up space is at least its size in both dimensions. Among
        // those, the smallest squared distance wins, and on a tie the earlier index is kept.
        // Example with the talk sizes and a 200×150 space: 40×40 scores 37700, 170×70 scores 7300
        // and 170×130 scores 1300, while 220×190 doesn't fit, so index 2 is chosen.
        sizes.forEachIndexed { i, s ->
            if (!(ceilW < s.width) && !(ceilH < s.height)) {
                // The distance uses the raw size, not the ceiling. At w = 169.4 the 170 wide
                // variant fits, with dw = -0.6.
                val dw = w - s.width; val dh = h - s.height
                val d = dw * dw + dh * dh
                if (d < closest) {
                    best = i
                    closest = d
                }
            }
        }
        if (best >= 0) return best
        // When nothing fits, the smallest area wins, and the first such index on a tie. An empty
        // list gives 0.
        return sizes.indices.minByOrNull { sizes[it].width * sizes[it].height } ?: 0
    }

    /** The size the launcher reports for this widget instance (min width, max height),
     *  null if it reports none. */
    private fun reportedSize(manager: AppWidgetManager, widgetId: Int): SizeF? {
        // If the options can't be read, the instance is treated as having no size, which leads to
        // the fallback variant.
        val opts = runCatching { manager.getAppWidgetOptions(widgetId) }.getOrNull() ?: return null
        // Min width with max height is the pair the launcher reports for portrait. Both values are
        // in dp, like the variant sizes.
        val w = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        // A missing option reads as 0, so either value being 0 counts as no reported size.
        return if (w > 0 && h > 0) SizeF(w.toFloat(), h.toFloat()) else null
    }

    /** One push, one place. From API 31 on all size variants go out at once and the launcher
     *  picks the one that fits; before that the variant is picked from the reported size, or the
     *  fallback when none is reported. */
    fun push(manager: AppWidgetManager, ids: IntArray, layouts: Layouts) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // One responsive RemoteViews serves every instance, because the launcher picks the
            // variant per instance.
            val views = layouts.responsive()
            ids.forEach { manager.updateAppWidget(it, views) }
        } else {
            ids.forEach { id ->
                val size = reportedSize(manager, id)
                // Before API 31 each instance gets a single variant, chosen from its own reported
                // size or from the fallback index.
                manager.updateAppWidget(
                    id,
                    if (size == null) layouts.sizes[layouts.fallback].second else layouts.at(size.width, size.height)
                )
            }
        }
    }

    /** Repaints every kind of widget. */
    fun updateAll(context: Context) {
        listOf(
            TalkWidget::class.java,
            ChatWidget::class.java,
            ServerWidget::class.java,
            AgentsWidget::class.java,
            SessionsWidget::class.java,
        ).forEach { update(context, it) }
    }

    /** The size variants of a widget kind. */
    fun layouts(context: Context, cls: Class<*>) = when {
        cls == TalkWidget::class.java -> talk(context)
        cls == ChatWidget::class.java -> chat(context)
        cls == AgentsWidget::class.java -> agents(context)
        cls == SessionsWidget::class.java -> sessions(context)
        else -> server(context, server(context), serverNote(context))
    }

    fun update(context: Context, cls: Class<*>) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, cls))
        // With no instance placed nothing is built, which also skips the list notification.
        if (ids.isEmpty()) return

        // push runs before the notification, so the list adapters of the new views are the ones
        // that reload their rows.
        push(manager, ids, layouts(context, cls))

        /* The list rows are read from the saved data, so they must be refreshed with every push. */
        listId(cls)?.let { manager.notifyAppWidgetViewDataChanged(ids, it) }
    }

    /** Whether the user has placed a server widget. */
    fun hasServerWidget(context: Context) =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, ServerWidget::class.java)).isNotEmpty()

    /** An activity start from a widget, in a new task. */
    private fun activity(context: Context, code: Int, intent: Intent) =
        PendingIntent.getActivity(context, code, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAGS)

    /**
     * Paired means the device store loads a non-null entry. Every builder above reads it fresh.
     */
    private fun paired(context: Context) = DeviceStore(context).load() != null

    /** One chat message row: own messages as plain text, Jarvis' replies rendered as markdown,
     *  attached files listed below. */
    fun chatItem(context: Context, m: WidgetData.Message) =
        RemoteViews(context.packageName, if (m.mine) R.layout.w_chat_item_me else R.layout.w_chat_item_jarvis).apply {
            // The file line starts with its own line break and is empty without files, so a
            // message without files gets no trailing newline.
            val files = if (m.files.isEmpty()) "" else
                "\n" + context.getString(R.string.files_attached, m.files.joinToString(", "))
            // Own messages are plain strings. Jarvis' replies keep the markdown spans, and the
            // file line is appended as plain text.
            setTextViewText(R.id.ci_text, if (m.mine) "${m.body}$files"
                else SpannableStringBuilder(Markdown.render(m.body)).append(files))
            // An empty fill-in intent is still needed: without it a row tap doesn't fire the
            // list's template.
            setOnClickFillInIntent(R.id.ci_root, Intent())
        }

    /* ── Chat widget: the held thread, oldest first ───────────────────── */

    /** The saved chat messages, oldest first; null if there is no history. */
    fun chatHistory(context: Context): List<WidgetData.Message>? =
        prefs(context).getString("chat.history", null)?.let { runCatching { WidgetData.parseMessages(JSONArray(it)) }.getOrNull() }

    /** Saves the chat history and repaints the chat widgets. */
    fun saveChatHistory(context: Context, messages: List<WidgetData.Message>) {
        prefs(context).edit().putString("chat.history", WidgetData.toJson(messages).toString()).apply()
        update(context, ChatWidget::class.java)
    }

    /** An exchange as messages: the question first, the answer behind it. */
    fun exchange(q: String?, a: String?): List<WidgetData.Message> =
        listOfNotNull(q?.let { WidgetData.Message("owner", it) }, a?.let { WidgetData.Message("jarvis", it) })

    /* ── Talk widget ─────────────────── */

    fun talk(context: Context) = talk(context, paired(context),
        question(context, "widget-bicara"), reply(context, "widget-bicara"))

    /** The talk widget from concrete values, without reading prefs. */
    fun talk(context: Context, paired: Boolean, q: String?, a: String?): Layouts {
        val target = if (paired) activity(context, 10, Intent(context, TalkActivity::class.java))
        else activity(context, 11, OpenActivity.intent(context, "chat"))

        // The pairing hint wins over everything. A held reply hides the talk hint.
        val idle = when {
            !paired -> context.getString(R.string.tap_to_pair)
            a != null -> null    /* the reply replaces the hint */
            else -> context.getString(R.string.talk_widget_hint)
        }

        /* The largest variant shows the exchange as a list. */
        fun listLayout(layout: Int): RemoteViews = talkBuild(context, idle, a, target, layout).apply {
            /* The hint stays as the empty view while the list holds nothing. */
            setTextViewText(R.id.t_reply, idle ?: "")
            // t_reply was just reset to the hint because talkBuild put the rendered reply there.
            // In this variant the exchange shows as list rows, and t_reply serves only as the
            // list's empty view.
            setRemoteAdapter(R.id.t_list, WidgetRowsService.intent(context, "talk"))
            setEmptyView(R.id.t_list, R.id.t_reply)
            setPendingIntentTemplate(R.id.t_list, template(context, 12, Intent(context, TalkActivity::class.java)))
        }

        return Layouts(listOf(
            SizeF(40f, 40f) to talkBuild(context, idle, a, target, R.layout.w_talk_s),
            SizeF(170f, 70f) to talkBuild(context, idle, a, target, R.layout.w_talk_m),
            SizeF(170f, 130f) to talkBuild(context, idle, a, target, R.layout.w_talk_m2),
            SizeF(220f, 190f) to listLayout(R.layout.w_talk_l),
        ), fallback = 1)
    }

    private fun talkBuild(context: Context, idle: String?, a: String?, target: PendingIntent, layout: Int) =
        RemoteViews(context.packageName, layout).apply {
            // Idle is null only when the reply is non-null (see idle above), so the a!! here
            // cannot meet a null while idle and the reply are passed together as built in talk.
            setTextViewText(R.id.t_reply, idle ?: Markdown.render(a!!))
            /* The background is the button: a large target on every size. */
            setOnClickPendingIntent(android.R.id.background, target)
            setOnClickPendingIntent(R.id.t_mic, target)
            setOnClickPendingIntent(R.id.t_btn, target)
        }

    /* ── Chat widget: small, medium and large; every tap opens the chat ── */
    fun chat(context: Context): Layouts = chat(context, paired(context))

    /** The chat widget from concrete values, without reading prefs. */
    fun chat(context: Context, paired: Boolean): Layouts {
        // Codes 20 and 21 keep the paired and unpaired targets apart, as do 22 and 23 for the list
        // templates.
        val (intent, code) = if (paired)
            Intent(context, ChatActivity::class.java) to 20 else OpenActivity.intent(context, "chat") to 21
        val target = activity(context, code, intent)

        return Layouts(listOf(
            SizeF(100f, 40f) to chatBuild(context, paired, target, R.layout.w_chat_s),
            SizeF(140f, 110f) to chatBuild(context, paired, target, R.layout.w_chat_m),
            SizeF(220f, 210f) to chatBuild(context, paired, target, R.layout.w_chat_l),
        ), fallback = 1)
    }

    private fun chatBuild(context: Context, paired: Boolean, target: PendingIntent, layout: Int) =
        RemoteViews(context.packageName, layout).apply {
            setTextViewText(R.id.c_empty, context.getString(
                if (paired) R.string.chat_widget_hint else R.string.tap_to_pair))
            setOnClickPendingIntent(android.R.id.background, target)
            setOnClickPendingIntent(R.id.c_input, target)
            setOnClickPendingIntent(R.id.c_send, target)
            /* Every size but the smallest shows the conversation as a list. */
            if (layout != R.layout.w_chat_s) {
                setRemoteAdapter(R.id.c_list, WidgetRowsService.intent(context, "chat"))
                /* The hint is the empty state until the first message comes in. */
                setEmptyView(R.id.c_list, R.id.c_empty)
                /* Template: a tap on the list only opens the chat. */
                setPendingIntentTemplate(R.id.c_list, if (paired)
                    template(context, 22, Intent(context, ChatActivity::class.java))
                else template(context, 23, OpenActivity.intent(context, "chat")))
            }
        }

    /** Template for list rows: mutable, so the rows' fill-in intents can add their extras. */
    private fun template(context: Context, code: Int, intent: Intent) =
        PendingIntent.getActivity(context, code, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

    /* ── Server widget ── */

    /** The header title: the overall health, plural with several servers; the pairing hint when not paired. */
    fun serverTitle(context: Context, paired: Boolean, cards: List<Servers.Card>): String {
        val multi = cards.size > 1
        // Health is looked at only while paired. UNKNOWN gets the plain title whatever the server
        // count.
        val health = if (paired) Servers.overall(cards) else null
        return context.getString(when (health) {
            null -> R.string.server_title_pair
            Servers.Health.ALARM -> if (multi) R.string.servers_title_alarm else R.string.server_title_alarm
            Servers.Health.WARN -> if (multi) R.string.servers_title_warn else R.string.server_title_warn
            Servers.Health.UNKNOWN -> R.string.server_title
            Servers.Health.OK -> if (multi) R.string.servers_healthy else R.string.server_healthy
        })
    }

    /** The dot drawable of a health state. */
    fun dot(h: Servers.Health): Int = when (h) {
        Servers.Health.ALARM -> R.drawable.w_dot_danger
        Servers.Health.WARN -> R.drawable.w_dot_warn
        Servers.Health.UNKNOWN -> R.drawable.w_dot_muted
        Servers.Health.OK -> R.drawable.w_dot_ok
    }

    /** The line under the meters: containers, free disk and, on the local server, the backup age. */
    fun serverLine(context: Context, c: Servers.Card): String = buildList {
        add(context.getString(R.string.server_containers, c.running, c.total))
        add(context.getString(R.string.server_free, c.diskFreeGb))
        if (c.isLocal) {
            val backupAgeH = c.backupAgeH
            add(when {
                backupAgeH == null -> context.getString(R.string.backup_none)
                // Under one hour reads as recent. Longer ages are cut to whole hours, so 5.9 shows
                // as 5.
                backupAgeH < 1.0 -> context.getString(R.string.backup_recent)
                else -> context.getString(R.string.backup_hours, backupAgeH.toInt())
            })
        }
    }.joinToString(" · ")

    /** The problem block as ONE string, one line per problem. */
    fun serverProblems(context: Context, c: Servers.Card) =
        Servers.problemLines(c) { context.getString(R.string.server_problem, it) }.joinToString("\n")

    /** The in-app address of a server. */
    fun serverPath(c: Servers.Card): String = "/app#server/${c.name}"

    /** One server card of the list; its tap opens that server via the fill-in intent. */
    fun serverItem(context: Context, c: Servers.Card) =
        RemoteViews(context.packageName, R.layout.w_server_item).apply {
            val health = Servers.health(c)
            setInt(R.id.sc_root, "setBackgroundResource",
                if (health == Servers.Health.ALARM) R.drawable.w_card_alarm else R.drawable.w_card)
            setImageViewResource(R.id.sc_dot, dot(health))
            setTextViewText(R.id.sc_label, Servers.label(c, context.getString(R.string.server_this)))
            setTextViewText(R.id.sc_uptime,
                if (c.ok && c.uptime.isNotBlank())
                    context.getString(R.string.server_uptime, c.uptime) else "")
            // The meters and the container line share one visibility: both show only while the
            // server is ok.
            val meters = if (c.ok) View.VISIBLE else View.GONE
            setViewVisibility(R.id.sc_meters, meters)
            setViewVisibility(R.id.sc_offline, if (c.ok) View.GONE else View.VISIBLE)
            setViewVisibility(R.id.sc_cont, meters)
            // Problems are listed only for a reachable server. An empty text hides the block
            // entirely.
            val issues = if (c.ok) serverProblems(context, c) else ""
            setTextViewText(R.id.sc_problems, issues)
            setViewVisibility(R.id.sc_problems, if (issues.isEmpty()) View.GONE else View.VISIBLE)
            if (c.ok) {
                // Meters are set only for a reachable server, because the meter rows are hidden
                // otherwise.
                meter(this, context, R.id.sc_ram_bar, R.id.sc_ram_val, c.ramPct, "${c.ramPct}%")
                meter(this, context, R.id.sc_swap_bar, R.id.sc_swap_val, c.swapPct, "${c.swapPct}%")
                meter(this, context, R.id.sc_disk_bar, R.id.sc_disk_val, c.diskPct, "${c.diskPct}%")
                // Locale.US keeps a decimal point on every device, and %.1f rounds, so a load of
                // 0.456 shows as "0.5".
                meter(this, context, R.id.sc_load_bar, R.id.sc_load_val, c.loadPct,
                    String.format(Locale.US, "%.1f", c.load))
                setTextViewText(R.id.sc_cont, serverLine(context, c))
            } else {
                setTextViewText(R.id.sc_offline_title, context.getString(R.string.server_offline))
                setTextViewText(R.id.sc_offline_error, c.error)
                /* Offline shows the reason only. */
                setTextViewText(R.id.sc_cont, "")
            }
            /* The deep link rides in the fill-in intent, so each card opens its own server. */
            setOnClickFillInIntent(R.id.sc_root, Intent().putExtra("next", serverPath(c)))
        }

    /** The server widget from the given data and note plus the saved flags; without a note the
     *  time stamp shows. */
    fun server(context: Context, s: JSONObject?, note: String?): Layouts {
        // When unpaired, the cards stay empty whatever the saved data holds, so no server data
        // shows before pairing.
        val paired = this.paired(context)
        val live = isLive(context)
        return server(
            context, paired,
            if (paired) Servers.parse(s) else emptyList(),
            live = live, time = note ?: serverStamp(context, live), index = serverIndex(context),
        )
    }

    /** The server widget builder: data and flags as parameters. */
    fun server(
        context: Context, paired: Boolean, cards: List<Servers.Card>,
        live: Boolean, time: String, index: Int,
    ): Layouts {
        val overall = if (paired) Servers.overall(cards) else Servers.Health.UNKNOWN
        val refresh = PendingIntent.getBroadcast(
            context, 30,
            Intent(context, ServerWidget::class.java).setAction("app.veltario.jarvis.SERVER_REFRESH"), FLAGS)
        val openServer = activity(context, 31,
            OpenActivity.intent(context, if (paired) "server" else "chat"))
        /* Template of the server list; each card adds its own deep link. */
        val openList = PendingIntent.getActivity(
            context, 33, OpenActivity.intent(context, "server").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        // The live toggle starts LiveService as a foreground service and not as a broadcast.
        val liveToggle = PendingIntent.getForegroundService(
            context, 32,
            Intent(context, LiveService::class.java).setAction("app.veltario.jarvis.LIVE_TOGGLE"), FLAGS)
        val title = serverTitle(context, paired, cards)
        // The list-loading text shows only while paired with cards held. It is the empty view
        // until the row source fills the list.
        val loading = context.getString(when {
            !paired -> R.string.server_open_app_to_pair
            cards.isEmpty() -> R.string.server_no_data
            else -> R.string.server_loading_list   /* empty state until the list is filled */
        })
        // Order doesn't decide the choice, because pick works by fit and distance. A 120×60 space
        // gets the strip, since the 100×100 variant is too tall. The fallback index 2 is the
        // medium list.
        return Layouts(listOf(
            SizeF(100f, 100f) to serverSmall(context, index, cards, overall, title, time,
                live, refresh, openServer, liveToggle, R.layout.w_server_s),
            SizeF(100f, 40f) to serverSmall(context, index, cards, overall, title, time,
                live, refresh, openServer, liveToggle, R.layout.w_server_strip),
            SizeF(220f, 120f) to serverList(context, loading, openList, overall, title, time,
                live, refresh, openServer, liveToggle, R.layout.w_server_m),
            SizeF(220f, 250f) to serverList(context, loading, openList, overall, title, time,
                live, refresh, openServer, liveToggle, R.layout.w_server_l),
        ), fallback = 2)
    }

    private fun serverHeader(
        views: RemoteViews, overall: Servers.Health, title: String,
        context: Context, time: String, live: Boolean,
        refresh: PendingIntent, open: PendingIntent, liveToggle: PendingIntent,
    ) {
        // The header shows an ok dot for UNKNOWN, unlike dot(), which gives the muted one. The
        // list cards keep the muted dot.
        views.setImageViewResource(
            R.id.s_dot,
            if (overall == Servers.Health.UNKNOWN) R.drawable.w_dot_ok else dot(overall),
        )
        views.setTextViewText(R.id.s_title, title)
        views.setTextColor(R.id.s_title, context.getColor(
            when (overall) {
                Servers.Health.ALARM -> R.color.w_danger_text
                Servers.Health.WARN -> R.color.w_warn_text
                else -> R.color.w_on_surface
            }
        ))
        views.setTextViewText(R.id.s_time, time)
        /* The running state shows itself: badge and button together. */
        views.setViewVisibility(R.id.s_live, if (live) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.s_btn_live, context.getString(if (live) R.string.live_on else R.string.live))
        // A tap anywhere outside the buttons sends the refresh broadcast. The buttons and the live
        // badge take their own targets.
        views.setOnClickPendingIntent(android.R.id.background, refresh)
        views.setOnClickPendingIntent(R.id.s_btn_open, open)
        views.setOnClickPendingIntent(R.id.s_btn_live, liveToggle)
        views.setOnClickPendingIntent(R.id.s_live, liveToggle)
    }

    /** The small layouts show the selected server; with several servers they name it and show
     *  paging arrows. */
    private fun serverSmall(
        context: Context, index: Int, cards: List<Servers.Card>, overall: Servers.Health,
        title: String, time: String, live: Boolean,
        refresh: PendingIntent, open: PendingIntent, liveToggle: PendingIntent, layout: Int,
    ): RemoteViews = RemoteViews(context.packageName, layout).apply {
        serverHeader(this, overall, title, context, time, live, refresh, open, liveToggle)
        // The index is passed through Servers.clamp against the current number of cards, so a
        // stored index is checked against the list as it is now. The card is null when there are
        // no cards.
        val pageIndex = Servers.clamp(index, cards.size)
        val card = cards.getOrNull(pageIndex)
        val paging = cards.size > 1
        // Only with several servers do the title and dot name the shown server. A single server
        // keeps the overall title and dot from the header.
        if (card != null && paging) {
            setTextViewText(R.id.s_title, Servers.label(card, context.getString(R.string.server_this)))
            setImageViewResource(R.id.s_dot, dot(Servers.health(card)))
        }
        // A dash stands in when there is no card or the server is offline.
        setTextViewText(R.id.s_ram_big, if (card == null || !card.ok) "—" else "${card.ramPct}%")
        setTextViewText(R.id.s_disk_big, if (card == null || !card.ok) "—" else "${card.diskPct}%")
        setViewVisibility(R.id.s_nav, if (paging) View.VISIBLE else View.GONE)
        // An offline server shows the offline text in place of the page count, for example "2/3".
        setTextViewText(R.id.s_page, when {
            card != null && !card.ok -> context.getString(R.string.server_offline)
            else -> "${pageIndex + 1}/${cards.size}"
        })
        // Paging goes through broadcasts to the widget provider, codes 34 and 35, apart from the
        // refresh broadcast's 30.
        setOnClickPendingIntent(R.id.s_prev, PendingIntent.getBroadcast(
            context, 34,
            Intent(context, ServerWidget::class.java).setAction("app.veltario.jarvis.SERVER_PREV"), FLAGS))
        setOnClickPendingIntent(R.id.s_next, PendingIntent.getBroadcast(
            context, 35,
            Intent(context, ServerWidget::class.java).setAction("app.veltario.jarvis.SERVER_NEXT"), FLAGS))
    }

    /** The medium and large layouts show all servers as a list, filled from the saved data. */
    private fun serverList(
        context: Context, loading: String, openList: PendingIntent,
        overall: Servers.Health, title: String, time: String, live: Boolean,
        refresh: PendingIntent, open: PendingIntent, liveToggle: PendingIntent, layout: Int,
    ): RemoteViews = RemoteViews(context.packageName, layout).apply {
        serverHeader(this, overall, title, context, time, live, refresh, open, liveToggle)
        setRemoteAdapter(R.id.s_list, WidgetRowsService.intent(context, "servers"))
        setEmptyView(R.id.s_list, R.id.s_empty)
        setTextViewText(R.id.s_empty, loading)
        setPendingIntentTemplate(R.id.s_list, openList)
    }

    /** The time of the last server data, with seconds while live; empty if there is none yet. */
    fun serverStamp(context: Context, live: Boolean = isLive(context)): String {
        val at = serverAt(context)
        // Zero means no server data has ever been saved. It also follows a clear.
        if (at == 0L) return ""
        val pattern = context.getString(if (live) R.string.time_pattern_seconds else R.string.time_pattern)
        // Locale.US keeps the digits independent of the device language. The time zone is the
        // device's.
        return SimpleDateFormat(pattern, Locale.US).format(Date(at))
    }

    /** The note shown instead of the time stamp, if any. */
    fun serverNote(context: Context): String? = prefs(context).getString("server.note", null)

    /** A progress bar with its label; from API 31 on tinted by level. */
    private fun meter(views: RemoteViews, context: Context, bar: Int, value: Int, pct: Int, label: String) {
        // The bar is clamped to 0..100, but the label keeps the raw value. A pct of 120 shows a
        // full bar with the label "120%".
        views.setProgressBar(bar, 100, pct.coerceIn(0, 100), false)
        views.setTextViewText(value, label)
        // Tinting a RemoteViews progress bar through setColorStateList needs API 31. Older devices
        // keep the layout's tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setColorStateList(
            bar, "setProgressTintList", ColorStateList.valueOf(context.getColor(
                when {
                    // The thresholds use the raw pct: 95 and 120 are danger, 85 is warn, and 79 is
                    // normal fill.
                    pct >= 90 -> R.color.w_danger       /* critical */
                    pct >= 80 -> R.color.w_warn         /* warning  */
                    else -> R.color.w_meter_fill        /* normal   */
                }
            )),
        )
    }

    /** New server data: saves it (if any) and the note, then repaints all server widgets and their lists. */
    fun showServer(context: Context, s: JSONObject?, note: String? = null) {
        s?.let { saveServer(context, it) }
        // This always writes the note. A null note removes the key, so the time stamp shows again
        // once a later push comes without a note.
        prefs(context).edit().putString("server.note", note).apply()
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, ServerWidget::class.java))
        if (ids.isNotEmpty()) {
            // Without new data the saved data is shown again, so only the note or time stamp
            // changes. The list is notified here directly because this path doesn't go through
            // update.
            push(manager, ids, server(context, s ?: server(context), note))
            manager.notifyAppWidgetViewDataChanged(ids, R.id.s_list)
        }
    }

    /* ── Agent widget: who works, who is waiting for approval ─────────────── */

    /** Saves a full agent list and repaints. */
    fun showAgents(context: Context, list: JSONArray) {
        /* Full refresh: the clock for the next one starts now. */
        prefs(context).edit().putString("agents.json", list.toString())
            .putLong("agents.full.at", System.currentTimeMillis()).apply()
        update(context, AgentsWidget::class.java)
    }

    /** Merges a brief agent list over the held one and repaints.
     *  Returns whether a full fetch is due. */
    @Throws(JSONException::class)
    fun briefAgents(context: Context, brief: JSONArray): Boolean {
        // The held list is read before the merged list is written, so agentsFullDue judges the old
        // list and not the merged one. An unparseable held list is passed on as null.
        val held = prefs(context).getString("agents.json", null)?.let { runCatching { JSONArray(it) }.getOrNull() }
        prefs(context).edit().putString("agents.json", WidgetData.mergeAgents(held, brief).toString()).apply()
        update(context, AgentsWidget::class.java)
        return WidgetData.agentsFullDue(held, brief,
            prefs(context).getLong("agents.full.at", 0L), System.currentTimeMillis())
    }

    /** The saved agents, parsed — null while nothing has been fetched yet. */
    fun agentList(context: Context): List<Agents.Agent>? =
        prefs(context).getString("agents.json", null)
            ?.let { runCatching { Agents.parseList(JSONArray(it)) }.getOrNull() }

    /** An enabled agent that isn't approved and isn't running waits for approval. */
    fun needsApproval(a: Agents.Agent): Boolean =
        !a.approved && a.enabled && Agents.state(a) != Agents.State.RUNNING

    /** Dot drawable of an agent: a ring while it waits for approval, else by state. */
    fun dot(a: Agents.Agent): Int =
        if (needsApproval(a)) R.drawable.w_dot_ring else when (Agents.state(a)) {
            Agents.State.RUNNING -> R.drawable.w_dot_accent
            Agents.State.DONE -> R.drawable.w_dot_ok
            Agents.State.ERROR -> R.drawable.w_dot_danger
            Agents.State.IDLE -> R.drawable.w_dot_muted
        }

    fun infoColor(context: Context, a: Agents.Agent): Int =
        context.getColor(if (needsApproval(a)) R.color.w_warn_text else when (Agents.state(a)) {
            Agents.State.RUNNING -> R.color.w_accent
            Agents.State.ERROR -> R.color.w_danger_text
            else -> R.color.w_muted
        })

    /** The agents widget from the saved state. */
    fun agents(context: Context): Layouts = agents(context, paired(context), agentList(context), chatAgent(context))

    /** The intent of one agent's page; run starts the agent, compose opens it ready to write. */
    fun agentIntent(context: Context, agentId: Long, run: Boolean = false, compose: Boolean = false): Intent =
        agentExtras(Intent(context, AgentActivity::class.java), agentId, run, compose)

    /** The agent extras — on a full intent or on a row's fill-in intent. */
    private fun agentExtras(intent: Intent, agentId: Long, run: Boolean = false, compose: Boolean = false): Intent =
        intent.setAction(if (run) ACTION_RUN_AGENT else ACTION_CHAT_AGENT)
            .putExtra("agent_id", agentId).putExtra("run", run).putExtra("compose", compose)

    /** The info line: the approval hint, or the status, optionally with its time. */
    fun agentInfo(context: Context, a: Agents.Agent, includeTime: Boolean): String {
        // The approval hint replaces the status entirely.
        if (needsApproval(a)) return context.getString(R.string.agent_approve_short)
        val status = context.getString(Agents.statusRes(a))
        // A blank time is dropped, so no dangling " · " is left behind.
        return if (includeTime) listOf(status, a.whenText).filter { it.isNotBlank() }.joinToString(" · ") else status
    }

    /** A list row: the row opens the agent, the arrow runs it. */
    fun agentItem(context: Context, a: Agents.Agent, includeTime: Boolean) =
        RemoteViews(context.packageName, R.layout.w_agents_item_l).apply {
            setImageViewResource(R.id.ai_dot, dot(a))
            setTextViewText(R.id.ai_name, a.name)
            setTextViewText(R.id.ai_info, agentInfo(context, a, includeTime))
            setTextColor(R.id.ai_info, infoColor(context, a))
            // The template intent carries no action, so each fill-in's action is kept when the row
            // is tapped. The row opens the agent with ACTION_CHAT_AGENT, and the arrow runs it
            // with ACTION_RUN_AGENT.
            setOnClickFillInIntent(R.id.ai_root, agentExtras(Intent(), a.id))
            setOnClickFillInIntent(R.id.ai_run, agentExtras(Intent(), a.id, run = true))
        }

    /** The agents widget from concrete data, without reading prefs. */
    fun agents(context: Context, paired: Boolean, list: List<Agents.Agent>?, chatId: Long): Layouts {
        val openGrid = if (paired)
            activity(context, 40, Intent(context, AgentActivity::class.java))
        else activity(context, 41, OpenActivity.intent(context, "chat"))
        val chatTarget = if (paired) WidgetData.chatTarget(list ?: emptyList(), chatId) else null
        // Without a chat target the message button falls back to the agent page, but it is hidden
        // in that case.
        val message = chatTarget?.let {
            /* compose = opens the agent ready to write. */
            activity(context, 46, agentIntent(context, it, compose = true))
        } ?: openGrid
        // The count is made even when unpaired, but the count text shows only while paired.
        val running = (list ?: emptyList()).count { Agents.state(it) == Agents.State.RUNNING }
        /* One state text per reason. */
        val idle = context.getString(when { !paired -> R.string.tap_to_pair
            list == null -> R.string.agents_loading      /* never fetched yet */
            // A non-empty list also gets the loading text. It shows only as the empty view while
            // the row source fills the list.
            list.isEmpty() -> R.string.agents_none_widget
            else -> R.string.agents_loading
        })
        /* Rows only while paired and a list is held. */
        val items = if (paired) list ?: emptyList() else emptyList()

        /* The list layouts: header plus the rows from the row source. */
        fun listLayout(layout: Int): RemoteViews = RemoteViews(context.packageName, layout).apply {
            setTextViewText(R.id.a_count, if (paired && running > 0)
                context.getString(R.string.agents_running_count, running) else "")
            setViewVisibility(R.id.a_msg, if (chatTarget != null) View.VISIBLE else View.GONE)
            setOnClickPendingIntent(R.id.a_msg, message)
            setOnClickPendingIntent(android.R.id.background, openGrid)
            /* The idle line is the empty state. */
            setTextViewText(R.id.a_empty, idle)
            setRemoteAdapter(R.id.a_list, WidgetRowsService.intent(context, "agents-l"))
            setEmptyView(R.id.a_list, R.id.a_empty)
            setPendingIntentTemplate(R.id.a_list, template(context, 44, Intent(context, AgentActivity::class.java)))
        }

        /* The small layout has two fixed rows. */
        fun sLayout(): RemoteViews = RemoteViews(context.packageName, R.layout.w_agents_s).apply {
            setTextViewText(R.id.a_count, if (paired && running > 0)
                context.getString(R.string.agents_running_count, running) else "")
            setViewVisibility(R.id.a_msg, if (chatTarget != null) View.VISIBLE else View.GONE)
            setOnClickPendingIntent(R.id.a_msg, message)
            setOnClickPendingIntent(android.R.id.background, openGrid)
            setTextViewText(R.id.a_empty, idle)
            // The empty line shows only when there are no rows. Agents past the two fixed rows are
            // not shown in the small layout.
            setViewVisibility(R.id.a_empty, if (items.isEmpty()) View.VISIBLE else View.GONE)

            for ((i, row) in ROWS.withIndex()) {
                val a = items.getOrNull(i)
                // Rows with no agent are hidden, so a single agent leaves the second row gone.
                setViewVisibility(row.row, if (a != null) View.VISIBLE else View.GONE)
                if (a != null) {
                    setImageViewResource(row.dot, dot(a))
                    setTextViewText(row.name, a.name)
                    // The row intents differ only in their extras. The request codes 42+i here and
                    // 47+i below keep them apart, because with FLAG_UPDATE_CURRENT two
                    // PendingIntents with the same code and the same action and component share
                    // one entry, and the later one's extras would replace the earlier one's. With
                    // two rows the codes are 42, 43, 47 and 48, clear of 44 and 46.
                    setOnClickPendingIntent(row.run,
                        activity(context, 42 + i, agentIntent(context, a.id, run = true)))
                    setOnClickPendingIntent(row.row,
                        activity(context, 47 + i, agentIntent(context, a.id)))
                }
            }
        }

        return Layouts(listOf(
            SizeF(110f, 70f) to sLayout(),
            SizeF(140f, 150f) to listLayout(R.layout.w_agents_n),
            SizeF(240f, 130f) to listLayout(R.layout.w_agents_m),
            SizeF(250f, 220f) to listLayout(R.layout.w_agents_l),
        ), fallback = 2)
    }

    /* ── Session widget ────────────── */

    /** The saved sessions, parsed — null while nothing has been fetched yet. */
    fun sessionList(context: Context): List<Sessions.Session>? =
        prefs(context).getString("sessions.json", null)
            ?.let { runCatching { Sessions.parseList(JSONArray(it)) }.getOrNull() }

    /** Saves a full session list and repaints. */
    fun showSessions(context: Context, list: JSONArray) {
        /* Full refresh: the clock for the next one starts now. */
        prefs(context).edit().putString("sessions.json", list.toString())
            .putLong("sessions.full.at", System.currentTimeMillis()).apply()
        update(context, SessionsWidget::class.java)
    }

    /** Merges a brief session list over the held one and repaints.
     *  Returns whether a full fetch is due. */
    fun briefSessions(context: Context, brief: JSONArray): Boolean {
        val held = prefs(context).getString("sessions.json", null)?.let { runCatching { JSONArray(it) }.getOrNull() }
        prefs(context).edit().putString("sessions.json", WidgetData.mergeSessions(held, brief).toString()).apply()
        update(context, SessionsWidget::class.java)
        // Unlike the agents, the due check here gets only the brief list and the time of the last
        // full fetch.
        return WidgetData.sessionsFullDue(brief,
            prefs(context).getLong("sessions.full.at", 0L), System.currentTimeMillis())
    }

    /** Dot drawable of a session, by the tone of its status. */
    fun dot(s: Sessions.Session): Int = when (Sessions.tone(s.status)) {
        Sessions.Tone.ATTENTION -> R.drawable.w_dot_warn
        Sessions.Tone.RUNNING -> R.drawable.w_dot_accent
        Sessions.Tone.ERROR -> R.drawable.w_dot_danger
        Sessions.Tone.DONE -> R.drawable.w_dot_ok
        Sessions.Tone.IDLE -> R.drawable.w_dot_muted
    }

    fun infoColor(context: Context, s: Sessions.Session): Int =
        context.getColor(when (Sessions.tone(s.status)) {
            Sessions.Tone.ATTENTION -> R.color.w_warn_text
            Sessions.Tone.RUNNING -> R.color.w_accent
            Sessions.Tone.ERROR -> R.color.w_danger_text
            else -> R.color.w_muted
        })

    /** The sessions widget from the saved state. */
    fun sessions(context: Context): Layouts = sessions(context, paired(context), sessionList(context))

    /** The info line: the status in plain words, optionally with the detail. */
    fun sessionInfo(context: Context, s: Sessions.Session, includeTime: Boolean): String {
        val status = Sessions.statusLabel(s) { context.getString(it) }
        return if (includeTime) listOf(status, s.detail).filter { it.isNotBlank() }.joinToString(" · ") else status
    }

    private fun sessionExtras(intent: Intent, s: Sessions.Session) =
        intent.setAction("app.veltario.jarvis.SHOW_SESSION")
            .putExtra("session_key", s.key).putExtra("session_host", s.host)

    /** A list row: tapping opens the session; the time shows only with includeTime. */
    fun sessionItem(context: Context, s: Sessions.Session, includeTime: Boolean) =
        RemoteViews(context.packageName, R.layout.w_sessions_item_l).apply {
            setImageViewResource(R.id.si_dot, dot(s))
            setTextViewText(R.id.si_label, Sessions.plainLabel(s))
            setTextViewText(R.id.si_info, sessionInfo(context, s, includeTime))
            setTextColor(R.id.si_info, infoColor(context, s))
            // Without includeTime, si_time is not set, so the row keeps the layout's own text.
            if (includeTime) setTextViewText(R.id.si_time,
                Approvals.clock(s.updated, ZoneId.systemDefault(), context.getString(R.string.time_pattern)))
            setOnClickFillInIntent(R.id.si_root, sessionExtras(Intent(), s))
        }

    /** The sessions widget from concrete data, without reading prefs. */
    fun sessions(context: Context, paired: Boolean, list: List<Sessions.Session>?): Layouts {
        val openGrid = if (paired)
            activity(context, 60, Intent(context, SessionActivity::class.java))
        else activity(context, 61, OpenActivity.intent(context, "chat"))

        // Only sessions in the ATTENTION tone count as waiting.
        val waiting = (list ?: emptyList()).count { Sessions.tone(it.status) == Sessions.Tone.ATTENTION }

        /* One state text per reason, as with the agents. */
        val empty = context.getString(when { !paired -> R.string.tap_to_pair
            list == null -> R.string.sessions_loading     /* never fetched yet */
            list.isEmpty() -> R.string.sessions_none_widget
            else -> R.string.sessions_loading
        })
        // When unpaired no rows show even if a list is held.
        val items = if (paired) list ?: emptyList() else emptyList()

        fun listLayout(layout: Int): RemoteViews = RemoteViews(context.packageName, layout).apply {
            setTextViewText(R.id.se_count,
                if (paired && waiting > 0) context.getString(R.string.sessions_waiting_count, waiting) else "")
            setOnClickPendingIntent(android.R.id.background, openGrid)
            /* The empty line is the empty state. */
            setTextViewText(R.id.se_empty, empty)
            setRemoteAdapter(R.id.se_list, WidgetRowsService.intent(context, "sessions-l"))
            setEmptyView(R.id.se_list, R.id.se_empty)
            setPendingIntentTemplate(R.id.se_list, template(context, 64, Intent(context, SessionActivity::class.java)))
        }

        /* The small layout has two fixed rows. */
        fun sLayout(): RemoteViews = RemoteViews(context.packageName, R.layout.w_sessions_s).apply {
            setTextViewText(R.id.se_count,
                if (paired && waiting > 0) context.getString(R.string.sessions_waiting_count, waiting) else "")
            setOnClickPendingIntent(android.R.id.background, openGrid)
            setTextViewText(R.id.se_empty, empty)
            setViewVisibility(R.id.se_empty, if (items.isEmpty()) View.VISIBLE else View.GONE)

            for ((i, row) in SESSION_ROWS.withIndex()) {
                val s = items.getOrNull(i)
                setViewVisibility(row.row, if (s != null) View.VISIBLE else View.GONE)
                if (s != null) {
                    setImageViewResource(row.dot, dot(s))
                    setTextViewText(row.label, Sessions.plainLabel(s))
                    setOnClickPendingIntent(row.row, activity(
                        context, 62 + i,
                        sessionExtras(Intent(context, SessionActivity::class.java), s)))
                }
            }
        }

        return Layouts(listOf(
            SizeF(110f, 70f) to sLayout(),
            SizeF(140f, 150f) to listLayout(R.layout.w_sessions_n),
            SizeF(240f, 130f) to listLayout(R.layout.w_sessions_m),
            SizeF(250f, 220f) to listLayout(R.layout.w_sessions_l),
        ), fallback = 2)
    }

    private class Row(val row: Int, val dot: Int, val name: Int, val run: Int)

    /** The two fixed agent rows of the small layout. */
    private val ROWS = listOf(
        Row(R.id.a_row1, R.id.a_dot1, R.id.a_name1, R.id.a_run1),
        Row(R.id.a_row2, R.id.a_dot2, R.id.a_name2, R.id.a_run2),
    )

    private class SessionRow(val row: Int, val dot: Int, val label: Int)

    /** The two fixed session rows of the small layout. */
    private val SESSION_ROWS = listOf(
        SessionRow(R.id.se_row1, R.id.se_dot1, R.id.se_label1),
        SessionRow(R.id.se_row2, R.id.se_dot2, R.id.se_label2),
    )

    /* ── Row source — live data for the list variants ──────────────────────────────── */

    /** The list rows of a kind, each with a stable id. Chat rows put their position in the high
     *  32 bits and add the content hash; nothing while unpaired or for an unknown kind. */
    fun rows(context: Context, kind: String): List<Pair<Long, RemoteViews>> =
        if (!paired(context)) emptyList() else when (kind) {
            /* the saved history, or the last exchange while there is none */
            "chat" -> (chatHistory(context) ?: exchange(question(context, "widget-chat"), reply(context, "widget-chat")))
                .mapIndexed { i, m -> ((i.toLong() shl 32) + (m.role + m.body).hashCode()) to chatItem(context, m) }
            "talk" -> exchange(question(context, "widget-bicara"), reply(context, "widget-bicara"))
                .mapIndexed { i, m -> ((i.toLong() shl 32) + (m.role + m.body).hashCode()) to chatItem(context, m) }
            "agents-l", "agents-m" -> (agentList(context) ?: emptyList()).map { a ->
                a.id to agentItem(context, a, kind == "agents-l") }
            "sessions-l", "sessions-m" -> (sessionList(context) ?: emptyList()).map { s ->
                ((s.host + "|" + s.key).hashCode().toLong()) to sessionItem(context, s, kind == "sessions-l") }
            "servers" -> cards(context).map { c -> c.name.hashCode().toLong() to serverItem(context, c) }
            else -> emptyList()
        }

    /** The view id that holds the list of that kind of widget, null without a list. */
    fun listId(cls: Class<*>): Int? = when (cls) {
        ServerWidget::class.java -> R.id.s_list
        AgentsWidget::class.java -> R.id.a_list
        SessionsWidget::class.java -> R.id.se_list
        ChatWidget::class.java -> R.id.c_list
        TalkWidget::class.java -> R.id.t_list
        else -> null
    }

    /** The size variants of one widget and the index of the one to show when the size is unknown. */
    class Layouts(
        val sizes: List<Pair<SizeF, RemoteViews>>,
        val fallback: Int,
    ) {
        /** From API 31 on all variants in one; before that the fallback. */
        fun responsive(): RemoteViews =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) RemoteViews(sizes.toMap()) else sizes[fallback].second

        /** The variant that fits the given size. */
        fun at(w: Float, h: Float): RemoteViews =
            sizes[Widgets.pick(sizes.map { it.first }, w, h)].second
    }
}
