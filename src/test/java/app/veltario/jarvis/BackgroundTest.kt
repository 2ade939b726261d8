/*
 * Drives the background paths end to end under Robolectric: approval notifications,
 * ApproveActivity with its biometric confirm, the server widget's live notification, queued
 * actions and reminder alarms. Tests whose events must reach the phone unprompted start from
 * stand.listening(); the others start from stand.paired() and open screens themselves. Each test
 * then adds events on the server. waitFor turns the main looper until the background work shows up
 * as notifications, screen text or event state. Helpers find notifications by title, open
 * ApproveActivity and pass its biometric prompt.
 */
package app.veltario.jarvis

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONObject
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.StandIn

/** The background events as a paired phone gets them: ApprovalService long-polls the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it always reads the rule's current server.
     */
    private val events get() = stand.server.events
    /**
     * Every notification the shadow NotificationManager currently holds.
     */
    private fun notes() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The first notification whose title matches exactly, or null.
     */
    private fun shown(title: String): Notification? = notes().firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /** ApproveActivity as [intent] opens it, once it shows what it loaded. */
    private fun approve(intent: Intent): Activity {
        // A phone with a screen lock, so the biometric prompt can show.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // setup runs create, start and resume, so the approval starts loading.
        val screen = Robolectric.buildActivity(ApproveActivity::class.java, intent).setup().get()
        val detail = screen.findViewById<TextView>(R.id.ap_detail)
        // The wait ends once the detail is hidden or no longer shows the loading text, whether the
        // load succeeded or failed.
        waitFor("the approval") { detail.visibility != View.VISIBLE || detail.text != context.getString(R.string.approval_loading) }
        return screen
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** Taps [view] and confirms it's the owner at the biometric prompt it raises. */
    private fun confirm(view: View) {
        // The prompt comes up only after the click's work has run on the looper, so wait for it
        // before authenticating.
        view.performClick()
        waitFor("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    /**
     * Picks the first choice button whose text equals the number (right) or differs from it
     * (wrong). For example, with buttons "17", "42" and "8" and number 42, right gives the second
     * button and wrong gives the first.
     */
    private fun choice(screen: Activity, number: Int?, right: Boolean) = listOf(R.id.ap_choice1, R.id.ap_choice2, R.id.ap_choice3)
        .map { screen.findViewById<TextView>(it) }.first { (it.text == number.toString()) == right }

    @Test fun anApprovalsNotificationOpensApproveActivityWhereTheRightNumberApprovesIt() {
        // Listening, so the server's approval reaches the phone without the test opening anything.
        val device = stand.listening()
        val a = events.approval(device.id)
        waitFor("the approval's notification") { shown("Sign in to Jarvis?") != null }
        // Opens the notification's content intent the way the system would.
        val screen = approve(shadowOf(shown("Sign in to Jarvis?")!!.contentIntent).savedIntent)
        assertEquals("Firefox on Linux", text(screen, R.id.ap_browser))
        // The matching number plus a successful biometric approves the sign-in.
        confirm(choice(screen, a.number, right = true))
        waitFor("the sign-in") { text(screen, R.id.ap_status) == "Signed in. You can go back to the browser." }
        assertEquals("approved", a.status)
        // Answering also removes the notification.
        assertEquals(null, shown("Sign in to Jarvis?"))
    }

    @Test fun aWrongNumberIsRefusedAndALinkAnswersAnUnlockButNeverASignIn() {
        val device = stand.paired()
        val login = events.approval(device.id)
        var screen = approve(Intent(context, ApproveActivity::class.java).putExtra("approval_id", login.id))
        // A wrong number is not just ignored: it denies, and the server's status becomes denied.
        confirm(choice(screen, login.number, right = false))
        waitFor("the refusal") { text(screen, R.id.ap_status) == "Refused: the number didn't match." }
        assertEquals("denied", login.status)

        // Builds a deep link for an approval id.
        val link = { id: String -> Intent(Intent.ACTION_VIEW, Uri.parse("jarvis://approve/$id")) }
        screen = approve(link(events.approval(device.id).id))
        // A login opened from a link shows only the refusal, and the number-match area stays
        // hidden.
        assertEquals("A sign-in is approved only from Jarvis's notification, not from a link.", text(screen, R.id.ap_detail))
        assertFalse(screen.findViewById<View>(R.id.ap_match).isShown)
        val unlock = events.approval(device.id, kind = "unlock")
        screen = approve(link(unlock.id))
        // An unlock has a plain approve button instead of number choices.
        confirm(screen.findViewById(R.id.ap_approve))
        waitFor("the unlock") { text(screen, R.id.ap_status) == "Unlocked." }
        assertEquals("approved", unlock.status)
    }

    @Test fun anotherApprovalOpenedOnTheScreenShowsAloneWithItsButtonsWorking() {
        val device = stand.paired()
        val open = { id: String -> Intent(context, ApproveActivity::class.java).putExtra("approval_id", id) }
        val first = events.approval(device.id, kind = "unlock")
        val controller = Robolectric.buildActivity(ApproveActivity::class.java, open(first.id)).setup()
        val screen = controller.get()
        val approve = screen.findViewById<View>(R.id.ap_approve)
        // isShown only turns true once the load has finished and the buttons are visible.
        waitFor("the approval") { approve.isShown }
        // Denied elsewhere before the person denies it here: gone, and the next one can be answered.
        first.status = "denied"
        screen.findViewById<View>(R.id.ap_deny).performClick()
        waitFor("the gone note") { text(screen, R.id.ap_detail) == context.getString(R.string.approval_gone) }
        // newIntent reuses the same activity, and the buttons must show and be enabled again for
        // the new approval.
        controller.newIntent(open(events.approval(device.id, kind = "unlock").id))
        waitFor("the next approval") { approve.isShown }
        assertTrue(approve.isEnabled)

        // One opened while another still loads, and whose own load fails, shows only its failure.
        val stale = events.approval(device.id, kind = "unlock")
        val broken = events.approval(device.id, kind = "unlock")
        // Only broken's own path fails; stale loads normally.
        stand.server.route("GET", "/approvals/${broken.id}") { StandIn.fail(502, "bad gateway") }
        // stale's load is still underway when broken replaces it, and stale's result must not
        // appear.
        controller.newIntent(open(stale.id))
        controller.newIntent(open(broken.id))
        waitFor("the failure") { text(screen, R.id.ap_detail) == "Can't reach Jarvis: bad gateway" }
        // Idling again lets any late result from stale land before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(approve.isShown)
        assertFalse(screen.findViewById<View>(R.id.ap_deny).isShown)
    }

    @Test fun theServerWidgetsToggleStartsTheLiveNotificationAndItsActionStopsIt() {
        stand.paired()
        // A tap on the server widget's live button.
        Widgets.server(context, null, null).sizes.first().second.apply(context, FrameLayout(context))
            .findViewById<View>(R.id.s_btn_live).performClick()
        // The click starts a service; the shadow application records the intent, and the test then
        // runs the service by hand.
        val toggle = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // The service is built with the toggle intent and started with start id 1.
        val live = Robolectric.buildService(LiveService::class.java, toggle).create().startCommand(0, 1)
        // The live text begins with this machine's RAM once the first reading is in.
        waitFor("the live notification") { shown("Jarvis Live")?.extras?.getString(Notification.EXTRA_TEXT)?.startsWith("this machine: RAM") == true }
        assertTrue(Widgets.isLive(context))
        // Its Turn off action.
        val off = shadowOf(shown("Jarvis Live")!!.actions.single { it.title == "Turn off" }.actionIntent).savedIntent
        // The Turn off action's intent goes to the same service, with start id 2, and stops it.
        live.withIntent(off).startCommand(0, 2)
        assertTrue(shadowOf(live.get()).isStoppedBySelf)
        assertEquals(null, shown("Jarvis Live"))
        assertFalse(Widgets.isLive(context))
        // Ends the service's lifecycle.
        live.destroy()
    }

    @Test fun anApprovalBecomesANotificationForApproveActivityAndGoesWhenAnswered() {
        val device = stand.listening()
        val a = events.approval(device.id)
        waitFor("the approval's notification") { shown("Sign in to Jarvis?") != null }
        val open = shadowOf(shown("Sign in to Jarvis?")!!.contentIntent).savedIntent
        // The notification opens ApproveActivity with the approval id as an extra.
        assertEquals("app.veltario.jarvis.ApproveActivity", open.component?.className)
        assertEquals(a.id, open.getStringExtra("approval_id"))
        // The text joins the browser and a second detail with a middle dot.
        assertEquals("Firefox on Linux · 203.0.113.7", shown("Sign in to Jarvis?")!!.extras.getString(Notification.EXTRA_TEXT))
        // The twin's open alerts came with the first wait, on its own channels.
        waitFor("the twin's alerts") { notes().any { it.channelId.startsWith(TwinNotify.CH_TWIN) } }
        // Answered elsewhere (the web, the watch): the next wait says it's gone.
        Api.decide(device, a.id, false)
        waitFor("the notification to go") { shown("Sign in to Jarvis?") == null }
    }

    @Test fun aQueuedActionRunsAndIsAcked() {
        val device = stand.listening()
        // An alarm action for 07:30, marked auto.
        val id = events.queue(device.id, JSONObject().put("kind", "action").put("type", "alarm").put("hour", 7).put("minute", 30).put("auto", true))
        // The queue item is acked by its id, and only that id.
        waitFor("the ack") { events.acked[device.id] == listOf(id) }
        // Nobody is at the phone: the alarm waits in a notification, and the auto item's notice tells of it.
        assertEquals("Tap the notification to finish.", shown("Alarm set for 07:30.")?.extras?.getString(Notification.EXTRA_TEXT))
        // The separate Jarvis notice joins both parts into one line.
        assertEquals("Alarm set for 07:30. Tap the notification to finish.", shown("Jarvis")?.extras?.getString(Notification.EXTRA_TEXT))
    }

    @Test fun aReminderDueNowFiresItsNotificationAndIsMarkedDelivered() {
        val device = stand.listening()
        // Due right now.
        val r = events.reminder(device.id, "Call the plumber", System.currentTimeMillis())
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The sync arms exactly one alarm.
        waitFor("the reminder's alarm") { alarms.scheduledAlarms.size == 1 }
        // Firing the alarm by hand delivers its intent at once.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // The reminder's state on the server turns to delivered.
        waitFor("the delivery") { r.state == "delivered" }
        assertEquals("Call the plumber", shown("Reminder")?.extras?.getString(Notification.EXTRA_TEXT))
    }
}
