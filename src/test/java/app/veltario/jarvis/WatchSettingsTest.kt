/*
 * Opens the watch settings screen the way a user reaches it, through the Watch button on
 * SetupActivity and the intent that tap starts. The tests then drive its rows, switches, time
 * picker and biometric prompt, and check what the server stores in the paired device's watch
 * record. Saves happen asynchronously, so each step waits until both the stored value and the text
 * on screen agree.
 */
package app.veltario.jarvis

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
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
import org.robolectric.shadows.ShadowDialog

/** The watch settings screen, opened from the setup screen's watch entry. */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()


    private fun open(): Activity {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        views(setup.window.decorView).first { it is Button && it.text == "Watch" }.performClick()
        // The intent the Watch tap started is passed on, so the screen gets whatever extras the
        // setup screen put in it.
        val intent = shadowOf(setup).nextStartedActivity
        return Robolectric.buildActivity(WatchSettingsActivity::class.java, intent).setup().get()
    }

    /** Taps what shows [text], or the row that holds it. */
    private fun tap(a: Activity, text: String) {
        // Matches on exact text, so a tap lands on the first view showing it.
        var v: View = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
        // Climbs up through the parents until it reaches a view that handles clicks, so tapping a
        // row's label or time clicks the row itself.
        while (!v.hasOnClickListeners() && v !is CompoundButton) v = v.parent as View
        v.performClick()
    }

    /** The switch on the row titled [title]. */
    private fun switch(a: Activity, title: String) =
        views(a.window.decorView).filterIsInstance<CompoundButton>().first { it.contentDescription == title }

    /** Picks a time in the dialog the screen opened. */
    private fun pick(hour: Int, minute: Int) = (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
        // Sets the time and then presses OK, as a user would, so the screen's listener receives
        // the pick.
        updateTime(hour, minute)
        onClick(this, DialogInterface.BUTTON_POSITIVE)
    }

    @Test fun buzzQuietHoursAndQuickPhrasesLoadChangeAndSave() {
        val watch = stand.server.watch.of(stand.paired().id)
        // Seeded before the screen opens, so the screen shows these values when it loads.
        watch.prefs = JSONObject("""{"buzz":"critical","quiet":{"from":"22:00","to":"06:00"},
            "quick":[{"id":"q1","label":"Disk","text":"disk on server 95"}]}""")
        val a = open()
        // One quick phrase, shown on the tile, summarized on the main screen.
        waitFor("the settings") { "1 phrase, 1 on the tile" in texts(a.window.decorView) }
        assertTrue((views(a.window.decorView).first { it is CompoundButton && it.text == "Critical" } as CompoundButton).isChecked)

        tap(a, "All")
        waitFor("the buzz to be saved") { watch.prefs.getString("buzz") == "all" && "Saved." in texts(a.window.decorView) }

        // A start equal to the end is no window: refused as WatchPrefs says, and nothing is saved.
        tap(a, "22:00")
        // 06:00 is the stored end, so this start equals the end.
        pick(6, 0)
        waitFor("the refusal") { "Quiet hours need two different times, as HH:MM." in texts(a.window.decorView) }
        assertEquals("22:00", watch.prefs.getJSONObject("quiet").getString("from"))
        // The refused pick left 22:00 on screen, so the same row is tapped again.
        tap(a, "22:00")
        pick(23, 30)
        waitFor("the new start") { watch.prefs.getJSONObject("quiet").getString("from") == "23:30" }
        // Turning quiet hours off clears the stored window to null and hides its times.
        switch(a, "Quiet hours").performClick()
        waitFor("quiet hours off") { watch.prefs.isNull("quiet") && "23:30" !in texts(a.window.decorView) }

        tap(a, "Quick phrases")
        // The count is shown against a limit of 8, and the text says the first four appear on the
        // tile.
        waitFor("the phrases") { "1 of 8. The first four show on the tile." in texts(a.window.decorView) }
        // Tapping the suggestion adds it, stored as "status server" in lower case.
        tap(a, "Status server")
        waitFor("the new phrase") { watch.prefs.getJSONArray("quick").length() == 2 }
        views(a.window.decorView).first { it.contentDescription == "Delete Disk" }.performClick()
        waitFor("the deletion") { watch.prefs.getJSONArray("quick").length() == 1 }
        assertEquals("status server", watch.prefs.getJSONArray("quick").getJSONObject(0).getString("text"))
        // Done returns to the main settings, whose summary counts the one remaining phrase.
        tap(a, "Done")
        waitFor("the settings") { "1 phrase, 1 on the tile" in texts(a.window.decorView) }
    }

    @Test fun watchRootTurnsOnBehindTheLockAndIsRefusedWithoutAWatch() {
        val device = stand.paired()
        // Names a paired watch, so the server accepts a root change until that name is cleared
        // below.
        Api.pairWatch(device, "Pixel Watch")
        // Strong biometric or device credential, so the screen can show its lock prompt.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        val watch = stand.server.watch.of(device.id)
        val a = open()
        waitFor("the settings") { "Watch root" in texts(a.window.decorView) }

        switch(a, "Watch root").performClick()
        waitFor("the biometric prompt") { runCatching { ShadowBiometricPrompt.getCurrentPrompt() }.getOrNull() != null }
        // Root stays off on the server while the prompt is still open.
        assertFalse(watch.root)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("watch root on") { watch.root && "Watch root is on." in texts(a.window.decorView) }
        assertTrue(switch(a, "Watch root").isChecked)

        // Turning it off asks nothing.
        switch(a, "Watch root").performClick()
        waitFor("watch root off") { !watch.root && "Watch root is off." in texts(a.window.decorView) }

        // The watch was unpaired meanwhile: the server refuses and the switch stays off.
        watch.name = ""
        // The prompt still shows and passes; the refusal comes from the server after that.
        switch(a, "Watch root").performClick()
        waitFor("the biometric prompt") { runCatching { ShadowBiometricPrompt.getCurrentPrompt() }.getOrNull() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("the refusal") { "No watch is paired with Jarvis." in texts(a.window.decorView) }
        // After the refusal the switch is put back to off.
        assertFalse(switch(a, "Watch root").isChecked)
    }

    @Test fun anUnreachableServerIsSaidAndNoSettingsShow() {
        stand.paired()
        stand.server.stop()
        val a = open()
        // When the first load fails, only the error shows and none of the settings rows do.
        waitFor("the error") { "Can't reach Jarvis right now." in texts(a.window.decorView) }
        assertFalse("Quick phrases" in texts(a.window.decorView))
    }
}
