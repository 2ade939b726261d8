/*
 * Checks the twin's notifications through the shadow NotificationManager. With the phone
 * listening, the server's pending ask is posted as a notification whose action buttons answer it
 * or put it away. Each press sends the action's PendingIntent directly and idles the looper; waits
 * then poll both the server's decisions and the posted notifications.
 */
package app.veltario.jarvis

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TwinNotifyTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** The notification the background events post for a twin alert, by its [title]. */
    private fun alert(title: String): Notification {
        // Polls until a post with that title appears, because the posts come from background
        // events rather than from this thread.
        waitFor(title) { nm.allNotifications.any { title(it) == title } }
        return nm.allNotifications.first { title(it) == title }
    }

    private fun press(n: Notification, label: String) {
        // Sends the button's PendingIntent as a press would, then idles so the receiver's work
        // runs.
        n.actions.first { it.title == label }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aTwinAskIsAnsweredAndDismissedFromItsNotification() {
        val d = stand.listening()
        val twin = stand.server.twin

        val ask = twin.decisions.first { it.state == "asked" }
        val n = alert("web fix needs you: Deploy web-fix to staging now?")
        // The recommended option carries its mark in the title, and Dismiss comes after the
        // options.
        assertEquals(listOf("Deploy now (Recommended)", "Wait until tonight", "Dismiss"), n.actions.map { it.title.toString() })
        press(n, "Wait until tonight")
        waitFor("the answer") { ask.state == "owner_answered" }
        // Wait until tonight is the second option, so the choice is 2.
        assertEquals(2, ask.choice)
        waitFor("the result") { nm.allNotifications.any { title(it) == "Sent: Wait until tonight" } }

        // A held pick the owner stops asks again; this time the notification is put away.
        val held = twin.decisions.first { it.state == "holding" }
        // Undoing a held pick with an empty note puts its question to the owner again.
        Api.twinUndo(d, held.id, "")
        val again = alert("web fix needs you: Restart the web server after the build?")
        press(again, "Dismiss")
        waitFor("the dismissal") { held.dismissedAt != null }
        // Once dismissed, no notification with that title remains.
        assertNull(nm.allNotifications.firstOrNull { title(it) == title(again) })
    }
}
