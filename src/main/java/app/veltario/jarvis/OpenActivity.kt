package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.trusted.TrustedWebActivityIntentBuilder
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.androidbrowserhelper.trusted.TwaLauncher
import java.util.concurrent.Executors

/**
 * The widget entry point: mints a ticket for the paired device and opens
 * Jarvis inside the Trusted Web Activity.
 */
class OpenActivity : FragmentActivity() {

    companion object {
        /** Launch targets passed in [EXTRA_TARGET]. */
        const val TARGET_CHAT = "chat"
        const val TARGET_VOICE = "voice"
        const val TARGET_HISTORY = "history"
        const val TARGET_SETUP = "setup"
        const val TARGET_TWIN = "twin"

        /** Owner-only target, gated by the phone's own lock. */
        const val TARGET_SERVER = "server"

        const val EXTRA_TARGET = "target"
        const val EXTRA_NEXT = "next"

        private const val REQUEST_NOTIFICATIONS = 7

        fun pathFor(target: String): String =
            when (target) {
                TARGET_VOICE -> "/app/voice?persona=pribadi"
                TARGET_SERVER -> "/app/god"
                else -> "/app"
            }

        /**
         * True when a deep link's `next` may be followed: an in-app path and
         * nothing else. Rejects protocol-relative (`//host`) paths, backslashes,
         * and whitespace/control characters.
         */
        fun safeNext(path: String): Boolean {
            // Only "/app" itself or "/app" followed by '/', '?' or '#' passes, so "/apple" and
            // "/app.evil" are rejected while "/app/x", "/app?q=1" and "/app#top" pass.
            if (!(path == "/app" ||
                    path.startsWith("/app/") ||
                    path.startsWith("/app?") ||
                    path.startsWith("/app#"))
            ) {
                return false
            }
            if (path.contains("//") || path.contains('\\')) return false
            // Reject whitespace and control characters.
            if (path.any { it.isWhitespace() || it.isISOControl() }) return false
            return true
        }

        /**
         * Tag a path as launched from the native app (`src=twa`). Inserted
         * before any `#fragment` so the param stays a real query param.
         * No-op when the caller already tagged the source.
         */
        fun withTwaFlag(path: String): String {
            // Only the part before the first '#' is checked and extended. "/app#top" becomes
            // "/app?src=twa#top", and "/app?x=1" becomes "/app?x=1&src=twa".
            val fragIndex = path.indexOf('#')
            val base = if (fragIndex >= 0) path.substring(0, fragIndex) else path
            val frag = if (fragIndex >= 0) path.substring(fragIndex) else ""
            // An existing "src=" in the query leaves the path unchanged, so "/app?src=web" stays
            // as it is. A "src=" only in the fragment does not count.
            if (base.contains(Regex("[?&]src="))) return path
            val sep = if (base.contains('?')) "&" else "?"
            return base + sep + "src=twa" + frag
        }

        /**
         * Each target gets its own action, so intents for different targets never compare equal,
         * since extras play no part in that comparison.
         */
        fun intent(context: Context, target: String): Intent =
            Intent(context, OpenActivity::class.java)
                .setAction("app.veltario.jarvis.OPEN_$target")
                .putExtra(EXTRA_TARGET, target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        fun isReenter(i: Intent?): Boolean =
            i?.action == Intent.ACTION_VIEW &&
                i.data?.scheme == "jarvis" &&
                i.data?.host == "reenter"
    }

    private fun launch(url: Uri) {
        val twa = TrustedWebActivityIntentBuilder(url)
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.parseColor("#1D2433"))
                    .build()
            )
        // The launcher is kept so onDestroy can release it.
        val l = TwaLauncher(this)
        // Close this trampoline once the TWA has been launched.
        l.launch(twa, null) { finish() }
        launcher = l
    }

    private var launcher: TwaLauncher? = null

    private fun askNotifications(then: () -> Unit) {
        // Below API 33 there is no runtime notification permission, so the continuation runs at
        // once.
        if (Build.VERSION.SDK_INT < 33 ||
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            then()
            return
        }
        // Only one continuation is held; a second request before the result replaces it.
        afterPermission = then
        requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
    }

    private var afterPermission: (() -> Unit)? = null

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored and leave the continuation pending.
        if (requestCode != REQUEST_NOTIFICATIONS) return
        // Continue either way: a deny still opens Jarvis.
        afterPermission?.invoke()
        afterPermission = null
    }

    override fun attachBaseContext(base: Context) {
        // Render the widget/launcher in the language picked inside the app,
        // not merely the one the system happens to use.
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // CLEAR_TASK drops the existing task, so the re-entry always starts fresh on the chat
        // target.
        if (isReenter(intent)) {
            // First hop does no prefs or network work: rebuild the bare widget
            // intent and hand off, carrying only a validated `next`.
            val reentry = Intent(this, OpenActivity::class.java)
                .putExtra(EXTRA_TARGET, TARGET_CHAT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // A missing or rejected `next` leaves the extra unset, so open() falls back to the
            // target's fixed path.
            intent.data?.getQueryParameter("next")?.let { raw ->
                val next = raw.takeIf { safeNext(it) }
                if (next != null) reentry.putExtra(EXTRA_NEXT, next)
            }
            startActivity(reentry)
            finish()
            return
        }

        // A launch with no target behaves like the chat widget.
        val target = intent.getStringExtra(EXTRA_TARGET) ?: TARGET_CHAT
        // Setup, twin and history skip the update check, pairing and notification request.
        if (target == TARGET_SETUP) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        if (target == TARGET_TWIN) {
            startActivity(TwinActivity.intent(this))
            finish()
            return
        }
        if (target == TARGET_HISTORY) {
            startActivity(Intent(this, NotifHistoryActivity::class.java))
            finish()
            return
        }

        // Refuse to go on when a forced update is pending.
        if (Updater.blockIfForced(this)) {
            finish()
            return
        }
        // Check for an update in the background; failures are ignored.
        val appContext = applicationContext
        Thread { runCatching { Updater.checkAndNotify(appContext) } }.start()

        val context: Context = this
        val device = DeviceStore(context).load()
        // An unpaired device goes to pairing with its target attached, and no ticket is requested.
        if (device == null) {
            startActivity(Intent(context, PairActivity::class.java).putExtra(EXTRA_TARGET, target))
            finish()
            return
        }
        ApprovalService.start(context)

        askNotifications {
            if (target == TARGET_SERVER) {
                // Owner-only target: require the phone's own lock before a
                // ticket is even minted.
                confirmOwner { open(device, target) }
            } else {
                open(device, target)
            }
        }
    }

    /** Biometric/device-credential gate for the owner-only target. */
    private fun confirmOwner(onOk: () -> Unit) {
        // On API 30 and above, strong biometrics are combined with the device credential. Below
        // that, strong biometrics cannot be combined with the credential, so weak biometrics are
        // used instead.
        val auth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        else
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        val bm = BiometricManager.from(this)
        if (bm.canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS) {
            // No lock screen / enrolled biometric → can't gate; refuse the door.
            toast(getString(R.string.open_no_lock))
            finish()
            return
        }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = onOk()
                // An error or cancel closes the trampoline without opening anything. A failed
                // attempt leaves the prompt up.
                override fun onAuthenticationError(code: Int, msg: CharSequence) = finish()
            })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.open_server_title))
                .setSubtitle(getString(R.string.open_server_subtitle))
                .setAllowedAuthenticators(auth)
                .build()
        )
    }

    /**
     * A single thread runs ticket requests one at a time, off the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private fun open(device: DeviceStore.Device, target: String) {
        io.execute {
            try {
                // The second argument is true only for the owner-only server target.
                val ticket = Api.ticket(device, target == TARGET_SERVER)
                // Target names map to fixed paths; a `next` from outside is
                // only followed when safeNext accepts it.
                val uri = Uri.parse("https://app.example/app/device/enter").buildUpon()
                    .appendQueryParameter("t", ticket)
                    .appendQueryParameter(
                        "next",
                        withTwaFlag(
                            intent.getStringExtra(EXTRA_NEXT)?.takeIf { safeNext(it) }
                                ?: pathFor(target)
                        ),
                    )
                    .build()
                // The TWA must be launched on the main thread.
                main.post { launch(uri) }
            } catch (e: Api.UpdateRequired) {
                // Route the person to the update instead of a generic error.
                main.post {
                    Updater.showForced(this)
                    finish()
                }
            } catch (e: Api.Failure) {
                main.post {
                    // On 401 the stored device is dropped before pairing restarts. Any other
                    // status only shows the server message.
                    if (e.status == 401) {
                        // Token revoked or unknown: forget it, start pairing.
                        DeviceStore(this).forget()
                        toast(getString(R.string.open_untrusted))
                        startActivity(
                            Intent(this, PairActivity::class.java).putExtra(EXTRA_TARGET, target)
                        )
                    } else {
                        toast("Jarvis: " + e.message)
                    }
                    finish()
                }
            } catch (e: Exception) {
                // Any other exception, such as a network failure, is reported as offline.
                main.post {
                    toast(getString(R.string.open_offline))
                    finish()
                }
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    override fun onDestroy() {
        launcher?.destroy()
        io.shutdown()
        super.onDestroy()
    }
}
