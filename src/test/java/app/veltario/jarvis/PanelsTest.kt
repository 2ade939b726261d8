/*
 * Opens ChatActivity, TalkActivity and AgentActivity with the bare intents their widgets use, then
 * drives them by typing and clicking. The rule's server answers chat, speech and agent requests
 * and keeps each device's threads by name. Every test starts paired through the @Before method,
 * whose device id keys the threads read back with thread(). Replies arrive asynchronously, so each
 * step waits with waitFor on what the screen shows before asserting. Server records such as
 * threads, uploads and spoken texts are checked afterwards.
 */
package app.veltario.jarvis

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.AlarmClock
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import stubs.StandIn

/** The chat, talk and agent panels, each opened the way its widget opens it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PanelsTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStore.Device

    @Before fun paired() {
        device = stand.paired()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The messages the server holds for this device under that thread name, as JSON with role,
     * body and files.
     */
    private fun thread(name: String) = stand.server.chat.thread(device.id, name)

    /**
     * Uses the same field and button a person would.
     */
    private fun say(a: Activity, text: String) {
        a.findViewById<EditText>(R.id.input).setText(text)
        a.findViewById<View>(R.id.send).performClick()
    }

    @Test fun chatAsksFollowsARunAndSendsAnAttachment() {
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(context, ChatActivity::class.java)).setup().get()
        // An empty thread shows the placeholder in the log.
        waitFor("the empty history") { chat.text(R.id.log).contains(context.getString(R.string.chat_placeholder)) }

        // An empty question sends nothing.
        say(chat, "  ")
        // Runs whatever is queued on the main looper, so any send would have reached the server
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(thread("widget-chat").isEmpty())

        say(chat, "2 + 3")
        // The server works out the sum, so a log ending in 5 shows the full round trip.
        waitFor("the answer") { chat.text(R.id.log).endsWith("5") }

        // Work becomes a run, followed to its result; the alarm it asks for is set on the phone.
        say(chat, "check the disks, alarm at 7:30")
        waitFor("the run's result") { chat.text(R.id.log).contains("Done: check the disks, alarm at 7:30.") }
        // Widgets.reply keeps the last reply for each thread name.
        assertEquals("Done: check the disks, alarm at 7:30.\n\nFinished after 2 checks.", Widgets.reply(context, "widget-chat"))
        // The alarm is confirmed with the hour zero-padded, so 7:30 becomes 07:30.
        assertTrue(chat.text(R.id.log).endsWith(context.getString(R.string.action_set, "07:30")))
        assertEquals(AlarmClock.ACTION_SET_ALARM, shadowOf(chat.application).nextStartedActivity.action)

        // Files: eleven picked, ten upload, the eleventh is refused.
        val picked = (1..11).map { Uri.parse("content://files.example/doc$it") }
        // Each picked uri can be read and gives five bytes to upload.
        picked.forEach { shadowOf(context.contentResolver).registerInputStream(it, ByteArrayInputStream("hello".toByteArray())) }
        chat.findViewById<View>(R.id.attach).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The menu item with id 1 starts the picker whose request is read next.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        val pick = shadowOf(chat).nextStartedActivityForResult
        // A multi-pick result: the first uri, then the other ten added as items.
        val clip = ClipData.newRawUri("", picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // The refusal of the eleventh file shows at once, before any upload ends.
        assertTrue(chat.text(R.id.log).endsWith(context.getString(R.string.attach_max)))
        // Waits for ten uploads on the server and for the files strip to drop its ellipsis.
        waitFor("ten uploads") { stand.server.chat.uploads.size == 10 && !chat.text(R.id.files).contains("…") }

        say(chat, "what is this")
        // The server's reply counts the question's three words.
        waitFor("the answer with the files") { chat.text(R.id.log).endsWith("(3 words).") }
        // The last owner message carries all ten files, and the strip is hidden once they are
        // sent.
        assertEquals(10, thread("widget-chat").last { it.getString("role") == "owner" }.getJSONArray("files").length())
        assertEquals(View.GONE, chat.findViewById<View>(R.id.files).visibility)
    }

    @Test fun talkAsksWhatWasHeardShowsAndSpeaksTheReply() {
        val spoken = mutableListOf<String>()
        // The tts route records each text it is asked to speak and returns 44 zero bytes as audio.
        // The media player is given media info so that audio can be played.
        stand.server.route("POST", "/tts") { c ->
            synchronized(spoken) { spoken += c.body.getString("text") }
            StandIn.Reply(200, bytes = ByteArray(44), type = "audio/wav")
        }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val talk = Robolectric.buildActivity(TalkActivity::class.java, Intent(context, TalkActivity::class.java)).setup().get()
        // The talk panel starts speech recognition as soon as it is created.
        val listen = shadowOf(talk).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.intent.action)

        // Nothing heard: nothing is asked.
        shadowOf(talk).receiveResult(listen.intent, Activity.RESULT_CANCELED, null)
        // A cancelled recognition shows talk_not_heard and asks nothing.
        assertEquals(context.getString(R.string.talk_not_heard), talk.text(R.id.status))
        assertTrue(thread(TalkActivity.THREAD).isEmpty())

        // The mic button starts a fresh recognition.
        talk.findViewById<View>(R.id.mic).performClick()
        val again = shadowOf(talk).nextStartedActivityForResult
        shadowOf(talk).receiveResult(again.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("6 * 7")))
        waitFor("the spoken reply") { talk.text(R.id.status) == context.getString(R.string.talk_tap_again) }
        assertEquals("6 * 7", talk.text(R.id.heard))
        assertEquals("42", talk.text(R.id.reply))
        assertEquals("42", Widgets.reply(context, TalkActivity.THREAD))
        // The reply was spoken exactly once.
        assertEquals(listOf("42"), spoken)
    }

    @Test fun agentsListOpensAnAgentRunsItAndShowsTheResult() {
        // The first agent added has the thread agent-1, which is checked below.
        stand.server.agents.add("Backups", "Check last night's backups.")
        val panel = Robolectric.buildActivity(AgentActivity::class.java, Intent(context, AgentActivity::class.java)).setup().get()
        waitFor("the list") { panel.findViewById<LinearLayout>(R.id.list).childCount == 1 }
        val row = panel.findViewById<LinearLayout>(R.id.list).getChildAt(0)
        assertEquals("Backups", (row.findViewById<TextView>(R.id.ag_name)).text.toString())

        // Running the agent posts a run marker to its thread and follows the run to its result.
        // The header then reads agent_done.
        row.findViewById<View>(R.id.ag_run).performClick()
        waitFor("the run's result") { panel.text(R.id.log).contains("Done: Backups.") }
        waitFor("the header") { panel.text(R.id.ac_info) == context.getString(R.string.agent_done) }

        // An empty message sends nothing; a question goes to the agent's thread.
        say(panel, "")
        // The empty message leaves no owner entry, so the thread holds only the run marker and
        // this question.
        say(panel, "2 + 2")
        waitFor("the agent's answer") { panel.text(R.id.log).endsWith("4") }
        assertEquals(listOf("▶ Backups", "2 + 2"), thread("agent-1").filter { it.getString("role") == "owner" }.map { it.getString("body") })
    }

    @Test fun anAgentOpenedWhileAnotherAgentsHistoryLoadsShowsItsOwnThread() {
        stand.server.agents.add("Backups", "Check last night's backups.")
        stand.server.agents.add("Mail", "Sort the mail.")
        // agent-2's thread is seeded so that Mail's view can be told apart from Backups'.
        stand.server.chat.add(device.id, "agent-2", stubs.Chat.message("owner", "Anything from the bank?"))
        val panel = Robolectric.buildActivity(AgentActivity::class.java, Intent(context, AgentActivity::class.java)).setup().get()
        waitFor("the list") { panel.findViewById<LinearLayout>(R.id.list).childCount == 2 }
        // Backups' history is still on its way when the person goes back and opens Mail.
        panel.findViewById<LinearLayout>(R.id.list).getChildAt(0).performClick()
        panel.findViewById<View>(R.id.back).performClick()
        panel.findViewById<LinearLayout>(R.id.list).getChildAt(1).performClick()
        // Backups' history, arriving late, must not replace Mail's thread in the log.
        waitFor("Mail's thread") { panel.text(R.id.log).contains("Anything from the bank?") }
    }
}
