package app.veltario.jarvis

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.AlarmClock
import android.speech.RecognizerIntent
import android.view.MotionEvent
import android.widget.ScrollView
import android.widget.TextView
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONArray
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class SharedPartsTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Every notification posted so far, read through the shadow NotificationManager.
     */
    private val notes get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * The in qualifier gives the device an Indonesian locale.
     */
    @Test @Config(qualifiers = "in")
    fun theAppStampsItsVersionAndLanguagesOnEveryCallAndFoldsTheLanguage() {
        val heard = mutableListOf<String>()
        stand.server.route("GET", "/summary") { c ->
            heard += listOf("x-jarvis-version", "x-jarvis-lang", "x-jarvis-voice-lang").joinToString(" ") { c.header(it) ?: "-" }
            StandIn.ok()
        }
        val device = stand.pair()
        // An Indonesian phone reads Jarvis in Indonesian until English is picked.
        Api.summary(device)
        // French is not one of the app's languages, so it folds to English for the language
        // header, as the second line heard shows.
        Lang.set(context, "fr")
        Lang.setVoice(context, "en")
        Api.summary(device)
        // The version header is the same both times; only the languages change.
        assertEquals(listOf("1 id id", "1 en en"), heard)
        assertEquals("Close", Lang.wrap(context).getString(R.string.close))
        // wrap gives a context whose first locale follows the folded choice.
        assertEquals("en", Lang.wrap(context).resources.configuration.locales[0].language)

        val listen = Lang.bilingual(context, Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
        // The recognizer listens in the voice language first, with en-US and id-ID both allowed
        // for switching.
        assertEquals("en-US", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(listOf("en-US", "id-ID"), listen.getStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES))
    }

    @Test fun diagnosticsWaitForPairingThenReachTheServerOnce() {
        Diag.report(context, "network", "chat ask failed")
        // Before pairing, the report waits in the queue of the diag preferences and nothing
        // reaches the server.
        waitFor("the queued report") { context.getSharedPreferences("diag", 0).getString("queue", "[]") != "[]" }
        assertTrue(stand.server.diags.isEmpty())
        val d = stand.paired()
        // Once a device is stored, sendPending delivers the queued report with its kind, detail
        // and app version.
        Diag.sendPending(context)
        waitFor("the report") { synchronized(stand.server.diags) { stand.server.diags.size == 1 } }
        val sent = stand.server.diags.single()
        assertEquals("network", sent.getString("kind"))
        assertEquals("chat ask failed", sent.getString("detail"))
        assertEquals(Diag.version(context), sent.getString("app_version"))
        // Sent reports leave the queue: the next report arrives alone.
        Diag.sendPending(context)
        Diag.report(context, "info", "marker")
        // The marker arrives with no later sendPending call, and the first report is not sent
        // again, so the server holds exactly two.
        waitFor("the marker") { stand.server.diags.size >= 2 }
        assertEquals(listOf("chat ask failed", "marker"), stand.server.diags.map { it.getString("detail") })
    }

    @Test fun theTranscriptKeepsOnePendingLineUnderItsMessages() {
        val log = TextView(context)
        val chat = ChatLog(log, ScrollView(context))
        // reset takes a builder, and the placeholder shows only when no content was added. A chat
        // showing just the placeholder still counts as empty.
        chat.reset { if (content.isEmpty()) placeholder("Ask Jarvis anything") }
        assertEquals("Ask Jarvis anything", log.text.toString())
        assertTrue(chat.isEmpty())

        chat.append("You", "What is 6 * 7?", jarvis = false)
        chat.pending("Thinking…")
        // The second pending call replaces the first, so one pending line stays under the
        // messages.
        chat.pending("Checking… (2 steps)")
        assertEquals("You\nWhat is 6 * 7?\n\nChecking… (2 steps)", log.text.toString())
        chat.append("Jarvis", "It is **42**.")
        // Appending a reply removes the pending line, and the ** marks are dropped from the shown
        // text.
        assertEquals("You\nWhat is 6 * 7?\n\nJarvis\nIt is 42.", log.text.toString())

        chat.appendNote("Run started", 0)
        // After show, the note stands at the end of the transcript.
        chat.show()
        assertTrue(log.text.endsWith("\n\nRun started"))
        // A reset with content replaces everything shown before.
        chat.reset { add("Jarvis", "Hello") }
        assertEquals("Jarvis\nHello", log.text.toString())
        assertFalse(chat.isEmpty())
    }

    @Test fun theTwinHaltsOnlyAfterAFullHold() {
        val calls = mutableListOf<String>()
        // A dynamic proxy implements TwinView.Actions by recording each called method's name, so
        // the test sees which actions the button fires.
        val actions = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TwinView.Actions::class.java)) { _, m, _ ->
            calls += m.name; null
        } as TwinView.Actions
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val twin = TwinView(activity)
        activity.setContentView(twin)
        // With Ui(kill = true), bind gives the view the hold button read below.
        twin.bind(TwinView.Ui(kill = true), actions)
        val hold = twin.killButton!!
        val looper = shadowOf(Looper.getMainLooper())
        // Sends a touch at a fixed point inside the button, stamped with the current uptime.
        fun touch(action: Int) = hold.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5f, 5f, 0))

        // Let go after 1.2 s of the 2 s asked (the clock alone moves: drawn frames would move it on).
        touch(MotionEvent.ACTION_DOWN)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1200))
        touch(MotionEvent.ACTION_UP)
        looper.idle()
        // Let go at 1.2 s, the hold calls killEarly and not halt.
        assertEquals(listOf("killEarly"), calls)

        touch(MotionEvent.ACTION_DOWN)
        // Idling the looper for 2.1 s runs the hold past the 2 s asked, and halt is called.
        looper.idleFor(Duration.ofMillis(2100))
        assertEquals(listOf("killEarly", "halt"), calls)
        touch(MotionEvent.ACTION_UP)
        touch(MotionEvent.ACTION_DOWN)
        looper.idleFor(Duration.ofMillis(2100))
        // After a halt, another full hold fires nothing until reset is called on the button.
        assertEquals(listOf("killEarly", "halt"), calls)
        hold.reset()
        touch(MotionEvent.ACTION_DOWN)
        looper.idleFor(Duration.ofMillis(2100))
        // After reset, a full hold halts again.
        assertEquals(listOf("killEarly", "halt", "halt"), calls)
    }

    @Test fun noticesForOnePageReplaceEachOtherAndOpenIt() {
        fun notice(id: Int, text: String) =
            JSONObject().put("id", id).put("kind", "notice").put("title", "Backup").put("text", text).put("path", "/app#server/db1")
        // Both notices name the same path, so the second replaces the first and one notification
        // remains.
        PhoneQueue.handle(context, stand.pair(), JSONArray().put(notice(8, "db1 is saving")).put(notice(9, "db1 is saved")), null)
        val n = notes.single()
        assertEquals("db1 is saved", shadowOf(n).contentText)
        // Its tap opens the reenter link with the page's path, URL-encoded, as the next parameter.
        assertEquals("jarvis://reenter?next=%2Fapp%23server%2Fdb1", shadowOf(n.contentIntent).savedIntent.dataString)
    }

    @Test fun phoneActionsOpenTheirScreensOrWaitAndSayWhatBecameOfThem() {
        // Nobody at the phone: the alarm's screen waits behind a notification.
        val alarm = JSONArray().put(JSONObject().put("type", "alarm").put("hour", 6).put("minute", 30).put("label", "Gym"))
        // With confirm false, nothing is started. The alarm's intent waits as a notification's
        // content intent, and the reply says so.
        assertEquals("Alarm “Gym” set for 06:30. Tap the notification to finish.", PhoneActions.runAll(context, alarm, confirm = false))
        assertNull(app.nextStartedActivity)
        val waiting = shadowOf(notes.single().contentIntent).savedIntent
        assertEquals(AlarmClock.ACTION_SET_ALARM, waiting.action)
        assertEquals(6, waiting.getIntExtra(AlarmClock.EXTRA_HOUR, -1))

        val actions = JSONArray()
            .put(JSONObject().put("type", "timer").put("seconds", 90))
            .put(JSONObject().put("type", "call").put("name", "Budi"))
            .put(JSONObject().put("type", "teleport"))
            .put(JSONObject().put("type", "sms").put("number", "+62811").put("text", "On my way"))
        val said = PhoneActions.runAll(context, actions, isAdmin = true, worded = true)
        // Each action adds at most one line. 90 s reads as 1:30, a name with no number found is
        // reported, and the unknown teleport type adds nothing.
        assertEquals("Timer running: 1:30.\nNo phone number found for Budi.\nMessage to +62811 is ready to send.", said)
        val sms = app.nextStartedActivity
        // The SMS opens with the number URL-encoded in the smsto URI and the text as sms_body.
        assertEquals("smsto:%2B62811", sms.dataString)
        assertEquals("On my way", sms.getStringExtra("sms_body"))
        val timer = app.nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_TIMER, timer.action)
        // The timer is set without showing the clock app's own screen.
        assertTrue(timer.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false))
        // No actions give an empty reply.
        assertEquals("", PhoneActions.runAll(context, null))
    }

    @Test fun theLiveReadoutNamesEachServerAndItsActionStopsTheService() {
        stand.server.summary.servers["db1"] = JSONObject().put("name", "db1").put("label", "Database").put("ok", true)
            .put("ram_pct", 91).put("disk_pct", 40).put("load", 1.0).put("cores", 4)
        stand.server.summary.servers["nas"] = JSONObject().put("name", "nas").put("label", "Home NAS").put("ok", false)
            .put("error", "no answer for 5 minutes")
        // The live notification is built from a summary fetched with a freshly paired device.
        val live = Notifier.live(context, Api.summary(stand.pair()))
        val lines = shadowOf(live).bigText.toString().lines()
        // Each server gets a line under its label. Load 1.0 over 4 cores shows as 25%, and a
        // server that is not ok shows Offline with its error. Comparing as a set leaves the lines'
        // order free.
        assertEquals(setOf("Database: RAM 91%, disk 40%, load 25%", "Home NAS: Offline — no answer for 5 minutes"), lines.drop(1).toSet())
        // The first line is the this machine line, whose RAM figure the test does not fix.
        assertTrue(lines[0].startsWith("this machine: RAM "))
        // The single action's intent targets LiveService with the LIVE_STOP action.
        val stop = shadowOf(live.actions.single().actionIntent).savedIntent
        assertEquals("app.veltario.jarvis.LiveService", stop.component!!.className)
        assertEquals("app.veltario.jarvis.LIVE_STOP", stop.action)
        // Without a summary, the notification says it is waiting for the servers' state.
        assertEquals("Waiting for the servers' state…", shadowOf(Notifier.live(context, null)).contentText)
    }

    @Test @Config(qualifiers = "w900dp-h600dp-mdpi")
    fun aWideScreenKeepsTheSettingsToTheirWidth() {
        val activity = Robolectric.buildActivity(WatchSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        // At mdpi, 900dp is 900 px.
        assertEquals(900, view.width)
        assertEquals(view.paddingLeft, view.paddingRight)
        // Equal side paddings centre the content and hold its width between 600 and 640 px.
        assertTrue(view.width - view.paddingLeft - view.paddingRight in 600..640)
    }
}
