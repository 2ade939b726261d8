package app.veltario.jarvis

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The background events as a paired phone gets them: ApprovalService long-polls the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val events get() = stand.server.events
    private var service: ServiceController<ApprovalService>? = null

    @After fun stopListening() { service?.destroy() }

    /** A paired phone whose background events run, as after pairing. */
    private fun listening(): DeviceStore.Device {
        val device = stand.pair().also { DeviceStore(context).save(it.id, it.secret) }
        service = Robolectric.buildService(ApprovalService::class.java).create().startCommand(0, 1)
        return device
    }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(what())
    }

    private fun shown(title: String): Notification? =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test fun anApprovalBecomesANotificationForApproveActivityAndGoesWhenAnswered() {
        val device = listening()
        val a = events.approval(device.id)
        until { shown("Sign in to Jarvis?") != null }
        val open = shadowOf(shown("Sign in to Jarvis?")!!.contentIntent).savedIntent
        assertEquals("app.veltario.jarvis.ApproveActivity", open.component?.className)
        assertEquals(a.id, open.getStringExtra("approval_id"))
        assertEquals("Firefox on Linux · 203.0.113.7", shown("Sign in to Jarvis?")!!.extras.getString(Notification.EXTRA_TEXT))
        // Answered elsewhere (the web, the watch): the next wait says it's gone.
        Api.decide(device, a.id, false)
        until { shown("Sign in to Jarvis?") == null }
    }

    @Test fun aQueuedActionRunsAndIsAcked() {
        val device = listening()
        val id = events.queue(device.id, JSONObject().put("kind", "action").put("type", "alarm").put("hour", 7).put("minute", 30).put("auto", true))
        until { events.acked[device.id] == listOf(id) }
        // Nobody is at the phone: the alarm waits in a notification, and the auto item's notice tells of it.
        assertEquals("Tap the notification to finish.", shown("Alarm set for 07:30.")?.extras?.getString(Notification.EXTRA_TEXT))
        assertEquals("Alarm set for 07:30. Tap the notification to finish.", shown("Jarvis")?.extras?.getString(Notification.EXTRA_TEXT))
    }

    @Test fun aReminderDueNowFiresItsNotificationAndIsMarkedDelivered() {
        val device = listening()
        val r = events.reminder(device.id, "Call the plumber", System.currentTimeMillis())
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        until { alarms.scheduledAlarms.size == 1 }
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        until { r.state == "delivered" }
        assertEquals("Call the plumber", shown("Reminder")?.extras?.getString(Notification.EXTRA_TEXT))
    }
}
