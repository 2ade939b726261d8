package app.veltario.jarvis

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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

    private fun paired() = stand.pair().also { DeviceStore(context).save(it.id, it.secret) }

    private fun open(): Activity {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        views(setup.window.decorView).first { it is Button && it.text == "Watch" }.performClick()
        val intent = shadowOf(setup).nextStartedActivity
        return Robolectric.buildActivity(WatchSettingsActivity::class.java, intent).setup().get()
    }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(what())
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /** Taps what shows [text], or the row that holds it. */
    private fun tap(a: Activity, text: String) {
        var v: View = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
        while (!v.hasOnClickListeners() && v !is CompoundButton) v = v.parent as View
        v.performClick()
    }

    /** The switch on the row titled [title]. */
    private fun switch(a: Activity, title: String) =
        views(a.window.decorView).filterIsInstance<CompoundButton>().first { it.contentDescription == title }

    /** Picks a time in the dialog the screen opened. */
    private fun pick(hour: Int, minute: Int) = (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
        updateTime(hour, minute)
        onClick(this, DialogInterface.BUTTON_POSITIVE)
    }

    @Test fun buzzQuietHoursAndQuickPhrasesLoadChangeAndSave() {
        val watch = stand.server.watch.of(paired().id)
        watch.prefs = JSONObject("""{"buzz":"critical","quiet":{"from":"22:00","to":"06:00"},
            "quick":[{"id":"q1","label":"Disk","text":"disk on server 95"}]}""")
        val a = open()
        until { "1 phrase, 1 on the tile" in texts(a) }
        assertTrue((views(a.window.decorView).first { it is CompoundButton && it.text == "Critical" } as CompoundButton).isChecked)

        tap(a, "All")
        until { watch.prefs.getString("buzz") == "all" && "Saved." in texts(a) }

        // A start equal to the end is no window: refused as WatchPrefs says, and nothing is saved.
        tap(a, "22:00")
        pick(6, 0)
        until { "Quiet hours need two different times, as HH:MM." in texts(a) }
        assertEquals("22:00", watch.prefs.getJSONObject("quiet").getString("from"))
        tap(a, "22:00")
        pick(23, 30)
        until { watch.prefs.getJSONObject("quiet").getString("from") == "23:30" }
        switch(a, "Quiet hours").performClick()
        until { watch.prefs.isNull("quiet") && "22:00" !in texts(a) }

        tap(a, "Quick phrases")
        until { "1 of 8. The first four show on the tile." in texts(a) }
        tap(a, "Status server")
        until { watch.prefs.getJSONArray("quick").length() == 2 }
        views(a.window.decorView).first { it.contentDescription == "Delete Disk" }.performClick()
        until { watch.prefs.getJSONArray("quick").length() == 1 }
        assertEquals("status server", watch.prefs.getJSONArray("quick").getJSONObject(0).getString("text"))
        tap(a, "Done")
        until { "1 phrase, 1 on the tile" in texts(a) }
    }

    @Test fun watchRootTurnsOnBehindTheLockAndIsRefusedWithoutAWatch() {
        val device = paired()
        Api.pairWatch(device, "Pixel Watch")
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        val watch = stand.server.watch.of(device.id)
        val a = open()
        until { "Watch root" in texts(a) }

        switch(a, "Watch root").performClick()
        until { runCatching { ShadowBiometricPrompt.getCurrentPrompt() }.getOrNull() != null }
        assertFalse(watch.root)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        until { watch.root && "Watch root is on." in texts(a) }
        assertTrue(switch(a, "Watch root").isChecked)

        // Turning it off asks nothing.
        switch(a, "Watch root").performClick()
        until { !watch.root && "Watch root is off." in texts(a) }

        // The watch was unpaired meanwhile: the server refuses and the switch stays off.
        watch.name = ""
        switch(a, "Watch root").performClick()
        until { runCatching { ShadowBiometricPrompt.getCurrentPrompt() }.getOrNull() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        until { "No watch is paired with Jarvis." in texts(a) }
        assertFalse(switch(a, "Watch root").isChecked)
    }

    @Test fun anUnreachableServerIsSaidAndNoSettingsShow() {
        paired()
        stand.server.stop()
        val a = open()
        until { "Can't reach Jarvis right now." in texts(a) }
        assertFalse("Quick phrases" in texts(a))
    }
}
