/*
 * Drives the twin screen end to end under Robolectric against the test rule's server. Each test
 * opens TwinActivity for a paired phone, finds its TwinView, and acts on it only through what is
 * on screen: text, descriptions or touch events. It then checks both the screen and the server's
 * twin records. Every action is followed by idling the main looper or by waitFor, because the
 * screen's updates land only after the looper runs. The tests cover the owner's actions, blank and
 * refused sends, message order, inset padding and the redirect for an unpaired phone.
 */
package app.veltario.jarvis

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TwinActivityTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read goes to the twin records of the server the rule set up for the
     * running test.
     */
    private val twin get() = stand.server.twin

    /**
     * Pairs before building the activity, because an unpaired start finishes at once and goes to
     * pairing, as the last test shows.
     */
    private fun open(): TwinView {
        val d = stand.paired()
        val activity = Robolectric.buildActivity(TwinActivity::class.java, TwinActivity.intent(context)).setup().get()
        // The screen's root is the content frame's first child; the cast fails loudly if anything
        // else is shown there.
        return activity.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TwinView
    }

    /**
     * Passes once any shown text contains text as a substring, so a longer line with extra words
     * also matches.
     */
    private fun waitText(v: View, text: String) = waitFor("\"$text\"") { texts(v, shown = true).any { it.contains(text) } }

    /** Taps the last view showing [label] (text or description), through its clickable holder. */
    private fun tap(v: View, label: String) {
        // lastOrNull takes the latest match in view order, so when a label shows twice, the later
        // view is tapped; the two Undo taps below rely on this.
        var t: View = views(v, shown = true).lastOrNull {
            (it as? TextView)?.text?.toString() == label || it.contentDescription == label
        } ?: throw AssertionError("no $label on screen: ${texts(v, shown = true)}")
        // Climbs parents until one has a click listener; a label with no clickable ancestor fails
        // on the cast once parents run out.
        while (!t.hasOnClickListeners()) t = t.parent as View
        t.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Holds [b] down for its two seconds, then lets go. */
    private fun hold(b: HoldButton) {
        val t = SystemClock.uptimeMillis()
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // The extra 100 ms past KILL_HOLD_MS lets the hold timer fire while the finger is still
        // down; the up event reuses the down time t, as one gesture does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TwinView.KILL_HOLD_MS + 100))
        b.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun theTwinScreenShowsTheStateAndCarriesOutTheOwnersActions() {
        val v = open()
        waitText(v, "Deploy web-fix to staging now?")
        waitText(v, "Keep the staging deploy moving today")

        v.input.setText("Check the backups")
        tap(v, "Send")
        waitText(v, "Queued for a new session: Check the backups")
        assertTrue(twin.messages.any { it.getString("role") == "owner" && it.getString("text") == "Check the backups" })

        // Taken before the tap because the same object changes state in place, and the waitFor
        // below reads it.
        val ask = twin.decisions.first { it.state == "asked" }
        tap(v, "Deploy now")
        waitFor("the answer") { ask.state == "owner_answered" }
        // Deploy now is the first option, so the recorded choice is 1.
        assertEquals(1, ask.choice)
        waitText(v, "Sent: Deploy now")

        tap(v, "More"); tap(v, "History")
        waitText(v, "Jarvis picked “Yes” for docs site")
        // The first Undo opens a note field; the second, tapped after the note is typed, sends the
        // undo, and the note comes back as ownerNote.
        tap(v, "Undo")
        views(v).filterIsInstance<EditText>().first { it.isShown && it.hint == "Note for Jarvis (optional)" }.setText("Wrong template")
        tap(v, "Undo")
        val done = twin.decisions.first { it.question.startsWith("Use the new template") }
        waitFor("the undo") { done.state == "undone" }
        assertEquals("Wrong template", done.ownerNote)
        waitText(v, "You undid Jarvis's answer for docs site (“Wrong template”)")

        tap(v, "Back")
        tap(v, "Details")
        // The details page names the first order, which ties it to the server record the reroute
        // then changes.
        waitText(v, "Ref ${twin.orders[0].id}")
        tap(v, "Move to a new session")
        waitFor("the reroute") { twin.orders[0].state == "rerouted" }
        waitText(v, "Moved to a new session")

        tap(v, "Back"); tap(v, "More"); tap(v, "Work")
        tap(v, "Check the backups")
        tap(v, "Cancel this work")
        waitFor("the cancel") { twin.orders.first { it.text == "Check the backups" }.state == "cancelled" }

        // Two Backs leave the work item and the work list before More can be reached again.
        tap(v, "Back"); tap(v, "Back"); tap(v, "More"); tap(v, "Stop everything")
        // killButton is null unless the stop page is open, so !! fails the test if it is not.
        hold(v.killButton!!)
        waitFor("the halt") { twin.halted }
        waitText(v, "Start again?")
        // While halted the composer is disabled; the test waits for it to be enabled again after
        // the resume.
        assertFalse(v.input.isEnabled)
        tap(v, "Resume")
        waitFor("the resume") { !twin.halted }
        waitFor("the composer") { v.input.isEnabled }
    }

    @Test fun emptyAndRefusedMessagesDoNotGoThrough() {
        val v = open()
        waitText(v, "Keep the staging deploy moving today")
        val before = twin.messages.size
        // Blank text with nothing attached is never sent.
        v.input.setText("   ")
        // Sends through the editor action, the same path as the keyboard's send key, without a
        // tap.
        v.input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, twin.messages.size)
        assertFalse(texts(v, shown = true).contains("Sending…"))

        // Halted on the host before the screen knew: the message stays, marked, with the twin's reason.
        twin.halted = true
        v.input.setText("Ship it")
        v.input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitText(v, "Everything is stopped: resume first")
        assertTrue(texts(v, shown = true).containsAll(listOf("Ship it", "Not sent · tap to retry")))
        // The host refused it, so the saved count is unchanged even though the bubble stays on
        // screen.
        assertEquals(before, twin.messages.size)
    }

    @Test fun eachMessageShowsAboveItsReply() {
        val v = open()
        waitText(v, "Keep the staging deploy moving today")
        // The question is message 9 and its reply 10: a tie in time would put "m10" first.
        for (text in listOf("Check the backups", "Renew the certificate", "Tidy the logs", "Is anything stuck?")) {
            v.input.setText(text)
            tap(v, "Send")
            // A question is answered with a line ending in "waiting for you.", and any other text
            // with a queued line, so each send waits for its own reply.
            waitText(v, if (text.endsWith("?")) "waiting for you." else "Queued for a new session: $text")
        }
        val shown = texts(v, shown = true)
        // indexOf must fall in 0 until the first waiting reply, which also fails when the question
        // is missing and indexOf gives -1.
        assertTrue(shown.toString(), shown.indexOf("Is anything stuck?") in 0 until shown.indexOfFirst { it.endsWith("waiting for you.") })
    }

    @Test fun theTopBarStaysBelowTheStatusBarOnEveryPage() {
        val v = open()
        waitText(v, "Keep the staging deploy moving today")
        // Applies a 63 px top system-bar inset to the root, as a window would.
        ViewCompat.dispatchApplyWindowInsets(v, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 0)).build())
        // The bar holding More is taken on the first page; its padding is checked after moving to
        // History.
        val top = views(v).first { it.contentDescription == "More" }.parent as View
        tap(v, "More"); tap(v, "History")
        waitText(v, "Jarvis picked “Yes” for docs site")
        assertEquals(63, top.paddingTop)
    }

    @Test fun anUnpairedPhoneIsSentToPairing() {
        // No pairing here, so setup finishes the activity and starts OpenActivity instead.
        val activity = Robolectric.buildActivity(TwinActivity::class.java, TwinActivity.intent(context)).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(OpenActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
