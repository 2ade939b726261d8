package app.veltario.jarvis

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.window.OnBackInvokedDispatcher

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The update screen: shows the latest release and downloads and installs it through the system installer.
 * While [forced], back does nothing.
 *
 * If installing unknown apps is not allowed for this app, it asks the user to allow it in Settings and carries on
 * once they come back.
 */
class UpdateActivity : Activity() {

    /**
     * One thread, so a check and a download never run at the same time. Tasks queue in the order
     * they are submitted.
     */
    private val net: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var button: Button
    private var forced = false
    private var release: Updater.Release? = null
    /**
     * Set only while a download or install is under way. It stops a second tap or an onResume from
     * starting another download.
     */
    private var busy = false
    /**
     * Set by start() when this app may not install packages. onResume clears it once Settings has
     * granted the permission.
     */
    private var waitingForPermission = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    // Install failures reported under ACTION_FAILED: show the message and let the user try again.
    private val failed = object : BroadcastReceiver() {
        // A receiver registered without a Handler runs on the main thread, so the views can be
        // touched directly. Clearing busy lets start() run again.
        override fun onReceive(context: Context, intent: Intent) {
            busy = false
            status.text = getString(R.string.update_failed_reported, intent.getStringExtra("msg") ?: "")
            button.text = getString(if (forced) R.string.retry else R.string.update_now)
            button.isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        forced = intent.getBooleanExtra(EXTRA_FORCED, false)
        val dp = resources.displayMetrics.density

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (40 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt())
        }
        title = TextView(this).apply {
            text = getString(if (forced) R.string.update_forced_title else R.string.update_title)
            textSize = 30f
            typeface = resources.getFont(R.font.inter_bold)
        }
        root.addView(title)

        status = TextView(this).apply {
            textSize = 16f
            setTextColor(getColor(R.color.p_muted))
            setPadding(0, (12 * dp).toInt(), 0, (12 * dp).toInt())
            text = getString(if (forced) R.string.update_forced_text else R.string.update_checking)
        }
        root.addView(status)

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }
        root.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        button = Button(this, null, 0, R.style.JarvisButton_Filled).apply {
            text = getString(R.string.update_now)
            isEnabled = false
            setOnClickListener { start() }
        }
        root.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (16 * dp).toInt()
        })

        setContentView(root)

        EdgeToEdgeHelper.apply(this, root, content = root, maxWidthDp = 640)

        // RECEIVER_NOT_EXPORTED and OnBackInvokedDispatcher exist only from API 33. Older releases
        // fall back to onBackPressed below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(failed, IntentFilter(ACTION_FAILED), Context.RECEIVER_NOT_EXPORTED)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { if (!forced) finish() }
        } else {
            registerReceiver(failed, IntentFilter(ACTION_FAILED))
        }
        check()
    }

    @Deprecated("Android 13+ uses the OnBackInvokedCallback above")
    override fun onBackPressed() {
        if (!forced) super.onBackPressed()
    }

    private fun check() {
        button.isEnabled = false
        net.execute {
            val r = Updater.latest()
            // Remember the floor every time we learn it, including when we are already at it.
            if (r != null) Updater.setMinRequired(this, r.minCode)
            val installed = Updater.installedCode(this)
            // This is read after the floor above is stored, so it reflects the latest minCode. It
            // can only be true when the screen was opened forced.
            val forcedNow = forced && Updater.isForced(this)
            main.post {
                release = r
                if (r == null) {
                    status.text = getString(R.string.update_offline)
                    button.text = getString(R.string.retry)
                    button.isEnabled = true
                    // From here a tap runs the check again instead of starting a download.
                    button.setOnClickListener { check() }
                    return@post
                }
                // An equal code counts as up to date, so the same version is never reinstalled.
                if (r.code <= installed) {
                    done()
                } else {
                    if (!forcedNow && forced) {
                        // No longer below the floor: back to the ordinary update screen.
                        forced = false
                        title.text = getString(R.string.update_title)
                    }
                    // Still below the floor: say the current version is unsupported before the release notes.
                    val prefix = if (forcedNow) getString(R.string.update_unsupported) + " " else ""
                    status.text = prefix + getString(R.string.update_available, Diag.version(this), r.name, r.notes)
                    button.text = getString(R.string.update_now)
                    button.isEnabled = true
                    button.setOnClickListener { start() }
                    // Forced is not optional, so do not wait for a tap. Normal availability stays a choice.
                    if (forcedNow) start()
                }
            }
        }
    }

    /** Nothing to install: say so, and offer a way on. */
    private fun done() {
        status.text = getString(R.string.update_latest, Diag.version(this))
        button.isEnabled = true
        if (forced) {
            // Already up to date: clear the stored floor and let the user into the app.
            forced = false
            // A floor of 0 means this version no longer counts as below the minimum.
            Updater.setMinRequired(this, 0)
            button.text = getString(R.string.open_jarvis)
            button.setOnClickListener {
                startActivity(OpenActivity.intent(this, "chat"))
                finish()
            }
        } else {
            button.text = getString(R.string.close)
            button.setOnClickListener { finish() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Came back from the "unknown apps" settings with it now allowed: carry straight on, do not make the
        // user tap Update a second time.
        if (waitingForPermission && Updater.canInstall(this)) {
            waitingForPermission = false
            start()
        }
    }

    private fun start() {
        // The tap does nothing until check() has a release, including after an offline result.
        val r = release ?: return
        if (busy) return
        if (!Updater.canInstall(this)) {
            // The button keeps calling start(), so tapping Allow again reopens Settings while the
            // permission is still off.
            waitingForPermission = true
            status.text = getString(R.string.update_allow_install)
            button.text = getString(R.string.allow)
            button.isEnabled = true
            // The package URI opens the setting for this app rather than the full list.
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        busy = true
        button.isEnabled = false
        progress.visibility = View.VISIBLE
        status.text = getString(R.string.update_downloading, r.name)
        net.execute {
            try {
                // The progress callback runs on the net thread and is posted to the main thread.
                // The bar's max is 100.
                val apk = Updater.download(this, r) { pct -> main.post { progress.progress = pct } }
                main.post { status.text = getString(R.string.update_installing) }
                Updater.install(this, apk)
                // The system installer takes over from here; later failures arrive through the receiver above.
            } catch (e: Exception) {
                main.post {
                    // busy is reset on the main thread, the same thread that reads it in start().
                    busy = false
                    button.text = getString(if (forced) R.string.retry else R.string.update_now)
                    button.isEnabled = true
                    status.text = getString(R.string.update_failed, e.message ?: "")
                }
                Diag.report(this, "info", "update failed before install: $e")
            }
        }
    }

    override fun onDestroy() {
        // If the receiver is not registered, the IllegalArgumentException from unregistering is
        // ignored.
        runCatching { unregisterReceiver(failed) }
        // Interrupts a running check or download and drops any queued tasks.
        net.shutdownNow()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FORCED = "forced"

        /** Broadcast when installing an update failed. */
        const val ACTION_FAILED = "app.veltario.jarvis.UPDATE_FAILED"
    }
}
