package app.veltario.jarvis

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The widgets, placed as a launcher places them: an id bound to the provider, then its update
 *  broadcast; the lists' rows come from WidgetRowsService as the launcher asks for them. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppWidgetManager.getInstance(context)
    private var nextId = 1


    private fun place(cls: Class<out AppWidgetProvider>): Int {
        val id = nextId++
        val provider = ComponentName(context, cls)
        shadowOf(manager).bindAppWidgetId(id, provider)
        // Robolectric also hands a named broadcast to every receiver whose filter matches it; a
        // data URI, which no widget's filter takes, keeps it to the named provider.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .setData(Uri.parse("widget:$id")).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /** What the launcher shows of a widget (the smallest size, as Robolectric's host picks). */
    private fun view(id: Int): View = shadowOf(manager).getViewFor(id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun dot(v: View, id: Int) = shadowOf(v.findViewById<ImageView>(id).drawable).createdFromResId

    /** Taps a view and returns the activity it started. */
    private fun tap(v: View, id: Int): Intent {
        v.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /** The rows of a list as the launcher gets them. */
    private fun rows(kind: String): List<View> {
        val service = Robolectric.buildService(WidgetRowsService::class.java).create().get()
        val factory = service.onGetViewFactory(WidgetRowsService.intent(context, kind))
        factory.onDataSetChanged()
        return (0 until factory.count).map { factory.getViewAt(it)!!.apply(context, FrameLayout(context)) }
    }

    @Test fun serverWidgetShowsTheCardsPagesAndRefreshes() {
        stand.paired()
        val db = JSONObject().put("name", "db1").put("label", "Database").put("ok", true)
            .put("ram_pct", 93.4).put("swap_pct", 10).put("disk_pct", 40).put("disk_free_gb", 120)
            .put("load", 0.456).put("cores", 2).put("running", 3).put("total", 4).put("uptime", "5d 2h")
        stand.server.summary.servers["db1"] = db
        val id = place(ServerWidget::class.java)
        // The background refresh brings the summary: this machine first, then db1.
        waitFor("the summary") { text(view(id), R.id.s_page) == "1/2" }
        assertEquals("This server", text(view(id), R.id.s_title))

        view(id).findViewById<View>(R.id.s_next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Database", text(view(id), R.id.s_title))
        assertEquals("93%", text(view(id), R.id.s_ram_big))
        assertEquals("2/2", text(view(id), R.id.s_page))
        assertEquals(R.drawable.w_dot_danger, dot(view(id), R.id.s_dot))

        // The larger sizes list every server as a card with its meters.
        val card = rows("servers")[1]
        assertEquals("Database", text(card, R.id.sc_label))
        assertEquals("up 5d 2h", text(card, R.id.sc_uptime))
        assertEquals(93, card.findViewById<ProgressBar>(R.id.sc_ram_bar).progress)
        assertEquals("93%", text(card, R.id.sc_ram_val))
        assertEquals("0.5", text(card, R.id.sc_load_val))
        assertEquals("3/4 containers · 120 GB free", text(card, R.id.sc_cont))
        assertEquals(View.GONE, card.findViewById<View>(R.id.sc_offline).visibility)

        val open = tap(view(id), R.id.s_btn_open)
        assertEquals(OpenActivity::class.java.name, open.component!!.className)
        assertEquals("server", open.getStringExtra("target"))

        // A tap on the tile refreshes; a server the stand-in lost shows offline on the next page.
        db.put("ok", false).put("error", "no route to host")
        view(id).findViewById<View>(android.R.id.background).performClick()
        waitFor("the refresh") { text(view(id), R.id.s_page) == "Offline" }
        assertEquals("—", text(view(id), R.id.s_ram_big))
        assertEquals("no route to host", text(rows("servers")[1], R.id.sc_offline_error))

        // Next from the last server wraps to the first.
        view(id).findViewById<View>(R.id.s_next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1/2", text(view(id), R.id.s_page))

        // A phone the server forgot keeps the last data and says what to do.
        stand.server.devices.clear()
        view(id).findViewById<View>(android.R.id.background).performClick()
        waitFor("the failed refresh") {
            text(view(id), R.id.s_time) == "Pair again to refresh" && text(view(id), R.id.s_title) == "This server"
        }
    }

    @Test fun agentsWidgetShowsTheAgentsWithTheirDotsAndRunsThem() {
        val dev = stand.paired()
        val backup = stand.server.agents.add("Backup", "back up the db")
        val purge = stand.server.agents.add("Purge", "purge old logs", approved = false)
        Api.runAgent(dev, backup.id, root = false)
        val id = place(AgentsWidget::class.java)
        // The rows' taps are the last the refresh sets.
        waitFor("the agents") { view(id).findViewById<View>(R.id.a_row2).hasOnClickListeners() }
        val v = view(id)
        assertEquals("Purge", text(v, R.id.a_name2))
        assertEquals("1 running", text(v, R.id.a_count))
        assertEquals(R.drawable.w_dot_accent, dot(v, R.id.a_dot1))
        assertEquals(R.drawable.w_dot_ring, dot(v, R.id.a_dot2))

        val list = rows("agents-l")
        assertEquals("Waiting for your approval", text(list[1], R.id.ai_info))

        val run = tap(v, R.id.a_run2)
        assertEquals(AgentActivity::class.java.name, run.component!!.className)
        assertEquals(Widgets.ACTION_RUN_AGENT, run.action)
        assertEquals(purge.id, run.getLongExtra("agent_id", -1))
        assertTrue(run.getBooleanExtra("run", false))
        // The message button talks to the first agent while none was chosen.
        val message = tap(v, R.id.a_msg)
        assertEquals(backup.id, message.getLongExtra("agent_id", -1))
        assertTrue(message.getBooleanExtra("compose", false))
    }

    @Test fun sessionsWidgetShowsTheSessionsWithTheirDots() {
        stand.paired()
        stand.server.sessions.start("s1", "laptop", "shop", "claude", "run make test")
        stand.server.sessions.start("s2", "local", "notes", "claude", "tidy up")
        val id = place(SessionsWidget::class.java)
        waitFor("the sessions") { view(id).findViewById<View>(R.id.se_row2).hasOnClickListeners() }
        val v = view(id)
        assertEquals("1 waiting", text(v, R.id.se_count))
        assertEquals(R.drawable.w_dot_warn, dot(v, R.id.se_dot1))
        assertEquals(R.drawable.w_dot_muted, dot(v, R.id.se_dot2))
        val s1 = rows("sessions-l")[0]
        assertEquals(text(v, R.id.se_label1), text(s1, R.id.si_label))
        assertEquals("Do you want to run this command?", text(s1, R.id.si_info).substringAfter(" · "))

        val open = tap(v, R.id.se_row1)
        assertEquals(SessionActivity::class.java.name, open.component!!.className)
        assertEquals("s1", open.getStringExtra("session_key"))
        assertEquals("laptop", open.getStringExtra("session_host"))
    }

    @Test fun chatWidgetShowsTheLastMessages() {
        val dev = stand.paired()
        Api.ask(dev, "6 * 7", "widget-chat")
        val id = place(ChatWidget::class.java)
        waitFor("the chat") { rows("chat").size == 2 }
        assertEquals(listOf("6 * 7", "42"), rows("chat").map { text(it, R.id.ci_text) })
        assertEquals("Ask Jarvis anything; the conversation shows here.", text(view(id), R.id.c_empty))
        assertEquals(ChatActivity::class.java.name, tap(view(id), R.id.c_send).component!!.className)
    }

    @Test fun talkWidgetShowsTheReply() {
        val dev = stand.paired()
        Api.ask(dev, "6 * 7", "widget-bicara")
        val id = place(TalkWidget::class.java)
        waitFor("the reply") { text(view(id), R.id.t_reply) == "42" }
        assertEquals(listOf("6 * 7", "42"), rows("talk").map { text(it, R.id.ci_text) })
        assertEquals(TalkActivity::class.java.name, tap(view(id), R.id.t_mic).component!!.className)
    }

    @Test fun unpairedEveryWidgetShowsThePairingHint() {
        val hints = listOf(
            TalkWidget::class.java to R.id.t_reply, ChatWidget::class.java to R.id.c_empty,
            AgentsWidget::class.java to R.id.a_empty, SessionsWidget::class.java to R.id.se_empty,
        )
        for ((cls, hint) in hints) {
            val v = view(place(cls))
            assertEquals(cls.simpleName, "Tap to pair this phone with Jarvis", text(v, hint))
            val open = tap(v, android.R.id.background)
            assertEquals(OpenActivity::class.java.name, open.component!!.className)
            assertEquals("chat", open.getStringExtra("target"))
        }
        val server = view(place(ServerWidget::class.java))
        assertEquals("Pair to see your servers", text(server, R.id.s_title))
        assertEquals("chat", tap(server, R.id.s_btn_open).getStringExtra("target"))
        assertTrue(rows("servers").isEmpty())
    }

    @Test fun theSyncBringsTheSummarySessionsAndAgents() {
        stand.paired()
        stand.server.agents.add("Backup", "back up the db")
        stand.server.sessions.start("s1", "laptop", "shop", "claude", "tidy up")
        // Placing the server tile schedules the sync, which runs once the network it waits for is
        // seen; the tile itself fetches only the summary.
        // As on a phone, where WorkManager runs work only in the app's main process.
        context.applicationInfo.processName = context.packageName
        place(ServerWidget::class.java)
        online("the sync") { Widgets.agentList(context) != null && Widgets.sessionList(context) != null }
        assertEquals("Backup", Widgets.agentList(context)!!.single().name)
        assertEquals("s1", Widgets.sessionList(context)!!.single().key)
        assertEquals("this machine", Widgets.server(context)!!.getJSONArray("servers").getJSONObject(0).getString("label"))
    }
}
