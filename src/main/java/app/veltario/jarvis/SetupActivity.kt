package app.veltario.jarvis

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executors

/**
 * The settings a new pairing lands on, also opened by the "setup" target and from the history and
 * watch screens: the two languages, the permissions and accesses the phone's jobs need, the
 * notification history, pairing a watch, and the update check. Built in code, like the other
 * settings screens; what the system settings change is read again in onResume.
 */
class SetupActivity : FragmentActivity() {

    /** One thread for the watch pairing, the update check and clearing the history, in order. */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private lateinit var perms: LinearLayout
    private lateinit var history: Switch
    private lateinit var historyStatus: TextView
    private lateinit var watchStatus: TextView
    private lateinit var updateStatus: TextView

    override fun attachBaseContext(base: Context) = super.attachBaseContext(Lang.wrap(base))

    /** A permission or access: whether it is granted now, and how to ask for it. */
    private class Perm(val title: Int, val desc: Int, val granted: () -> Boolean, val ask: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(32), dp(20), dp(24))
        }
        column.addView(TextView(this).apply {
            text = getString(R.string.setup_label)
            textSize = 30f
            typeface = resources.getFont(R.font.inter_bold)
        })
        column.addView(muted(R.string.setup_intro))

        section(column, R.string.language_title, R.string.language_desc)
        column.addView(languages(Lang.current(this)) { Lang.set(this, it) })
        section(column, R.string.voice_language_title, R.string.voice_language_desc)
        column.addView(languages(Lang.voice(this)) { Lang.setVoice(this, it) })

        perms = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(perms)

        section(column, R.string.history_title, R.string.history_desc)
        column.addView(muted(R.string.history_retention, NotifQuery.RETENTION_DAYS))
        history = Switch(this).apply {
            textSize = 16f
            setPadding(0, dp(8), 0, dp(8))
            isChecked = NotifHistory.enabled(this@SetupActivity)
            setOnCheckedChangeListener { _, on -> setHistory(on) }
        }
        column.addView(history)
        historyStatus = muted(0)
        column.addView(historyStatus)
        column.addView(button(R.string.history_pick_apps) { pickApps() })
        column.addView(button(R.string.history_open) {
            startActivity(Intent(this, NotifHistoryActivity::class.java))
        })
        column.addView(button(R.string.history_clear, R.style.JarvisButton_Danger) { clearHistory() })

        section(column, R.string.watch_title, R.string.watch_desc)
        column.addView(button(R.string.watch_pair) { pairWatch() }.apply {
            // A watch pairs under the phone's own pairing.
            isEnabled = DeviceStore(this@SetupActivity).load() != null
        })
        column.addView(button(R.string.wp_title) {
            startActivity(Intent(this, WatchSettingsActivity::class.java))
        })
        watchStatus = muted(0)
        column.addView(watchStatus)

        column.addView(button(R.string.setup_check_update) { checkUpdate() })
        updateStatus = muted(0)
        column.addView(updateStatus)

        column.addView(button(R.string.setup_set, R.style.JarvisButton_Filled) { finish() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(24) })

        val scroll = ScrollView(this).apply { addView(column) }
        setContentView(scroll)
        EdgeToEdgeHelper.apply(this, scroll, content = column, maxWidthDp = 640)
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the system settings may have changed any of these.
        renderPerms()
        renderHistory()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        renderPerms()
    }

    /** What the phone's jobs need, each only on the versions that ask for it. */
    private fun perms(): List<Perm> = listOfNotNull(
        // Notifications need no permission below API 33.
        if (Build.VERSION.SDK_INT >= 33)
            runtime(R.string.perm_notifications, R.string.perm_notifications_desc, Manifest.permission.POST_NOTIFICATIONS)
        else null,
        runtime(R.string.perm_mic, R.string.perm_mic_desc, Manifest.permission.RECORD_AUDIO),
        runtime(R.string.perm_contacts, R.string.perm_contacts_desc, Manifest.permission.READ_CONTACTS),
        runtime(R.string.perm_calendar, R.string.perm_calendar_desc, Manifest.permission.WRITE_CALENDAR),
        // Exact alarms are granted by default below API 31; without them reminders may ring late.
        if (Build.VERSION.SDK_INT >= 31)
            Perm(R.string.perm_exact, R.string.perm_exact_desc,
                { getSystemService(AlarmManager::class.java).canScheduleExactAlarms() },
                { settings(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM) })
        else null,
        // Out of battery optimisation the approvals' long poll keeps running in the background.
        Perm(R.string.perm_battery, R.string.perm_battery_desc,
            { getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName) },
            { settings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) }),
        // The notification listener (NotifListener) is granted only in the system settings.
        Perm(R.string.perm_listener, R.string.perm_listener_desc,
            ::listening,
            { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }),
    )

    private fun listening() = packageName in NotificationManagerCompat.getEnabledListenerPackages(this)

    private fun runtime(title: Int, desc: Int, permission: String) = Perm(title, desc,
        { checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED },
        { requestPermissions(arrayOf(permission), REQUEST_PERMISSION) })

    /** A system settings page about this app alone. */
    private fun settings(action: String) = startActivity(Intent(action, Uri.parse("package:$packageName")))

    private fun renderPerms() {
        perms.removeAllViews()
        for (p in perms()) {
            val granted = p.granted()
            section(perms, p.title, p.desc)
            perms.addView(TextView(this).apply {
                text = getString(if (granted) R.string.perm_granted else R.string.perm_missing)
                setTextColor(getColor(if (granted) R.color.p_ok else R.color.p_warn_text))
            })
            if (!granted) perms.addView(button(R.string.allow, R.style.JarvisButton_Tonal) { p.ask() })
        }
    }

    private fun renderHistory() {
        val on = NotifHistory.enabled(this)
        history.text = getString(if (on) R.string.history_on else R.string.history_off)
        // Kept history needs the listener; without it nothing comes in.
        historyStatus.text = if (on && !listening()) getString(R.string.history_needs_listener) else ""
    }

    private fun setHistory(on: Boolean) {
        // Only the chosen apps are kept, so turning it on without any would keep nothing.
        if (on && NotifHistory.apps(this).isEmpty()) {
            history.isChecked = false
            historyStatus.text = getString(R.string.history_pick_first)
            return
        }
        NotifHistory.setEnabled(this, on)
        renderHistory()
    }

    /** The apps a person can open, by name; only their notifications are kept. */
    private fun pickApps() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
            .filter { it.first != packageName }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
        val chosen = NotifHistory.apps(this)
        val checked = BooleanArray(apps.size) { apps[it].first in chosen }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.history_pick_title))
            .setMultiChoiceItems(apps.map { it.second }.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton(getString(R.string.history_save)) { _, _ ->
                NotifHistory.setApps(this, apps.filterIndexed { i, _ -> checked[i] }.map { it.first }.toSet())
                renderHistory()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun clearHistory() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.history_clear_question))
            .setMessage(getString(R.string.history_clear_message))
            .setPositiveButton(getString(R.string.history_clear)) { _, _ ->
                val app = applicationContext
                io.execute {
                    NotifStore.get(app).clear()
                    main.post { historyStatus.text = getString(R.string.history_cleared) }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Pairs the connected watch with the server behind the phone's lock, since the watch then
     * acts for this phone, and hands it the key the server gave. Without a watch in reach the key
     * waits in the Data Layer until the watch comes back.
     */
    private fun pairWatch() {
        val device = DeviceStore(this).load() ?: return
        confirmRoot(
            onOk = {
                watchStatus.text = getString(R.string.watch_pairing)
                val app = applicationContext
                io.execute {
                    val node = WatchLink.watchNode(app)
                    val paired = runCatching {
                        Api.pairWatch(device, node?.displayName ?: getString(R.string.wp_watch_default))
                    }
                    paired.getOrNull()?.let { WatchLink.pushKey(app, it.optString("key")) }
                    main.post {
                        watchStatus.text = when {
                            paired.isFailure -> getString(R.string.watch_pair_failed,
                                paired.exceptionOrNull()?.message ?: getString(R.string.cant_reach))
                            node != null -> getString(R.string.watch_paired)
                            else -> getString(R.string.watch_paired_later)
                        }
                    }
                }
            },
            onNo = { watchStatus.text = it },
            title = getString(R.string.watch_pair_prompt_title),
            subtitle = getString(R.string.watch_pair_prompt_subtitle),
            cancelled = getString(R.string.watch_pair_cancelled),
        )
    }

    /** Asks for the newest release; a newer one opens the update screen, which installs it. */
    private fun checkUpdate() {
        updateStatus.text = getString(R.string.update_checking)
        io.execute {
            val r = Updater.latest()
            val installed = Updater.installedCode(this)
            main.post {
                when {
                    r == null -> updateStatus.text = getString(R.string.update_offline)
                    r.code <= installed -> updateStatus.text = getString(R.string.update_latest, Diag.version(this))
                    else -> {
                        updateStatus.text = getString(R.string.update_available, Diag.version(this), r.name, r.notes)
                        startActivity(Intent(this, UpdateActivity::class.java))
                    }
                }
            }
        }
    }

    /** The two languages as buttons, the current one filled; a pick redraws the screen in it. */
    private fun languages(current: String, pick: (String) -> Unit) = LinearLayout(this).apply {
        for ((code, label) in listOf("en" to R.string.language_en, "id" to R.string.language_id)) {
            val style = if (code == current) R.style.JarvisButton_Filled else R.style.JarvisButton_Tonal
            addView(button(label, style) { pick(code); recreate() },
                LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
        }
    }

    private fun section(parent: LinearLayout, title: Int, desc: Int) {
        parent.addView(TextView(this, null, 0, R.style.P_Title).apply {
            text = getString(title)
            setPadding(0, dp(20), 0, dp(2))
        })
        parent.addView(muted(desc))
    }

    /** Muted text; 0 leaves it empty for a status set later. */
    private fun muted(text: Int, vararg args: Any) = TextView(this).apply {
        if (text != 0) this.text = if (args.isEmpty()) getString(text) else getString(text, *args)
        textSize = 14f
        setTextColor(getColor(R.color.p_muted))
        setPadding(0, 0, 0, dp(6))
    }

    private fun button(text: Int, style: Int = R.style.JarvisButton, onClick: (View) -> Unit) =
        Button(this, null, 0, style).apply {
            this.text = getString(text)
            setOnClickListener(onClick)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
        }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        io.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_PERMISSION = 11
    }
}
