/*
 * Drives the phone-side settings screen for a paired watch. It keeps one immutable State, which
 * the handlers replace with copies and then draw through render. Server and watch calls run on one
 * background thread, and their results come back through a main-thread Handler; each posted block
 * first checks gone, so nothing touches the view after onDestroy. Most edits go through save,
 * which validates, applies the change at once, sends it and then adopts the server's reply or
 * rolls back. The root switch uses its own path: confirm, then set, guarded by a busy flag.
 */
package app.veltario.jarvis

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.TextUtils
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Phone-side settings for the paired watch: buzz pattern, quiet hours,
 * quick items and root access. Prefs are loaded from and saved to the
 * server, and pushed to the watch after every load and save.
 * `EXTRA_EDIT` opens straight into the quick item editor.
 */
class WatchSettingsActivity : FragmentActivity(), WatchSettingsView.Actions {
    /**
     * One worker thread runs all background work in the order it was queued. onDestroy calls
     * shutdownNow, which interrupts a running task such as the sleep in the ack poll.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because onDestroy writes it on the main thread, while the ack poll loop reads it on
     * the worker thread.
     */
    @Volatile private var gone = false

    /**
     * Starts in the loading state. prefs stays null until a load or save fills it, which is why
     * prefs() falls back to defaults.
     */
    private var state = WatchSettingsView.State(loading = true)
    private lateinit var view: WatchSettingsView

    override fun attachBaseContext(base: Context) =
        super.attachBaseContext(Lang.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = WatchSettingsView(this)
        setContentView(view)
        EdgeToEdgeHelper.apply(this, view, content = view, maxWidthDp = 640)

        // Seeds flags from local sources before the network load, so the screen shows them while
        // load is still running.
        state = state.copy(
            voiceIndonesian = Lang.voice(this) == "id",
            editing = intent.getBooleanExtra(EXTRA_EDIT, false),
            watchNotifsOff = WatchAck.blocked(WatchLink.lastAck(this)),
        )
        render()
        load()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back while editing only leaves the quick item editor; the activity stays open.
        if (state.editing) {
            done()
            return
        }
        super.onBackPressed()
    }

    private fun render() = view.bind(state, this)

    private fun load() {
        // With no stored device there is nothing to query, so loading ends and the prefs are left
        // as they were.
        val device = DeviceStore(this).load() ?: run {
            state = state.copy(loading = false)
            render()
            return
        }
        io.execute {
            val node = WatchLink.watchNode(applicationContext)
            val watchName = node?.displayName
            // runCatching keeps the failure so the posted block can read its HTTP status. A failed
            // root call just becomes null.
            val prefs = runCatching { Api.watchPrefs(device) }
            // The root flag only counts when the server reports a watch
            // or one is reachable.
            val root = runCatching { Api.watchRoot(device) }.getOrNull()
                ?.takeIf { it.optString("watch").isNotEmpty() || node != null }
                ?.optBoolean("on")
            main.post {
                if (gone) return@post
                val e = prefs.exceptionOrNull() as? Api.Failure
                state = state.copy(
                    loading = false,
                    watchName = watchName,
                    connected = node != null,
                    prefs = prefs.getOrNull()?.let(WatchPrefs::parse) ?: state.prefs,
                    // 404 marks the feature as unsupported instead of
                    // showing an error.
                    missing = e?.status == 404,
                    status = if (prefs.isFailure && e?.status != 404)
                        getString(R.string.wp_offline) else null,
                    watchRoot = root ?: state.watchRoot,
                )
                // Keep the watch's offline fallback current.
                prefs.getOrNull()?.let { WatchLink.pushPrefs(applicationContext, it) }
                render()
            }
        }
    }

    /** Validate, apply optimistically, then save to the server. A problem
     *  is shown instead of saving; a failed save restores the previous
     *  prefs. */
    private fun save(p: WatchPrefs.Prefs, render: Boolean = true) {
        // A non-null result is a string resource for the message. In that case the optimistic
        // update below never happens.
        WatchPrefs.problem(p)?.let { problem ->
            state = state.copy(status = getString(problem))
            render()
            return
        }
        val previous = state.prefs
        state = state.copy(prefs = p, status = null)
        // The flag only skips this optimistic redraw. The validation message above and the server
        // result below are always drawn.
        if (render) render()
        // With no stored device, the optimistic prefs stay in state and nothing is sent.
        val device = DeviceStore(this).load() ?: return
        io.execute {
            val saved = runCatching { Api.saveWatchPrefs(device, WatchPrefs.toJson(p)) }
            main.post {
                if (gone) return@post
                saved.onSuccess {
                    // If the reply does not parse, the submitted prefs count as confirmed. The
                    // watch gets that same JSON with ok set to true.
                    val confirmed = WatchPrefs.parse(it) ?: p
                    WatchLink.pushPrefs(
                        applicationContext,
                        WatchPrefs.toJson(confirmed).put("ok", true),
                    )
                    state = state.copy(
                        prefs = confirmed,
                        status = getString(R.string.wp_saved),
                    )
                }.onFailure { t ->
                    state = state.copy(
                        prefs = previous,
                        status = getString(R.string.wp_save_failed, t.message.orEmpty()),
                    )
                }
                render()
            }
        }
    }

