/*
 * Checks the pure rules under the notification history with plain JUnit. NotifFilter.keep decides
 * what is stored, and NotifQuery.parse turns the server's raw question array into bounded Query
 * values. NotifQuery.search picks items for a query at a given instant, and answer and disabled
 * build the JSON sent back. Fixed instants and a fixed zone keep every expected value exact.
 */
package app.veltario.jarvis

import android.app.Notification
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the notification history rests on: what is kept, and how questions are read and answered. */
class NotifRulesTest {
    private val apps = setOf("com.whatsapp")
    /**
     * The defaults describe a kept case: a chosen package, no flags, a title and history on. The
     * app's own package is passed as the second argument.
     */
    private fun keep(text: String, pkg: String = "com.whatsapp", flags: Int = 0, title: String = "Ana", on: Boolean = true) =
        NotifFilter.keep(pkg, "app.veltario.jarvis", flags, title, text, on, apps)

    @Test fun filterKeepsChosenAppsAndNeverCodesOngoingSummariesOrItself() {
        assertTrue(keep("See you at eight"))
        assertFalse(keep("See you at eight", on = false))
        assertFalse(keep("See you at eight", pkg = "com.other"))
        assertFalse(keep("See you at eight", pkg = "app.veltario.jarvis"))
        // Each of the ongoing, foreground-service and group-summary flags alone rules a
        // notification out.
        assertFalse(keep("Playing", flags = Notification.FLAG_ONGOING_EVENT))
        assertFalse(keep("Syncing", flags = Notification.FLAG_FOREGROUND_SERVICE))
        assertFalse(keep("3 new messages", flags = Notification.FLAG_GROUP_SUMMARY))
        // Blank text is not kept.
        assertFalse(keep("  "))
        // One-time codes: "otp" alone, or a short number near a code word, in title or text.
        assertFalse(keep("Your OTP expires soon"))
        // Spaced digit groups still count as a short number next to a code word.
        assertFalse(keep("Kode verifikasi Anda 482 913"))
        // The code word may sit in the title while the number is in the text.
        assertFalse(keep("1234", title = "Your PIN"))
        // otp inside another word does not count.
        assertTrue(keep("Hotpot tonight?"))
        // A code word far from the number, here more than sixty characters before it, does not
        // count.
        assertTrue(keep("Your code word is banana, and the flat is at " + "x".repeat(61) + " 4821"))
        // A nine-digit number is too long to be taken for a code.
        assertTrue(keep("Tracking code 123456789"))
    }

    @Test fun questionsAreParsedWithinTheirBounds() {
        val raw = JSONArray()
            .put(JSONObject().put("id", "0123456789abcdef").put("q", " invoice ").put("app", " Gmail "))
            .put(JSONObject().put("id", "0123456789ABCDEF"))
            .put(JSONObject().put("id", "short"))
            .put("not an object")
            .put(JSONObject().put("id", "fedcba9876543210").put("hours", 0).put("limit", 500))
            .put(JSONObject().put("id", "00000000000000aa").put("hours", 9999).put("limit", 0))
        // Only ids in the form of the first pass; an upper-case variant, a short id and a
        // non-object are dropped. q and app are trimmed, and the defaults are 48 hours and 40
        // items. limit is held to 1..100, and both hours 0 and 9999 come out as 720.
        val qs = NotifQuery.parse(raw)
        assertEquals(listOf("0123456789abcdef", "fedcba9876543210", "00000000000000aa"), qs.map { it.id })
        assertEquals(NotifQuery.Query("0123456789abcdef", "invoice", "Gmail", 48, 40), qs[0])
        assertEquals(720 to 100, qs[1].hours to qs[1].limit)
        assertEquals(720 to 1, qs[2].hours to qs[2].limit)
        assertTrue(NotifQuery.parse(null).isEmpty())
    }

    @Test fun searchStopsAtTheWindowAndMatchesAppAndEveryWord() {
        val now = 1_000_000_000_000L
        val h = 3_600_000L
        val items = listOf(
            NotifQuery.Item("com.google.android.gm", "Gmail", "Invoice 12", "Your invoice is due", now - h),
            NotifQuery.Item("com.whatsapp", "WhatsApp", "Ana", "the invoice came", now - 2 * h),
            NotifQuery.Item("com.google.android.gm", "Gmail", "Newsletter", "Weekly news", now - 3 * h),
            NotifQuery.Item("com.google.android.gm", "Gmail", "Invoice 11", "Your invoice is due", now - 50 * h),
        )
        fun search(q: String, app: String = "", hours: Int = 48, limit: Int = 40) =
            NotifQuery.search(items.asSequence(), NotifQuery.Query("0123456789abcdef", q, app, hours, limit), now).map { it.title }
        assertEquals(listOf("Invoice 12", "Ana"), search("INVOICE"))
        // The default window is 48 hours, so the item 50 hours old appears only with hours 720.
        // Matching ignores case.
        assertEquals(listOf("Invoice 12", "Ana", "Invoice 11"), search("invoice", hours = 720))
        // app matches either the label, ignoring case, or the package name.
        assertEquals(listOf("Invoice 12"), search("invoice", app = "gmail"))
        assertEquals(listOf("Ana"), search("invoice", app = "com.whatsapp"))
        // Every word must appear, and the other invoice line lacks due.
        assertEquals(listOf("Invoice 12"), search("due invoice"))
        // An empty query matches every item, cut to the limit in list order.
        assertEquals(listOf("Invoice 12", "Ana"), search("", limit = 2))
        // A word split across title and text does not match.
        assertEquals(emptyList<String>(), search("12your"))
    }

    @Test fun answersCapTextAndGiveSecondsInTheZone() {
        // Title and text are cut to 200 and 1000 characters. The time of 1_700_000_000_999 ms is
        // given in whole seconds, dropping the 999 ms, with the zone's +07:00 offset.
        val item = NotifQuery.Item("p", "App", "t".repeat(300), "x".repeat(1500), 1_700_000_000_999L)
        val a = NotifQuery.answer(listOf(item), ZoneOffset.ofHours(7)).getJSONArray("items").getJSONObject(0)
        assertEquals(200, a.getString("title").length)
        assertEquals(1000, a.getString("text").length)
        assertEquals("2023-11-15T05:13:20+07:00", a.getString("at"))
        assertEquals("disabled", NotifQuery.disabled().getString("error"))
    }
}
