package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The setup screen, as pairing and the "setup" target open it. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val host = Host()
    /**
     * Reads a string resource with format arguments, as the screen would show it.
     */
    private fun s(id: Int, vararg args: Any) = context.getString(id, *args)

    @Test fun aWatchPairsBehindThePhonesLockAndUpdatesAreChecked() {
        val device = stand.paired()
        // With the phone locked, pairing the watch passes through the biometric prompt, which Host
        // records as an event.
        host.lock()
        host.open(Intent(context, SetupActivity::class.java))
        host.tap(s(R.string.watch_pair))
        // No watch is in reach here: the key waits for it.
        assertTrue(host.until { s(R.string.watch_paired_later) in host.texts() })
        assertEquals(listOf("confirmed the biometric prompt"), host.events)
        // The server holds a watch for this device under the default name.
        assertEquals(s(R.string.wp_watch_default), stand.server.watch.of(device.id).name)

        // A release equal to the installed code and version makes the check report the app as up
        // to date.
        stand.server.releases.add(Updater.installedCode(context), Diag.version(context), "", ByteArray(1))
        host.tap(s(R.string.setup_check_update))
        assertTrue(s(R.string.update_latest, Diag.version(context)) in host.texts())
    }

    @Test fun theScreensSpeakThePickedLanguage() {
        host.open(Intent(context, SetupActivity::class.java))
        // Tapping a language name switches the app's strings. Every screen opened afterwards,
        // PairActivity included, shows that language.
        host.tap("Bahasa Indonesia")
        host.open(Intent(context, SetupActivity::class.java))
        assertTrue(host.texts().containsAll(listOf("Atur", "[Cek pembaruan]")))
        host.open(Intent(context, PairActivity::class.java))
        assertTrue("Sandingkan HP ini" in host.texts())

        host.open(Intent(context, SetupActivity::class.java))
        host.tap("English")
        host.open(Intent(context, SetupActivity::class.java))
        assertTrue(host.texts().containsAll(listOf("Setup", "[Check for updates]")))
    }

    @Test fun historyTurnsOnOnlyForChosenAppsAndClears() {
        host.open(Intent(context, SetupActivity::class.java))
        // The retention line is formatted with NotifQuery.RETENTION_DAYS.
        assertTrue(s(R.string.history_retention, NotifQuery.RETENTION_DAYS) in host.texts())
        host.tap(s(R.string.history_off))
        // With no apps chosen, the tap asks for a pick first and history stays off.
        assertTrue(s(R.string.history_pick_first) in host.texts())
        assertFalse(NotifHistory.enabled(context))

        // An app a person can open, to choose from.
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.whatsapp"; name = "Main"; nonLocalizedLabel = "WhatsApp" }
            nonLocalizedLabel = "WhatsApp"
        }
        // Registered as a launcher activity, the app becomes the first item of the pick dialog.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        host.tap(s(R.string.history_pick_apps))
        val pick = ShadowAlertDialog.getLatestAlertDialog()
        pick.listView.performItemClick(null, 0, 0)
        pick.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // settle lets the dialog's choice be stored before the apps are read.
        host.settle()
        assertEquals(setOf("com.whatsapp"), NotifHistory.apps(context))

        host.tap(s(R.string.history_off))
        // With an app chosen, the same tap now turns history on.
        assertTrue(NotifHistory.enabled(context))
        // On, but without notification access nothing comes in.
        assertTrue(host.texts().containsAll(listOf("[${s(R.string.history_on)}]", s(R.string.history_needs_listener))))

        // One stored notification gives the clear something to remove.
        NotifStore.get(context).add(NotifQuery.Item("com.whatsapp", "WhatsApp", "Ana", "hi", System.currentTimeMillis()))
        host.tap(s(R.string.history_clear))
        // Clearing happens only after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(host.until { s(R.string.history_cleared) in host.texts() })
        assertEquals(0, NotifStore.get(context).items(0).count())
    }
}
