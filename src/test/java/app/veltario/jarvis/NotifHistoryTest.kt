package app.veltario.jarvis

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotifHistoryTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()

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
