/*
 * Shows stored notification entries behind a screen-lock check, with search and per-app filtering,
 * and builds all of its views in code. onCreate builds the view tree, then lock() clears
 * everything and unlock() calls confirmRoot. Only the success callback of confirmRoot sets
 * unlocked and starts load(), which reads entries on the io thread and posts them back to the main
 * thread. renderChips() groups the loaded items by package into filter chips, and render() filters
 * items by the selected package and the search text, then rebuilds the rows. The unlocked, items
 * and selectedApp fields are shared by all of these paths, and onStop/onRestart re-lock the screen
 * after a long absence.
 */
package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors

class NotifHistoryActivity : FragmentActivity() {
    override fun attachBaseContext(base: Context) =
        super.attachBaseContext(Lang.wrap(base))

    /**
     * A single thread, so loads run off the main thread one at a time; onDestroy shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private lateinit var root: LinearLayout
    private lateinit var search: EditText
    private lateinit var chips: LinearLayout
    private lateinit var status: TextView
    private lateinit var list: LinearLayout

    /**
     * Render and load results are gated on this flag. Only the unlock success callback sets it
     * true, and lock() resets it.
     */
    private var unlocked = false
    private var items: List<NotifQuery.Item> = emptyList()
    private var selectedApp: String? = null
    /**
     * Holds the elapsedRealtime value from when the activity stopped while unlocked. A value of 0
     * means no timing is pending, so onRestart skips re-locking.
     */
    private var stoppedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps notification contents out of screenshots and the recent-apps preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(32), dp(18), dp(12))
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.history_title)
            textSize = 30f
            typeface = resources.getFont(R.font.inter_bold)
        })
        search = EditText(this).apply {
            hint = getString(R.string.history_search)
            isSingleLine = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                // Each edit re-filters the items already in memory and never reloads from the
                // store.
                override fun afterTextChanged(s: Editable?) = render()
            })
        }
        root.addView(search, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        chips = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(chips)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        status = TextView(this).apply {
            textSize = 14f
            setTextColor(getColor(R.color.p_muted))
            setPadding(0, dp(8), 0, dp(4))
        }
        root.addView(status)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A height of 0 with weight 1 makes the scroll area take whatever vertical space is left
        // below the header views.
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        EdgeToEdgeHelper.apply(this, root, content = root, maxWidthDp = 640)
        // lock() runs first so the unlock button is already there if the prompt is cancelled or
        // fails; the prompt is then shown at once.
        lock()
        unlock()
    }

    override fun onStop() {
        super.onStop()
        // elapsedRealtime is used so that wall-clock changes cannot shorten or stretch the relock
        // timer.
        if (unlocked) stoppedAt = SystemClock.elapsedRealtime()
    }

    override fun onRestart() {
        super.onRestart()
        // Ask for the screen lock again after being away longer than RELOCK_MS.
        if (unlocked && stoppedAt > 0 &&
            SystemClock.elapsedRealtime() - stoppedAt > RELOCK_MS
        ) {
            // Example: stopped at 10,000 ms and restarted at 75,000 ms gives 65,000 > 60,000, so
            // the screen re-locks; a restart at 70,000 would not. lock() wipes the loaded items
            // before the prompt appears.
            lock()
            unlock()
        }
    }

    /**
     * Drops all loaded data and views and disables search, leaving only a button that calls
     * unlock() again.
     */
    private fun lock() {
        unlocked = false
        items = emptyList()
        selectedApp = null
        list.removeAllViews()
        chips.removeAllViews()
        search.isEnabled = false
        status.text = ""
        list.addView(Button(this).apply {
            text = getString(R.string.history_unlock)
            setOnClickListener { unlock() }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
    }

    /**
     * On success it clears stoppedAt and loads the entries. On failure it shows the message in
     * status, and the lock screen stays.
     */
    private fun unlock() = confirmRoot(
        onOk = {
            unlocked = true
            stoppedAt = 0L
            load()
        },
        onNo = { status.text = it },
        title = getString(R.string.history_unlock_title),
        subtitle = getString(R.string.history_unlock_subtitle),
        cancelled = getString(R.string.history_unlock_cancelled),
        noLock = getString(R.string.history_no_lock),
    )

    private fun load() {
        list.removeAllViews()
        search.isEnabled = true
        status.text = getString(R.string.history_loading)
        val app = applicationContext
        io.execute {
            val now = System.currentTimeMillis()
            // An exception from the store leaves an empty list, and its message replaces what
            // render says of it.
            val loaded = runCatching {
                NotifStore.get(app).items(NotifQuery.cutoff(now)).toList()
            }
            main.post {
                // While the load ran, the activity may have finished or been re-locked; dropping
                // the result then keeps old entries from reappearing on the lock screen.
                if (isFinishing || !unlocked) return@post
                items = loaded.getOrDefault(emptyList())
                renderChips()
                render()
                loaded.exceptionOrNull()?.let { status.text = getString(R.string.failed_reason, it.message ?: "") }
            }
        }
    }

    private fun renderChips() {
        chips.removeAllViews()
        if (items.isEmpty()) return
        // Each chip uses the app name of the package's first row. Packages are sorted by row
        // count, so a package with 5 rows comes before one with 2.
        val counts = items.groupBy { it.pkg }
            .map { (pkg, rows) -> Triple(pkg, rows.first().app, rows.size) }
            .sortedByDescending { it.third }
        fun chip(label: String, chipPkg: String?) = TextView(this).apply {
            text = label
            textSize = 14f
            setPadding(dp(16), 0, dp(16), 0)
            minHeight = dp(48)
            gravity = Gravity.CENTER
            // A null selectedApp marks the All chip as active.
            val active = selectedApp == chipPkg
            val accent = getColor(R.color.accent)
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat()
                if (active) setColor(accent)
                else {
                    setColor(getColor(R.color.p_surface))
                    setStroke(dp(1), getColor(R.color.p_line))
                }
            }
            setTextColor(getColor(if (active) R.color.on_accent else R.color.p_text))
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) }
            setOnClickListener {
                selectedApp = chipPkg
                // All chips are rebuilt so that only the tapped chip shows the active colors.
                renderChips()
                render()
            }
        }
        chips.addView(chip(getString(R.string.history_all), null))
        counts.forEach { (pkg, app, count) -> chips.addView(chip("$app · $count", pkg)) }
    }

    private fun render() {
        // Search edits can fire while locked; this check keeps the list showing only the unlock
        // button.
        if (!unlocked) return
        list.removeAllViews()
        val query = search.text.toString().trim()
        val filtered = items.filter {
            (selectedApp == null || it.pkg == selectedApp) && NotifQuery.textMatches(it, query)
        }
        // The history-off case must be tested before the plain empty case, because both have no
        // items. Example: 450 matches gives history_more with 300 and 450, and only 300 rows are
        // added.
        status.text = when {
            items.isEmpty() && !NotifHistory.enabled(this) -> getString(R.string.history_empty_off)
            items.isEmpty() -> getString(R.string.history_empty)
            filtered.isEmpty() -> getString(R.string.history_no_match)
            filtered.size > MAX_ROWS -> getString(R.string.history_more, MAX_ROWS, filtered.size)
            else -> getString(R.string.history_count, filtered.size)
        }
        if (items.isEmpty() && !NotifHistory.enabled(this)) {
            list.addView(Button(this).apply {
                text = getString(R.string.history_settings)
                setOnClickListener { startActivity(Intent(this@NotifHistoryActivity, SetupActivity::class.java)) }
            })
        }
        // One formatter is built per render in the app's chosen locale and shared by all rows.
        val fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Lang.locale(Lang.current(this)))
        filtered.take(MAX_ROWS).forEach { list.addView(row(it, fmt)) }
    }

    private fun row(item: NotifQuery.Item, fmt: DateFormat): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(10), 0, dp(10))
        addView(TextView(context).apply {
            text = "${item.app} · ${fmt.format(Date(item.postedAt))}"
            textSize = 13f
            setTextColor(getColor(R.color.p_muted))
        })
        if (item.title.isNotBlank()) addView(TextView(context).apply {
            text = item.title
            textSize = 16f
            typeface = resources.getFont(R.font.inter_semibold)
        })
        val body = TextView(context).apply {
            text = item.text
            textSize = 14f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTextIsSelectable(false)
        }
        addView(body)
        // A tap toggles the body between two lines and unlimited lines.
        setOnClickListener { body.maxLines = if (body.maxLines == 2) Int.MAX_VALUE else 2 }
    }

    /**
     * Example: at density 2.75, dp(18) is 49.5, which truncates to 49.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // shutdownNow stops further loads and interrupts one that is running.
        io.shutdownNow()
        super.onDestroy()
    }

    private companion object {
        const val MAX_ROWS = 300
        const val RELOCK_MS = 60_000L
    }
}
