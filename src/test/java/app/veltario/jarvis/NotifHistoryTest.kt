package app.veltario.jarvis

import android.app.Notification
import android.content.Context
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifHistoryTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun post(listener: NotifListener, pkg: String, title: String, text: String) {
        val n = Notification.Builder(context, "c").setSmallIcon(1).setContentTitle(title).setContentText(text).build()
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()))
    }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(what())
    }

    /** Posts a marker kept in the history and waits for it: the listener handles posts in order. */
    private fun drain(listener: NotifListener) {
        NotifHistory.setEnabled(context, true)
        NotifHistory.setApps(context, setOf("com.whatsapp"))
        post(listener, "com.whatsapp", "Marker", "marker")
        until { NotifStore.get(context).items(0).any { it.title == "Marker" } }
    }

    @Test fun aNotificationMatchingATriggerRuleIsReportedOnceInTheDebounceWindow() {
        val device = stand.pair()
        DeviceStore(context).save(device.id, device.secret)
        // The rules as the wait reply hands them on.
        PhoneQueue.handle(context, device, null, JSONArray().put(JSONObject().put("id", 7).put("name", "Boss")
            .put("apps", JSONArray().put("whatsapp")).put("keywords", JSONArray().put("Urgent"))))
        val listener = Robolectric.buildService(NotifListener::class.java).create().get()
        post(listener, "com.google.android.gm", "Boss", "urgent: the report")
        post(listener, "com.whatsapp", "Boss", "URGENT call me")
        post(listener, "com.whatsapp", "Boss", "still urgent")
        drain(listener)
        val sent = stand.server.notif.triggers.map { it.body.toString() }
        assertEquals(listOf("""{"agent_id":7,"app":"whatsapp","sender":"Boss","keyword":"urgent"}"""), sent)
    }

    @Test fun aQuestionFromTheServerIsAnsweredWithTheMatchingItems() {
        val device = stand.pair()
        val notif = stand.server.notif
        val now = System.currentTimeMillis()
        NotifHistory.setEnabled(context, true)
        val store = NotifStore.get(context)
        store.add(NotifQuery.Item("com.google.android.gm", "Gmail", "Invoice 12", "Your invoice is due", now - 60_000))
        store.add(NotifQuery.Item("com.google.android.gm", "Gmail", "Newsletter", "Weekly news", now - 30_000))
        store.add(NotifQuery.Item("com.google.android.gm", "Gmail", "Invoice 13", "Another invoice", now - 10_000))
        store.add(NotifQuery.Item("com.whatsapp", "WhatsApp", "Ana", "the invoice came", now - 20_000))
        val id = notif.ask(device.id, "invoice", app = "gmail")
        // What the background events' wait hands on.
        NotifHistory.answer(context, device, JSONObject().put("questions", notif.take(device.id)))
        val items = notif.answers.getValue(id).getJSONArray("items")
        assertEquals(listOf("Invoice 13", "Invoice 12"), (0 until items.length()).map { items.getJSONObject(it).getString("title") })

        NotifHistory.setEnabled(context, false)
        val off = notif.ask(device.id, "invoice")
        NotifHistory.answer(context, device, JSONObject().put("questions", notif.take(device.id)))
        assertEquals("disabled", notif.answers.getValue(off).getString("error"))
    }
}
