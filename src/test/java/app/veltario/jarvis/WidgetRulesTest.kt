/*
 * Checks rules in Servers and Widgets that need no server: how a card's health is graded, how a
 * summary becomes ordered cards and widget texts, how paging wraps, and which size variant is
 * picked. Robolectric supplies only the application context used for string resources.
 */
package app.veltario.jarvis

import android.content.Context
import android.util.SizeF
import app.veltario.jarvis.Servers.Health.ALARM
import app.veltario.jarvis.Servers.Health.OK
import app.veltario.jarvis.Servers.Health.UNKNOWN
import app.veltario.jarvis.Servers.Health.WARN
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the server widget and the size variants rest on. */
@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test fun healthWarnsBeforeItAlarmsAndTheWorstServerLeads() {
        // A card with all defaults grades OK, and each case below changes one field from it.
        val fine = Servers.Card("w1", "")
        assertEquals(OK, Servers.health(fine))
        // RAM at 90 warns and at 92 alarms; disk, swap, problems, unhealthy, ok and alerts are
        // graded the same way, one field at a time.
        assertEquals(WARN, Servers.health(fine.copy(ramPct = 90)))
        assertEquals(ALARM, Servers.health(fine.copy(ramPct = 92)))
        assertEquals(WARN, Servers.health(fine.copy(diskPct = 88)))
        assertEquals(ALARM, Servers.health(fine.copy(diskPct = 95)))
        assertEquals(WARN, Servers.health(fine.copy(swapPct = 85)))
        assertEquals(WARN, Servers.health(fine.copy(problems = listOf("backup"))))
        assertEquals(ALARM, Servers.health(fine.copy(unhealthy = 1)))
        assertEquals(ALARM, Servers.health(fine.copy(ok = false)))
        assertEquals(WARN, Servers.health(fine.copy(alerts = listOf(Servers.Alert("Critical", "case counts")))))
        // With no cards the overall health is unknown; otherwise the worst card wins, so one WARN
        // among OKs gives WARN.
        assertEquals(UNKNOWN, Servers.overall(emptyList()))
        assertEquals(WARN, Servers.overall(listOf(fine, fine.copy(ramPct = 90), fine)))

        // This machine comes first and alone takes the summary's alerts and backup age.
        val cards = Servers.parse(JSONObject("""{"alerts": [{"severity": "critical", "message": "disk full"}],
            "backup_age_h": 5.9, "servers": [{"name": "w1", "ram_pct": 10}, {"name": "local", "running": 2, "total": 3}]}"""))
        // "local" is listed second in the JSON but comes first.
        assertEquals(listOf("local", "w1"), cards.map { it.name })
        // Only the local card gets the summary's alert, so it alarms and w1 stays OK.
        assertEquals(listOf(ALARM, OK), cards.map { Servers.health(it) })
        assertEquals("A server is in trouble", Widgets.serverTitle(context, true, cards))
        assertEquals("Server healthy", Widgets.serverTitle(context, true, cards.drop(1)))
        // A backup age of 5.9 hours is shown as 5 h, cut down rather than rounded; a card with no
        // free-disk value shows 0 GB.
        assertEquals("2/3 containers · 0 GB free · backed up 5 h ago", Widgets.serverLine(context, cards[0]))
        assertEquals("• disk full", Widgets.serverProblems(context, cards[0]))
        // A summary without a server list is this machine's own card.
        assertEquals("local", Servers.parse(JSONObject("""{"ram_pct": 50}""")).single().name)
    }

    @Test fun pagingWrapsBothWays() {
        // Indexes wrap: 3 of 3 goes to 0, -1 goes to 2, and no pages give 0.
        assertEquals(0, Servers.clamp(3, 3))
        assertEquals(2, Servers.clamp(-1, 3))
        assertEquals(0, Servers.clamp(4, 0))
    }

    @Test fun theClosestVariantThatFitsIsPicked() {
        val talk = listOf(SizeF(40f, 40f), SizeF(170f, 70f), SizeF(170f, 130f), SizeF(220f, 190f))
        // 200×150 fits 170×130 but not 220×190, so index 2 is the largest variant that fits.
        assertEquals(2, Widgets.pick(talk, 200f, 150f))
        // A fraction of a dp short still fits.
        assertEquals(1, Widgets.pick(talk, 169.4f, 80f))
        // Nothing fits: the smallest by area, here the server strip.
        val server = listOf(SizeF(100f, 100f), SizeF(100f, 40f), SizeF(220f, 120f), SizeF(220f, 250f))
        // 90×30 fits none, so the variant with the least area wins: 100×40 is 4000, against 10000
        // for 100×100.
        assertEquals(1, Widgets.pick(server, 90f, 30f))
        // An empty list gives index 0.
        assertEquals(0, Widgets.pick(emptyList(), 90f, 30f))
    }
}
