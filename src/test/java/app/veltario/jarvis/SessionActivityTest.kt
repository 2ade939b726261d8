/*
 * Drives SessionActivity with the widget's SHOW_SESSION intent, with or without a session key and
 * host. The rule's server starts sessions from scripted work lines. Each wait moves the main clock
 * by tick so the panel's timed work runs. Assertions read every shown TextView joined by newlines.
 * tap walks up from a matching text to the nearest clickable ancestor. Tests cover the list order,
 * transcript steps, replies, a permission prompt, the tabs and their dialogs, a task's agent
 * transcript, stopping a task by holding, and refused replies.
 */
package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The sessions panel as the sessions widget opens it, against the stand-in's sessions. */
@RunWith(RobolectricTestRunner::class)
class SessionActivityTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Every test starts with a paired device.
     */
    @Before fun paired() {
        val d = stand.paired()
    }

    /** The intent the widget's rows fill in; without a key it is the grid's, which opens the list. */
    private fun open(key: String? = null, host: String = "local"): SessionActivity {
        val i = Intent(context, SessionActivity::class.java).setAction("app.veltario.jarvis.SHOW_SESSION")
        // host defaults to local, the host the local sessions are started on; remote sessions pass
        // theirs, such as m1.
        if (key != null) i.putExtra(SessionActivity.EXTRA_KEY, key).putExtra(SessionActivity.EXTRA_HOST, host)
        return Robolectric.buildActivity(SessionActivity::class.java, i).setup().get()
    }

    /**
     * Joins only shown views, one per line, so checks can span neighbouring texts such as a reply
     * and its Sending… mark.
     */
    private fun screen(a: SessionActivity) = texts(a.window.decorView, shown = true).joinToString("\n")
    /**
     * Task output and diffs open in a dialog; this reads the latest one.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Matches by prefix, so "Tasks" finds "Tasks  1".
     */
    private fun find(root: View, text: String): View? =
        views(root, shown = true).firstOrNull { it is TextView && it.text.toString().startsWith(text) }

    /** Taps the view showing [text], or the clickable row around it. */
    private fun tap(root: View, text: String) {
        // A missing text fails and lists everything shown.
        var v: View? = find(root, text) ?: throw AssertionError("no \"$text\" in\n" + texts(root, shown = true).joinToString("\n"))
        // Climbs to the nearest ancestor with a click listener. If none has one, v ends as null
        // and the tap fails.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /** How far the main clock moves on each turn of a wait: the panel's polls wait on it. */
    private val tick = Duration.ofMillis(100)

    @Test fun theWidgetsIntentListsTheSessionsAndOpensOne() {
        // Two sessions: a local one, and one on host m1 whose work runs a command.
        stand.server.sessions.start("api:1", "local", "api", "claude-tmux", "tell me the time")
        stand.server.sessions.start("web:2", "m1", "web", "claude-job", "run npm test")
        val a = open()
        waitFor("the list", tick) { screen(a).contains("m1 · web") }
        // The waiting session comes first.
        assertTrue(screen(a).indexOf("m1 · web") < screen(a).indexOf("\napi\n"))
        assertTrue(screen(a).contains("Waiting for you"))
        tap(a.window.decorView, "api")
        waitFor("the conversation", tick) { screen(a).contains("You said “tell me the time”") }
    }

    @Test fun aConversationShowsItsStepsAndText() {
        // bypassPermissions lets the run step go without a prompt; the permission test below
        // starts without it.
        stand.server.sessions.start("api:1", "local", "api", "claude-tmux",
            "write notes.txt: hello\nedit notes.txt: hello => hello world\nrun echo built\nthanks", mode = "bypassPermissions")
        val a = open("api:1")
        // The rows come with the transcript, the login in the header with the session list.
        waitFor("the rows and the header", tick) { screen(a).let { it.contains("You said “thanks”") && it.contains("owner") } }
        val s = screen(a)
        listOf("Wrote notes.txt", "Edited notes.txt  +1 \u22121", "Ran echo built", "api", "Claude tmux · owner · Idle")
            .forEach { assertTrue("$it in\n$s", s.contains(it)) }
        // A step opens to its input and output.
        tap(a.window.decorView, "Ran echo built")
        // The opened step shows the command after $ and its output on the next line.
        assertTrue(screen(a).contains("\$ echo built\nbuilt"))
    }

    @Test fun aReplyIsSentAndAppears() {
        val x = stand.server.sessions.start("api:1", "local", "api", "claude-tmux", "hello")
        val a = open("api:1")
        waitFor("the conversation", tick) { screen(a).contains("You said “hello”") }
        a.findViewById<EditText>(R.id.input).setText("how are you")
        a.findViewById<View>(R.id.send).performClick()
        // It shows at once, then the session's own echo and answer replace it.
        assertTrue(screen(a).contains("how are you\nSending…"))
        waitFor("the answer", tick) { screen(a).contains("You said “how are you” (3 words).") }
        // Neither the Sending… mark nor a Sent mark is left once the echo arrives.
        assertTrue(!screen(a).contains("Sending…") && !screen(a).contains("\nSent"))
        // The server received the text as the session's latest user event.
        assertEquals("how are you", x.events.filter { it.getString("type") == "user" }.last().getString("text"))
    }

    @Test fun aWaitingPromptIsAnsweredByChoosingAnOption() {
        // Without a permission mode, the run line stops at a prompt.
        val x = stand.server.sessions.start("web:2", "m1", "web", "claude-job", "run echo hi\nthanks")
        val a = open("web:2", "m1")
        waitFor("the prompt", tick) { screen(a).contains("It asks for permission\nDo you want to run this command?") }
        assertTrue(screen(a).contains("Waiting for permission"))
        tap(a.window.decorView, "1. Yes")
        waitFor("the command's step", tick) { screen(a).contains("Ran echo hi") && screen(a).contains("You said “thanks”") }
        // Choosing an option hides the ask card, and the session finishes its remaining work and
        // returns to idle.
        assertEquals(View.GONE, a.findViewById<View>(R.id.sp_ask_card).visibility)
        assertEquals("idle", x.status)
    }

    @Test fun theTabsShowTasksFilesArtifactsAndPlanAndOpenTheirOutputAndDiff() {
        stand.server.sessions.start("api:1", "local", "api", "claude-tmux",
            "write app.txt: one\nedit app.txt: one => two\nstart tail -f app.log\npublish app.txt: App notes\ntodo Ship it\nplan Ship it once it reads two",
            mode = "bypassPermissions")
        val a = open("api:1")
        // The tab title carries the task count.
        waitFor("the tabs", tick) { screen(a).contains("Tasks  1") }
        tap(a.window.decorView, "Tasks")
        waitFor("the task", tick) { screen(a).contains("Running (1)\ntail -f app.log") }
        tap(a.window.decorView, "tail -f app.log")
        // The task sheet shows numbered output lines, the first being the command.
        waitFor("the output", tick) { texts(sheet(), shown = true).any { it.contains("1  \$ tail -f app.log") } }
        ShadowDialog.getLatestDialog().dismiss()
        tap(a.window.decorView, "Files")
        // The file's net change shows one line added and none removed, and its diff a single added
        // line, two.
        waitFor("the file", tick) { screen(a).contains("1 changed  +1 \u22120") }
        tap(a.window.decorView, "app.txt")
        waitFor("the diff", tick) { texts(sheet(), shown = true).contains("   1 + two") }
        ShadowDialog.getLatestDialog().dismiss()
        tap(a.window.decorView, "Artifacts")
        // publish makes a page artifact at version 1.
        waitFor("the artifact", tick) { screen(a).contains("App notes   v1\nPage") }
        tap(a.window.decorView, "Plan")
        waitFor("the todo and plan", tick) { screen(a).let { it.contains("Todos 0 of 1\n○  Ship it") && it.contains("Plan approved") } }
    }

    /** Session api:1, told [work], opened at the sheet of its one task, [label]. */
    private fun taskSheet(work: String, label: String): stubs.Sessions.Session {
        // bypassPermissions lets the work start its task without a prompt.
        val x = stand.server.sessions.start("api:1", "local", "api", "claude-tmux", work, mode = "bypassPermissions")
        val a = open("api:1")
        waitFor("the tabs", tick) { screen(a).contains("Tasks  1") }
        tap(a.window.decorView, "Tasks")
        waitFor("the task", tick) { screen(a).contains(label) }
        tap(a.window.decorView, label)
        // The session is returned so tests can change its task or read its status.
        return x
    }

    @Test fun aRunningAgentsTranscriptOpensFromItsTaskAndKeepsFollowing() {
        val x = taskSheet("delegate Check the logs", "Check the logs")
        tap(sheet(), "Open its conversation")
        waitFor("the agent's transcript", tick) { texts(sheet(), shown = true).any { it.contains("You said “Check the logs” (3 words).") } }
        // An event added to the task on the server, under the session's lock, must reach the open
        // sheet without reopening it.
        synchronized(x) { x.tasks.single().events += JSONObject().put("type", "text").put("text", "The logs are clean.") }
        waitFor("the agent's next line", tick) { texts(sheet(), shown = true).any { it.contains("The logs are clean.") } }
    }

    @Test fun aRunningTaskStopsByHolding() {
        val x = taskSheet("start npm run dev", "npm run dev")
        val hold = find(sheet(), "Hold to stop")!!
        val t0 = SystemClock.uptimeMillis()
        // A press held for 2000 ms of the main clock, then released.
        hold.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000))
        hold.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 2000, MotionEvent.ACTION_UP, 10f, 10f, 0))
        waitFor("the stop", tick) { texts(sheet(), shown = true).contains("Stopped npm run dev.") }
        // The server's task is marked stopped.
        assertEquals("stopped", x.tasks.single().status)
    }

    @Test fun aTooLongReplyAndARefusedSlashCommandAreNotSent() {
        val x = stand.server.sessions.start("api:1", "local", "api", "claude-tmux", "hello")
        val a = open("api:1")
        waitFor("the conversation", tick) { screen(a).contains("You said “hello”") }
        val box = a.findViewById<EditText>(R.id.input)
        // One character over the 4000 limit.
        box.setText("x".repeat(4001))
        a.findViewById<View>(R.id.send).performClick()
        assertTrue(screen(a).contains("That is too long: at most 4000 characters."))
        // A slash command the phone refuses to send.
        box.setText("/login")
        a.findViewById<View>(R.id.send).performClick()
        assertTrue(screen(a).contains("That slash command can't be sent from the phone."))
        // Neither left the box nor reached the session.
        assertEquals("/login", box.text.toString())
        assertEquals(1, x.events.count { it.getString("type") == "user" })
    }
}
