/*
 * Drives WatchService with the requests and one-way messages a paired watch sends, then checks
 * what the phone gives back: reply envelopes, notifications, alarms and the stored watch ack. A
 * request goes through onRequest, and its task's bytes are decoded into an envelope that carries
 * id, status, and either body or code. A message goes through onMessageReceived in a MessageEvent
 * built here. Before a request that must succeed, a test pairs with stand.paired() and seeds the
 * server's summary, agents or sessions, and the replies are read from that state.
 */
package app.veltario.jarvis

import android.app.AlarmManager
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
    /**
     * The rule's stand pairs the phone and holds the server the service talks to; a test without
     * stand.paired() runs unpaired.
     */
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the service is built and created only when a test first sends to it, after the rule
     * and any pairing ahead of that call.
     */
    private val service by lazy { Robolectric.buildService(WatchService::class.java).create().get() }


    /** One request as the watch sends it; waits for the reply envelope. */
    private fun request(path: String, payload: JSONObject): JSONObject {
        // The source node "watch" is the same one that message() reports; the payload travels as
        // the bytes of its JSON text.
        val task = service.onRequest("watch", path, payload.toString().toByteArray())
        // The reply arrives through a task, so the test waits for it to complete before it reads
        // result.
        waitFor("the reply to $path") { task.isComplete }
        return JSONObject(String(task.result, Charsets.UTF_8))
    }

    /** The body of a reply that must come back as a 200. */
    private fun body(path: String, payload: JSONObject = JSONObject()): JSONObject =
        request(path, payload.put("id", "b")).also { assertEquals("$path: $it", 200, it.getInt("status")) }.getJSONObject("body")

    /**
     * An event holding only what the service reads here: the path, a fixed node "watch", request
     * id 0 and the bytes of the data string.
     */
    private fun message(path: String, data: String) = object : MessageEvent {
        override fun getRequestId() = 0
        override fun getPath() = path
        override fun getSourceNodeId() = "watch"
        override fun getData() = data.toByteArray()
    }

    @Test fun summaryAgentsAndAskComeBackInTheReplyEnvelope() {
        stand.paired()
        stand.server.summary.alert("critical", "disk full on db1")
        // The envelope echoes the request's id, so r1 comes back as the reply's id.
        val summary = request("/jarvis/summary", JSONObject().put("id", "r1"))
        assertEquals("r1", summary.getString("id"))
        assertEquals(200, summary.getInt("status"))
        val alerts = summary.getJSONObject("body").getJSONArray("alerts")
        assertEquals("disk full on db1", alerts.getJSONObject(0).getString("message"))

        // The text has spaces around it and is still answered, as "42".
        val ask = request("/jarvis/ask", JSONObject().put("id", "r2").put("body", JSONObject().put("text", " 6 * 7 ")))
        assertEquals(200, ask.getInt("status"))
        assertEquals("42", ask.getJSONObject("body").getString("reply"))

        stand.server.agents.add("Backup", "back up the db")
        // Unapproved, so the /agents/{id}/run route replies needs_unlock instead of starting a run
        // when the request is not root.
        val locked = stand.server.agents.add("Purge", "purge old logs", approved = false)
        val agents = request("/jarvis/agents", JSONObject().put("id", "r3")).getJSONObject("body").getJSONArray("agents")
        // Agents are listed in id order, so Backup, added first, is index 0.
        assertEquals("Backup", agents.getJSONObject(0).getString("name"))
        // A run that needs the unlock is marked for the watch, and the phone offers to run it.
        val run = request("/jarvis/agents/run", JSONObject().put("id", "r4").put("arg", locked.id.toString()))
        // The locked agent is not run; the body only flags approve_on_phone.
        assertTrue(run.getJSONObject("body").getBoolean("approve_on_phone"))
        // single() also proves that exactly one notification was posted for the locked run.
        val n = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("app.veltario.jarvis.AgentActivity", open.component!!.className)
        assertEquals(locked.id, open.getLongExtra("agent_id", -1))
        assertTrue(open.getBooleanExtra("run", false))
    }

    @Test fun theWatchsRemindersAndSnoozesShowInWhatIsFetchedNext() {
        val device = stand.paired()
        val disk = stand.server.summary.alert("critical", "disk full on db1")
        val am = context.getSystemService(AlarmManager::class.java)
        // A reminder the watch adds is due when its text says, armed by the phone's next fetch and in the day.
        val added = body("/jarvis/reminders/add", JSONObject().put("body", JSONObject().put("text", "Call the bank in 30 min")))
            .getJSONObject("reminder")
        // The due time is fixed when the reply is made and the clock is read after it, so the gap
        // is 30 minutes less the time that has passed; 29 minutes allows up to a minute of that.
        assertTrue(added.getLong("due_ms") - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
        // Alarms are armed only by this sync, not by the add itself.
        Reminders.sync(context, device)
        // Exactly one alarm, due at the reminder's due_ms.
        assertEquals(listOf(added.getLong("due_ms")), shadowOf(am).scheduledAlarms.map { it.triggerAtTime })
        val today = body("/jarvis/today")
        assertEquals("Call the bank in 30 min", today.getJSONArray("reminders").getJSONObject(0).getString("text"))
        assertEquals("disk full on db1", today.getJSONArray("alerts").getJSONObject(0).getString("message"))
        // The alert's id in /jarvis/alerts is the one summary.alert returned, which is the id the
        // snooze below passes as arg.
        assertEquals(disk, body("/jarvis/alerts").getJSONArray("alerts").getJSONObject(0).getLong("id"))
        // A snoozed alert leaves the alerts, the summary and the day.
        body("/jarvis/alerts/snooze", JSONObject().put("arg", "$disk").put("body", JSONObject().put("minutes", "60")))
        // The snooze must hide the alert from all three views, not only from the alerts list.
        for (path in listOf("/jarvis/alerts", "/jarvis/summary", "/jarvis/today"))
            assertEquals(path, 0, body(path).getJSONArray("alerts").length())
        // A deleted reminder leaves the list, and the phone's alarm goes with it.
        body("/jarvis/reminders/delete", JSONObject().put("arg", added.getString("id")))
        assertEquals(0, body("/jarvis/reminders").getJSONArray("reminders").length())
        // Deleting the reminder cancels nothing by itself; the next sync is what removes the armed
        // alarm.
        Reminders.sync(context, device)
        assertEquals(0, shadowOf(am).scheduledAlarms.size)
    }

    @Test fun theWatchsApprovalAndPromptFollowWhatThePhoneAndSessionDo() {
        val device = stand.paired()
        stand.server.sessions.start("web:2", "m1", "web", "claude-job", "run npm test")
        // The prompt is looked up by session key and host, sent under query.
        val key = JSONObject().put("query", JSONObject().put("key", "web:2").put("host", "m1"))
        // body() puts "id" into the object it is given, so each call gets a fresh copy and key
        // stays unchanged for reuse.
        val prompt = body("/jarvis/monitor/prompt", JSONObject(key.toString())).getJSONObject("prompt")
        assertEquals("Do you want to run this command?", prompt.getString("question"))
        // Chooses option 1, expecting its label to be "Yes"; after that the session has no open
        // prompt.
        body("/jarvis/monitor/action", JSONObject().put("body", JSONObject().put("action", "choose").put("key", "web:2")
            .put("host", "m1").put("option", 1).put("expect", "Yes")))
        assertTrue(body("/jarvis/monitor/prompt", JSONObject(key.toString())).isNull("prompt"))

        // The watch asks for an unlock; it is listed as pending until the phone answers it.
        val id = body("/jarvis/approve").getString("id")
        // Reads the approval's status again on each call, so it reflects the phone's decision made
        // in between.
        fun status() = body("/jarvis/approve-status", JSONObject().put("arg", id)).getString("status")
        assertEquals("pending", status())
        val pending = Approvals.parseList(body("/jarvis/approvals").getJSONArray("approvals")).single()
        assertEquals(id to Approvals.KIND_UNLOCK, pending.id to pending.kind)
        // Decides as the phone does, through Api, not through the watch path.
        Api.decide(device, id, approve = true)
        assertEquals("approved", status())
        // An approval that has been decided leaves the pending list.
        assertEquals(0, body("/jarvis/approvals").getJSONArray("approvals").length())
    }

    @Test fun refusedUnpairedAndUnreachableComeBackWithTheirCodes() {
        val unpaired = request("/jarvis/summary", JSONObject().put("id", "u"))
        // Status 0 with a code means no server reply was used; the code tells unpaired from
        // offline.
        assertEquals(0, unpaired.getInt("status"))
        assertEquals(WatchBridge.CODE_UNPAIRED, unpaired.getString("code"))

        val device = stand.paired()
        // Each is refused as a 400: a path that is not served, an agent id that is not a number,
        // and an arg on a path that takes none.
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
        // Once the server has dropped the device, the 401 maps to the same unpaired code as never
        // pairing.
        assertEquals(401, forgotten.getInt("status"))
        assertEquals(WatchBridge.CODE_UNPAIRED, forgotten.getString("code"))

        stand.server.stop()
        val offline = request("/jarvis/summary", JSONObject().put("id", "o"))
        assertEquals(0, offline.getInt("status"))
        assertEquals(WatchBridge.CODE_OFFLINE, offline.getString("code"))
    }

    @Test fun theWatchsAcksAndTapsReachThePhone() {
        // Nothing is stored before the watch sends its first ack.
        assertNull(WatchLink.lastAck(context))
        service.onMessageReceived(message("/jarvis/push-ack", """{"shown":false}"""))
        val ack = WatchLink.lastAck(context)!!
        // An ack whose shown is false counts as blocked, and its message names the watch's
        // notifications being off.
        assertTrue(WatchAck.blocked(ack))
        assertEquals(R.string.wp_watch_notifs_off, WatchAck.message(ack))
        // Given a time one past the ack's at, lastAck returns null, so acks recorded before the
        // second argument are left out.
        assertNull(WatchLink.lastAck(context, ack.at + 1))
        service.onMessageReceived(message("/jarvis/push-ack", """{"shown":true}"""))
        // The newer ack, shown true, replaces the blocked one.
        assertFalse(WatchAck.blocked(WatchLink.lastAck(context)))

        val nm = context.getSystemService(NotificationManager::class.java)
        // A key with a space and a body that is not JSON are both dropped without a notification.
        service.onMessageReceived(message("/jarvis/open", """{"kind":"session","key":"a b","title":"bad key"}"""))
        service.onMessageReceived(message("/jarvis/open", "not json"))
        assertEquals(0, shadowOf(nm).allNotifications.size)
        // A well-formed open posts one notification titled as sent, whose intent opens
        // SessionActivity with the session's key and host.
        service.onMessageReceived(message("/jarvis/open", """{"kind":"session","key":"build-7","host":"pc1","title":"Build 7"}"""))
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Build 7", shadowOf(n).contentTitle)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("app.veltario.jarvis.SessionActivity", open.component!!.className)
        assertEquals("build-7", open.getStringExtra("session_key"))
        assertEquals("pc1", open.getStringExtra("session_host"))
    }
}
