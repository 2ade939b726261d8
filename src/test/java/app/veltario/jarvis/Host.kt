package app.veltario.jarvis

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The phone, for the start class and the tests: opens the app's screens as the system does (an
 * intent the app starts is resolved through the manifest and followed; one no app here handles,
 * like the browser's, is kept in [away]), answers permission requests and biometric prompts as
 * the person at it would, and reads what the screen shows.
 */
class Host {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The app's screen on top, or null once the app shows none. */
    var screen: Activity? = null
        private set
    /** The last intent the app started that no app here handles: the web app's, say. */
    var away: Intent? = null
        private set
    /** What the person answered, in order: permissions, prompts, toasts. */
    val events = mutableListOf<String>()
    /** Whether the person allows what the app asks for. */
    var allow = true

    private var answered: ShadowActivity.PermissionsRequest? = null
    private var toast: String? = null

    /** The home screen's intent for the app's icon. */
    fun launcher(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** A phone with a screen lock, so the biometric prompt can show. */
    fun lock() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    /** Starts [intent] as the system would and settles on what it leads to. */
    fun open(intent: Intent): Activity? {
        start(intent)
        return settle()
    }

    /** Types into the screen's field [id]. */
    fun type(id: Int, text: String) = screen!!.findViewById<EditText>(id).setText(text)

    /** Taps the screen's view that shows [text], then settles. */
    fun tap(text: String): Activity? {
        views().first { it is TextView && it.text.toString() == text }.performClick()
        return settle()
    }

    /** The screen's visible texts: a button as [text], a field as <hint: text>. */
    fun texts(): List<String> = views().mapNotNull { v ->
        when {
            v is EditText -> "<${v.hint ?: ""}: ${v.text}>"
            v is Button -> "[${v.text}]"
            v is TextView && v.text.isNotEmpty() -> v.text.toString()
            else -> null
        }
    }

    private fun views(): List<View> = screen?.let { views(it.window.decorView, shown = true) } ?: emptyList()

    /**
     * Runs the main thread and the app's background work until nothing changes for a second
     * (20 s at most): what the app opens is followed, what it asks is answered.
     */
    fun settle(): Activity? {
        var last = ""
        var since = System.currentTimeMillis()
        until {
            val now = "$screen ${texts()} $away ${events.size}"
            if (now != last) {
                last = now
                since = System.currentTimeMillis()
            }
            System.currentTimeMillis() - since > 1000
        }
        return screen
    }

    /** Runs the phone as [settle] does until [what] holds; false if it doesn't within 20 s. */
    fun until(what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                start(next)
                continue
            }
            answer()
            if (screen?.isFinishing == true) screen = null
            if (what()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun start(intent: Intent) {
        // The system's permission dialog: answered in answer().
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return
        val target = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.let { ComponentName(it.packageName, it.name) }
        if (target == null || target.packageName != app.packageName) {
            away = intent
            return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(target.className) as Class<Activity>
        screen = Robolectric.buildActivity(type, Intent(intent).setComponent(target)).setup().get()
    }

    private fun answer() {
        val s = screen ?: return
        val asked = shadowOf(s).lastRequestedPermission
        if (asked != null && asked !== answered) {
            answered = asked
            if (allow) shadowOf(app).grantPermissions(*asked.requestedPermissions)
            val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            events += (if (allow) "allowed " else "denied ") + asked.requestedPermissions.joinToString()
            s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        }
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            events += (if (allow) "confirmed " else "cancelled ") + "the biometric prompt"
            if (allow) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            else ShadowBiometricPrompt.cancelCurrentSession()
        }
        val shown = ShadowToast.getTextOfLatestToast()
        if (shown != null && shown != toast) {
            toast = shown
            events += "toast: $shown"
        }
    }
}

/**
 * Runs the main looper until [cond] holds; fails the test, naming [what], after 20 s. The app's
 * background threads post what they bring there. [step] also moves the main clock each turn,
 * for screens whose polls wait on it.
 */
fun waitFor(what: String, step: Duration = Duration.ZERO, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).run { if (step.isZero) idle() else idleFor(step) }
        Thread.sleep(20)
    }
}

/**
 * Waits until [done] while the phone is online: WorkManager runs work that needs the network only
 * once it is told of one, and the host's connectivity tells no one by itself.
 */
fun online(what: String, done: () -> Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setNetworkCallbacksEnabled(true)
    val net = ShadowNetworkCapabilities.newInstance()
    for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
        NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) shadowOf(net).addCapability(c)
    waitFor(what) {
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, net)
        done()
    }
}

/** [root] and every view under it, parents first; with [shown], only those on screen. */
fun views(root: View, shown: Boolean = false): List<View> {
    val out = mutableListOf<View>()
    fun walk(v: View) {
        if (shown && !v.isShown) return
        out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}

/** The texts of the TextViews (buttons and fields too) under [root], as [views] finds them. */
fun texts(root: View, shown: Boolean = false): List<String> = views(root, shown).filterIsInstance<TextView>().map { it.text.toString() }