    /**
     * Gives a default Prefs when nothing has loaded, so edits made before the first successful
     * load start from defaults.
     */
    private fun prefs() = state.prefs ?: WatchPrefs.Prefs()

    override fun buzz(b: WatchPrefs.Buzz) {
        // Tapping the buzz already selected makes no server call.
        if (b != prefs().buzz) save(prefs().copy(buzz = b))
    }

    override fun quiet(on: Boolean) {
        // Asking for the current on/off state does nothing. Turning on seeds 22:00 to 06:00, and
        // turning off clears quiet hours entirely.
        if (on == (prefs().quiet != null)) return
        save(prefs().copy(quiet = if (on) WatchPrefs.Quiet("22:00", "06:00") else null))
    }

    private fun pickTime(current: String, set: (String) -> Unit) {
        // Splits on the colon and turns unreadable parts into 0. For example, "23:45" gives 23 and
        // 45, "x:30" gives 0 and 30, and "7" gives 7 and 0.
        val (hh, mm) = current.split(":").map { it.toIntOrNull() ?: 0 }
            .let { (it.getOrElse(0) { 22 }) to (it.getOrElse(1) { 0 }) }
        // Opens the picker in 24-hour mode. The zero-padded format turns hour 7, minute 5 into
        // "07:05".
        TimePickerDialog(this, { _, h, m -> set("%02d:%02d".format(h, m)) }, hh, mm, true).show()
    }

    override fun quietFrom() {
        val q = prefs().quiet ?: return
        // Copies the quiet range captured when the dialog opened, so the saved range keeps the end
        // time seen at that moment.
        pickTime(q.from) { save(prefs().copy(quiet = q.copy(from = it))) }
    }

    override fun quietTo() {
        val q = prefs().quiet ?: return
        pickTime(q.to) { save(prefs().copy(quiet = q.copy(to = it))) }
    }

    override fun editQuick() {
        state = state.copy(status = null, editing = true)
        render()
    }

    override fun testBuzz() {
        // Sends a test notification to the watch and waits for its ack.
        state = state.copy(status = getString(R.string.wp_test_sending))
        render()
        io.execute {
            // Taken before forwarding and passed to lastAck as the start of this attempt.
            val since = System.currentTimeMillis()
            val sent = WatchLink.forward(
                applicationContext,
                JSONObject()
                    .put("kind", "test")
                    .put("watch", true)
                    .put("title", getString(R.string.wp_test_title))
                    .put("text", getString(R.string.wp_test_text)),
            )
            // Poll for the ack for up to about six seconds.
            val ack = if (!sent) null else {
                var result: WatchAck.Ack? = null
                // 30 tries with 200 ms between them, stopping early on an ack or once the activity
                // is gone. If onDestroy interrupts the sleep, runCatching swallows it and the gone
                // check ends the loop.
                for (attempt in 0 until 30) {
                    result = WatchLink.lastAck(applicationContext, since)
                    if (result != null || gone) break
                    runCatching { Thread.sleep(200) }
                }
                result
            }
            main.post {
                if (gone) return@post
                state = state.copy(
                    status = when {
                        !sent -> getString(R.string.wp_not_connected)
                        else -> getString(WatchAck.message(ack))
                    },
                    // Only a received ack may change the verdict: a failed
                    // wait must not wipe a recorded blocked state.
                    watchNotifsOff = ack?.let(WatchAck::blocked)
                        ?: state.watchNotifsOff,
                )
                render()
            }
        }
    }

    override fun pair() {
        startActivity(Intent(this, SetupActivity::class.java))
        // Finishes after starting setup, so going back from setup does not return to this screen.
        finish()
    }

    override fun move(index: Int, by: Int) {
        // The target position is index plus by. For example, move(2, -1) asks WatchPrefs.move to
        // put row 2 at position 1.
        save(prefs().copy(quick = WatchPrefs.move(prefs().quick, index, index + by)))
    }

