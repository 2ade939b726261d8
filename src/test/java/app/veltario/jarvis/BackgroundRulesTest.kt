/*
 * Tests the rules behind approvals, the phone queue's once-only handling and the syncing of
 * reminders. Approval ids and links are checked as plain functions. PhoneQueue.handle gets the
 * same queue twice, and the test reads back notifications and acks. Reminders.syncIfChanged is
 * driven by revision strings, and the shadow AlarmManager's scheduled alarms show what is armed.
 * The test ends with a boot broadcast that rearms the alarms from the list kept.
 */
package app.veltario.jarvis

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the approvals, the phone queue and the reminders rest on. */
@RunWith(RobolectricTestRunner::class)
class BackgroundRulesTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test fun approvalIdsLinksAndWhatALinkMayAnswer() {
        // Letters, digits, underscore and hyphen pass, up to 64 characters. 65 characters fail, as
        // do null, empty, a space and a slash.
        assertTrue(Approvals.validId("a1_B-2") && Approvals.validId("x".repeat(64)))
        for (bad in listOf(null, "", "a b", "a/b", "x".repeat(65))) assertFalse(bad, Approvals.validId(bad))
        assertEquals("ab12", Approvals.idFromLink("jarvis://approve/ab12"))
        // A trailing slash, a query and a fragment are stripped before the id is read.
        assertEquals("ab12", Approvals.idFromLink("jarvis://approve/ab12/?from=web#top"))
        // These are rejected: no id, two path segments, another scheme, and a percent-escaped id.
        for (bad in listOf(null, "jarvis://approve/", "jarvis://approve/ab/cd", "https://x/approve/ab12", "jarvis://approve/a%20b"))
            assertNull(bad, Approvals.idFromLink(bad))
        // A link may answer an unlock, never a sign-in; the notification answers both.
        val login = Approvals.parse(JSONObject().put("id", "a1").put("kind", "login").put("choices", JSONArray().put("12")))!!
        val unlock = Approvals.parse(JSONObject().put("id", "a2").put("kind", "unlock"))!!
        assertFalse(Approvals.allowed(login, viaLink = true))
        assertTrue(Approvals.allowed(login, viaLink = false) && Approvals.allowed(unlock, viaLink = true))
    }

    @Test fun aRedeliveredQueueItemRunsOnceButIsAckedAgainAndATriggerFiresOnceIn10Minutes() {
        val device = stand.pair()
        val nm = context.getSystemService(NotificationManager::class.java)
        val queue = JSONArray().put(JSONObject().put("id", 5).put("kind", "notice").put("title", "Backup").put("text", "Backup done"))
        // Item 5 is a notice, so handling it posts one notification.
        PhoneQueue.handle(context, device, queue, null)
        assertEquals(1, shadowOf(nm).allNotifications.size)
        // Cleared, so the next count shows only what the second delivery posts.
        nm.cancelAll()
        // The ack was lost, so the server hands the item again.
        PhoneQueue.handle(context, device, queue, null)
        assertEquals(0, shadowOf(nm).allNotifications.size)
        assertEquals(listOf(5L, 5L), stand.server.events.acked[device.id])
        // claim is true only the first time for an id: 7 again is refused, and a new id 8 is
        // claimed.
        assertTrue(PhoneQueue.claim(context, 7))
        assertFalse(PhoneQueue.claim(context, 7))
        assertTrue(PhoneQueue.claim(context, 8))
    }

    @Test fun remindersArmAnAlarmEachFollowTheServersListAndComeBackAfterAReboot() {
        val device = stand.pair()
        val events = stand.server.events
        val now = System.currentTimeMillis()
        val am = context.getSystemService(AlarmManager::class.java)
        // Trigger times are sorted, so the order of arming doesn't matter to the checks.
        fun armed() = shadowOf(am).scheduledAlarms.map { it.triggerAtTime }.sorted()
        // Due in one hour and two hours.
        val dentist = events.reminder(device.id, "Dentist", now + 3_600_000)
        val gym = events.reminder(device.id, "Gym", now + 7_200_000)
        // Revision "1" is new, so the list is fetched and both alarms are armed.
        Reminders.syncIfChanged(context, device, "1")
        assertEquals(listOf(dentist.dueMs, gym.dueMs), armed())
        Api.markReminder(device, dentist.id, "cancelled")
        Reminders.syncIfChanged(context, device, "1")   // a revision it holds: no fetch
        assertEquals(2, armed().size)
        // A new revision fetches the list without the cancelled Dentist reminder, and its alarm is
        // dropped.
        Reminders.syncIfChanged(context, device, "2")
        assertEquals(listOf(gym.dueMs), armed())
        // A failed fetch keeps neither list nor revision, so the revision is fetched next time.
        Reminders.syncIfChanged(context, DeviceStore.Device("unknown", "x"), "3")
        val walk = events.reminder(device.id, "Walk", now + 600_000)
        // Revision "3" is fetched again because the failed attempt didn't keep it. Walk, due in
        // ten minutes, sorts first.
        Reminders.syncIfChanged(context, device, "3")
        assertEquals(listOf(walk.dueMs, gym.dueMs), armed())
        // A reboot clears the alarms; they come back from the last list kept.
        shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation) }
        // The boot broadcast reaches the app's receiver; the idle lets it run.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(walk.dueMs, gym.dueMs), armed())
    }
}
