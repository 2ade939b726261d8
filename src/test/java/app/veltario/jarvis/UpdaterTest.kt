/*
 * Tests the in-app updater against the test rule's server, whose releases and minVersion each test
 * sets. The tests cover an update-required refusal forcing the update while a worker fetches and
 * installs it, and the update screen's check and install flow. They also cover the update
 * notification, the download's progress and checksum check, and the handling of the package
 * installer's answers. Installer permission, started activities and broadcasts are read from
 * Robolectric shadows. Waits poll until the background work shows its result.
 */
package app.veltario.jarvis

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val nm get() = context.getSystemService(NotificationManager::class.java)

    @Test fun aFourTwentySixOnAnyCallForcesTheUpdateAndFetchesItInTheBackground() {
        val device = stand.pair()
        val apk = "release two".toByteArray()
        // Release 2 is published and the floor raised to 2, above the installed 1.0, so the next
        // API call is refused.
        stand.server.releases.add(2, "1.1", "Faster replies", apk)
        stand.server.minVersion = 2
        // Lets the install step go ahead without sending the user to settings.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // As on a phone, where WorkManager runs work only in the app's main process.
        context.applicationInfo.processName = context.packageName
        // The app set its version at start, so the server refuses this install.
        try { Api.summary(device); fail() } catch (_: Api.UpdateRequired) {}

        // The refusal has already recorded the forced state, so blockIfForced returns true and
        // starts the update screen, which is read back from the app's started activities.
        assertTrue(Updater.isForced(context))
        assertTrue(Updater.blockIfForced(context))
        val shown = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The screen is built from that started intent, so it opens in forced mode.
        val forced = Robolectric.buildActivity(UpdateActivity::class.java, shown).setup().get()
        assertEquals("Update required", texts(forced)[0])

        // Meanwhile the worker fetched the release, checked it and handed it to the installer,
        // once the network it waits for is seen (the host's connectivity tells no one by itself).
        val work = WorkManager.getInstance(context)
        // Polls the unique work named jarvis-update until one of its runs has succeeded.
        online("the update worker") { work.getWorkInfosForUniqueWork("jarvis-update").get().any { it.state == WorkInfo.State.SUCCEEDED } }
        // The APK is saved in the cache's update folder, named by version code 2, with the served
        // bytes.
        assertEquals("release two", File(context.cacheDir, "update/jarvis-2.apk").readText())
        // single() also proves that exactly one install session was opened, for this app's own
        // package.
        val session = context.packageManager.packageInstaller.allSessions.single()
        assertEquals(context.packageName, session.appPackageName)
    }

    /** The update screen's title, status and button, as shown. */
    private fun texts(a: UpdateActivity): List<String> = listOf(0, 1, 3).map { (root(a).getChildAt(it) as TextView).text.toString() }

    /**
     * The screen's root layout is the content frame's first child.
     */
    private fun root(a: UpdateActivity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    @Test fun theUpdateScreenHandsANewerReleaseToTheInstaller() {
        stand.server.releases.add(1, "1.0", "", ByteArray(1))
        val same = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        // Only the installed 1.0 is published, so the check settles with the button on Close.
        waitFor("the check") { texts(same)[2] == "Close" }
        assertEquals("Jarvis 1.0 is the latest version.", texts(same)[1])

        // A 200 kB release 2 makes an update available.
        stand.server.releases.add(2, "1.1", "Faster replies", ByteArray(200_000))
        val screen = Robolectric.buildActivity(UpdateActivity::class.java).setup()
        val a = screen.get()
        // The button is enabled only once the release has been read.
        waitFor("the release") { root(a).getChildAt(3).isEnabled }
        assertEquals("Jarvis 1.1 is available (you have 1.0).\n\nFaster replies", texts(a)[1])
        assertEquals("Update now", texts(a)[2])
        // Installing apps is not allowed yet: the tap leads to the setting, and the return goes on.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(false)
        val root = root(a)
        // With installs disallowed, the tap turns the button to Allow and opens the
        // unknown-sources setting.
        root.getChildAt(3).performClick()
        assertEquals("Allow", texts(a)[2])
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        // pause().resume() plays the return from that setting; no second tap is made.
        screen.pause().resume()
        // The session is committed once the installer answers it through Updater.Status.
        waitFor("the installer") {
            shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.component?.className == Updater.Status::class.java.name }
        }
        assertEquals(1, a.packageManager.packageInstaller.allSessions.size)
        shadowOf(Looper.getMainLooper()).idle()
        // After idling, the progress bar reads 100.
        assertEquals(100, (root.getChildAt(2) as ProgressBar).progress)

        // With the server stopped, a fresh screen ends on Retry with the unreachable message.
        stand.server.stop()
        val offline = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        waitFor("the check") { texts(offline)[2] == "Retry" }
        assertEquals("Couldn't reach Jarvis to check for updates.", texts(offline)[1])
    }

    @Test fun theNagFollowsTheNewestReleaseAndTheFloor() {
        // Nothing published yet: nothing to say.
        assertNull(Updater.latest())
        Updater.checkAndNotify(context)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        stand.server.releases.add(3, "1.2", "", ByteArray(1))
        Updater.checkAndNotify(context)
        // single() here and below shows that each check leaves one nag rather than adding another.
        var nag = shadowOf(nm).allNotifications.single()
        assertEquals("Jarvis update available", shadowOf(nag).contentTitle)
        assertEquals("Version 1.2 is ready. Tap to update now.", shadowOf(nag).contentText)
        assertFalse(Updater.isForced(context))

        // A floor of 2, above the installed 1, turns the nag into a required update and records
        // the forced state.
        stand.server.minVersion = 2
        Updater.checkAndNotify(context)
        nag = shadowOf(nm).allNotifications.single()
        assertEquals("Jarvis needs an update", shadowOf(nag).contentTitle)
        assertTrue(Updater.isForced(context))

        // Only this version is published again, and served: the nag goes and the floor with it.
        stand.server.releases.published.clear()
        stand.server.releases.add(1, "1.0", "", ByteArray(1))
        stand.server.minVersion = 0
        Updater.checkAndNotify(context)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        assertFalse(Updater.isForced(context))

        // Unreachable: the check says nothing and changes nothing.
        stand.server.stop()
        assertNull(Updater.latest())
    }

    @Test fun theDownloadReportsProgressAndRefusesADamagedApk() {
        // Bytes run 0 to 299999, cast to byte; add returns the published release, whose apk array
        // the test changes below.
        val good = stand.server.releases.add(4, "1.3", "", ByteArray(300_000) { it.toByte() })
        val seen = mutableListOf<Int>()
        // The callback receives percent values: the last is 100, and more than two arrive for
        // 300000 bytes.
        val file = Updater.download(context, Updater.latest()!!) { seen += it }
        assertEquals(100, seen.last())
        assertTrue(seen.size > 2)
        assertEquals(300_000L, file.length())

        good.apk[0] = 42 // served changed from what its checksum names
        try {
            // The damaged copy throws an IOException with the update_corrupt text, and the earlier
            // good file at the same path is removed too.
            Updater.download(context, Updater.latest()!!) {}
            fail()
        } catch (e: IOException) {
            assertEquals(context.getString(R.string.update_corrupt), e.message)
        }
        assertFalse(file.exists())
    }

    @Test fun theInstallersAnswerIsShownOrReported() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Calls the receiver directly with an installer-style intent carrying the status, the
        // confirm intent, a message and the screen flag that says whether the update screen
        // started the install.
        fun answer(status: Int, screen: Boolean) = Updater.Status().onReceive(context,
            Intent(context, Updater.Status::class.java).putExtra("screen", screen)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space left"))
        val app = shadowOf(RuntimeEnvironment.getApplication())

        // Started from the update screen the confirmation opens at once; from the worker it waits.
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, screen = true)
        assertEquals(confirm.action, app.nextStartedActivity.action)
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, screen = false)
        assertNull(app.nextStartedActivity)
        // From the worker, a notification asks the user to finish the install instead.
        assertEquals("Update ready to install", shadowOf(shadowOf(nm).allNotifications.single()).contentTitle)

        // A failure goes out as an UPDATE_FAILED broadcast carrying the installer's message.
        answer(PackageInstaller.STATUS_FAILURE_STORAGE, screen = true)
        val failed = app.broadcastIntents.single { it.action == "app.veltario.jarvis.UPDATE_FAILED" }
        assertEquals("no space left", failed.getStringExtra("msg"))
    }
}