    override fun delete(index: Int) {
        val q = prefs()
        // Removes by position. An index that is out of range leaves the list unchanged but still
        // triggers a save.
        save(q.copy(quick = q.quick.filterIndexed { i, _ -> i != index }))
    }

    override fun add(label: String, text: String) {
        val q = prefs()
        // The existing ids are passed so the new row's id is chosen against them.
        save(q.copy(quick = q.quick + WatchPrefs.quick(text, label, q.quick.map { it.id })))
    }

    override fun writeOwn() {
        // Turns 20 dp into pixels. At density 2.0 that gives 40 px side padding and 20 px top
        // padding.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        val text = EditText(this).apply {
            hint = getString(R.string.wp_own_text_hint)
            filters = arrayOf(InputFilter.LengthFilter(WatchPrefs.MAX_TEXT))
        }
        val label = EditText(this).apply {
            hint = getString(R.string.wp_own_label_hint)
            filters = arrayOf(InputFilter.LengthFilter(WatchPrefs.MAX_LABEL))
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }
        column.addView(text)
        column.addView(label)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.wp_write_own))
            .setView(column)
            .setPositiveButton(getString(R.string.wp_add_short)) { _, _ ->
                val t = text.text.toString()
                // Blank text adds nothing. The label may be empty and is passed as it is.
                if (t.isNotBlank()) add(label.text.toString(), t)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    override fun reset() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.wp_reset))
            .setMessage(getString(R.string.wp_reset_message))
            .setPositiveButton(getString(R.string.wp_reset_short)) { _, _ ->
                // Rebuild the list from the first four suggestions, each
                // getting an id unique among the rows added before it.
                var quick = emptyList<WatchPrefs.Quick>()
                // take(4) keeps only the first four suggestions; if there are fewer, the list is
                // shorter.
                WatchPrefs.suggestions(state.voiceIndonesian, emptyList()).take(4)
                    .forEach { (label, text) ->
                        quick = quick + WatchPrefs.quick(text, label, quick.map { it.id })
                    }
                // Replaces only the quick list; buzz and quiet settings carry over.
                save(prefs().copy(quick = quick))
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    override fun done() {
        state = state.copy(status = null, editing = false)
        render()
    }

    override fun watchRoot(on: Boolean) {
        // Ignores the request if the switch is already in that state or a change is in flight, so
        // requests never overlap.
        if (on == state.watchRoot || state.watchRootBusy) return
        if (!on) {
            setWatchRoot(false)
            return
        }
        // Keep the switch off until the prompt is confirmed.
        state = state.copy(watchRoot = false)
        render()
        // On confirmation, setWatchRoot turns root on. Otherwise the second callback shows
        // whatever message confirmRoot gives it.
        confirmRoot(
            { setWatchRoot(true) },
            { msg -> state = state.copy(status = msg); render() },
            getString(R.string.wp_root_prompt_title),
            getString(R.string.wp_root_prompt_subtitle),
            getString(R.string.wp_root_prompt_cancelled),
        )
    }

    private fun setWatchRoot(on: Boolean) {
        val device = DeviceStore(this).load() ?: return
        // Remembered so a failed request can put the switch back.
        val previous = state.watchRoot
        state = state.copy(watchRoot = on, watchRootBusy = true, status = null)
        render()

        io.execute {
            val saved = runCatching { Api.setWatchRoot(device, on) }
            // After a successful change, fetches the prefs again and pushes them to the watch on
            // the worker thread. Errors there are ignored.
            if (saved.isSuccess) {
                runCatching { WatchLink.pushPrefs(applicationContext, Api.watchPrefs(device)) }
            }
            main.post {
                if (gone) return@post
                saved.fold(
                    onSuccess = { response ->
                        val applied = response.optBoolean("on", on)
                        state = state.copy(
                            watchRootBusy = false,
                            watchRoot = applied,
                            status = getString(
                                if (applied) R.string.wp_root_on else R.string.wp_root_off
                            ),
                        )
                    },
                    onFailure = { error ->
                        val failure = error as? Api.Failure
                        state = state.copy(
                            watchRootBusy = false,
                            watchRoot = previous,
                            status = if (failure?.status == 409) {
                                getString(R.string.wp_root_no_watch)
                            } else {
                                getString(R.string.wp_root_failed, error.message.orEmpty())
                            },
                        )
                    },
                )
                render()
            }
        }
    }

    override fun onDestroy() {
        // Set before shutdown so any block already posted to the main thread skips its update.
        gone = true
        io.shutdownNow()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_EDIT = "edit_quick"
    }
}
