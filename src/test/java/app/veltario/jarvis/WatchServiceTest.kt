package app.veltario.jarvis

import android.app.NotificationManager
import android.content.Context
import com.google.android.gms.wearable.MessageEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The watch's requests and messages, handed to WatchService as Play services hands them. */
@RunWith(RobolectricTestRunner::class)
class WatchServiceTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val service by lazy { Robolectric.buildService(WatchService::class.java).create().get() }


    /** One request as the watch sends it; waits for the reply envelope. */
    private fun request(path: String, payload: JSONObject): JSONObject {
        val task = service.onRequest("watch", path, payload.toString().toByteArray())
        waitFor("the reply to $path") { task.isComplete }
        return JSONObject(String(task.result, Charsets.UTF_8))
    }

    private fun message(path: String, data: String) = object : MessageEvent {
        override fun getRequestId() = 0
        override fun getPath() = path
        override fun getSourceNodeId() = "watch"
        override fun getData() = data.toByteArray()
    }

    @Test fun summaryAgentsAndAskComeBackInTheReplyEnvelope() {
        stand.paired()
        stand.server.summary.alert("critical", "disk full on db1")
        val summary = request("/jarvis/summary", JSONObject().put("id", "r1"))
        assertEquals("r1", summary.getString("id"))
        assertEquals(200, summary.getInt("status"))
        val alerts = summary.getJSONObject("body").getJSONArray("alerts")
        assertEquals("disk full on db1", alerts.getJSONObject(0).getString("message"))

        val ask = request("/jarvis/ask", JSONObject().put("id", "r2").put("body", JSONObject().put("text", " 6 * 7 ")))
        assertEquals(200, ask.getInt("status"))
        assertEquals("42", ask.getJSONObject("body").getString("reply"))

        stand.server.agents.add("Backup", "back up the db")
        val locked = stand.server.agents.add("Purge", "purge old logs", approved = false)
        val agents = request("/jarvis/agents", JSONObject().put("id", "r3")).getJSONObject("body").getJSONArray("agents")
        assertEquals("Backup", agents.getJSONObject(0).getString("name"))
        // A run that needs the unlock is marked for the watch, and the phone offers to run it.
        val run = request("/jarvis/agents/run", JSONObject().put("id", "r4").put("arg", locked.id.toString()))
        assertTrue(run.getJSONObject("body").getBoolean("approve_on_phone"))
        val n = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("app.veltario.jarvis.AgentActivity", open.component!!.className)
        assertEquals(locked.id, open.getLongExtra("agent_id", -1))
        assertTrue(open.getBooleanExtra("run", false))
    }

    @Test fun refusedUnpairedAndUnreachableComeBackWithTheirCodes() {
        val unpaired = request("/jarvis/summary", JSONObject().put("id", "u"))
        assertEquals(0, unpaired.getInt("status"))
        assertEquals(WatchBridge.CODE_UNPAIRED, unpaired.getString("code"))

        val device = stand.paired()
        for ((path, payload) in listOf(
            "/jarvis/shell" to JSONObject(),
            "/jarvis/agents/run" to JSONObject().put("arg", "1; rm"),
            "/jarvis/summary" to JSONObject().put("arg", "7"),
        )) {
            val refused = request(path, payload.put("id", "x"))
            assertEquals(path, 400, refused.getInt("status"))
            assertEquals(WatchBridge.CODE_REFUSED, refused.getString("code"))
        }

        // The server no longer knows this phone.
        stand.server.devices.remove(device.id)
        val forgotten = request("/jarvis/summary", JSONObject().put("id", "f"))
        assertEquals(401, forgotten.getInt("status"))
        assertEquals(WatchBridge.CODE_UNPAIRED, forgotten.getString("code"))

        stand.server.stop()
        val offline = request("/jarvis/summary", JSONObject().put("id", "o"))
        assertEquals(0, offline.getInt("status"))
        assertEquals(WatchBridge.CODE_OFFLINE, offline.getString("code"))
    }

    @Test fun theWatchsAcksAndTapsReachThePhone() {
        assertNull(WatchLink.lastAck(context))
        service.onMessageReceived(message("/jarvis/push-ack", """{"shown":false}"""))
        val ack = WatchLink.lastAck(context)!!
        assertTrue(WatchAck.blocked(ack))
        assertEquals(R.string.wp_watch_notifs_off, WatchAck.message(ack))
        assertNull(WatchLink.lastAck(context, ack.at + 1))
        service.onMessageReceived(message("/jarvis/push-ack", """{"shown":true}"""))
        assertFalse(WatchAck.blocked(WatchLink.lastAck(context)))

        val nm = context.getSystemService(NotificationManager::class.java)
        service.onMessageReceived(message("/jarvis/open", """{"kind":"session","key":"a b","title":"bad key"}"""))
        service.onMessageReceived(message("/jarvis/open", "not json"))
        assertEquals(0, shadowOf(nm).allNotifications.size)
        service.onMessageReceived(message("/jarvis/open", """{"kind":"session","key":"build-7","host":"pc1","title":"Build 7"}"""))
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Build 7", shadowOf(n).contentTitle)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("app.veltario.jarvis.SessionActivity", open.component!!.className)
        assertEquals("build-7", open.getStringExtra("session_key"))
        assertEquals("pc1", open.getStringExtra("session_host"))
    }
}
