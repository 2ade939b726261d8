package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executors

/**
 * The twin's screen. [TwinView] draws it from one [TwinView.Ui] snapshot and reports taps
 * through [TwinView.Actions]; this activity carries each one out with the twin calls, keeps the
 * snapshot and binds it again after every change. Nothing is drawn from anywhere else.
 */
class TwinActivity : FragmentActivity(), TwinView.Actions {

    companion object {
        private const val EXTRA_TAB = "tab"
        private const val EXTRA_DECISION = "decision"
        /** Orders and questions move on without the owner, so the screen looks again this often. */
        private const val POLL_MS = 10_000L

        /**
         * [tab] "decisions" opens the history, anything else the stream; [decision] names one
         * whose undo sheet opens once the state has it (a notification's Undo).
         */
        fun intent(context: Context, tab: String? = null, decision: String? = null): Intent =
            Intent(context, TwinActivity::class.java)
                .putExtra(EXTRA_TAB, tab)
                .putExtra(EXTRA_DECISION, decision)
    }

    /** One thread for the twin calls keeps them, and the reloads after them, in order. */
    private val net = Executors.newSingleThreadExecutor()
    private val io = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    private var device: DeviceStore.Device? = null
    private lateinit var view: TwinView
    private var ui = TwinView.Ui(loading = true)
    /** Files of the owner's messages by message id, kept across runs (see [Twin.FileMap]). */
    private var files: Map<Long, List<Twin.FileRef>> = emptyMap()
    /** Unsaved messages count down from 0, so they never meet a saved id. */
    private var localIds = 0L
    private var attachKeys = 0L
    private var undoId: String? = null
    /** The error shown is the reload's own; an action's stays until the owner acts again. */
    private var loadFailed = false
    private val poller = object : Runnable {
        override fun run() {
            load()
            main.postDelayed(this, POLL_MS)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        device = DeviceStore(this).load()
        if (device == null) { startActivity(OpenActivity.intent(this, "chat")); finish(); return }
        view = TwinView(this)
        setContentView(view)
        // The view paints behind the system bars and pads itself by their insets (and the
        // keyboard's), so its top bar and composer stay clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            view.insets(bars.top, maxOf(bars.bottom, ime.bottom))
            WindowInsetsCompat.CONSUMED
        }
        files = Twin.FileMap.decode(getSharedPreferences("twin", MODE_PRIVATE).getString("files", null))
        undoId = intent.getStringExtra(EXTRA_DECISION)
        val page = if (intent.getStringExtra(EXTRA_TAB) == "decisions") TwinView.Page.HISTORY else TwinView.Page.MAIN
        show(ui.copy(page = page))
    }

    override fun onResume() {
        super.onResume()
        if (device == null) return
        main.removeCallbacks(poller)
        main.post(poller)
    }

    override fun onPause() {
        super.onPause()
        main.removeCallbacks(poller)
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        net.shutdownNow(); io.shutdownNow()
        super.onDestroy()
    }

    /** Keeps [next] as the snapshot, stamped with the time, and draws it. */
    private fun show(next: TwinView.Ui) {
        ui = next.copy(now = System.currentTimeMillis())
        view.bind(ui, this)
    }

    /** The owner's words for a failed twin call, by the twin's own reasons. */
    private fun reason(e: Throwable): String {
        val f = e as? Api.Failure
        return when (Twin.why(f?.status ?: 0, f?.code.orEmpty())) {
            Twin.Why.HALTED -> getString(R.string.tw_err_halted)
            Twin.Why.LOCKED -> getString(R.string.tw_err_locked)
            Twin.Why.RATE -> getString(R.string.tw_err_rate)
            Twin.Why.NO_MAIN -> getString(R.string.tw_err_no_main)
            Twin.Why.OLD_SERVER -> getString(R.string.tw_err_old)
            Twin.Why.OFF -> getString(R.string.tw_err_off)
            Twin.Why.OFFLINE -> getString(R.string.tw_err_offline)
            Twin.Why.GONE -> getString(R.string.tw_err_gone)
            Twin.Why.HOST, Twin.Why.OTHER -> e.message ?: getString(R.string.failed_short)
        }
    }

    /** State and the thread after the last saved message; the history too while it is shown. */
    private fun load() {
        val dev = device ?: return
        val after = Twin.lastId(ui.messages)
        val history = ui.page == TwinView.Page.HISTORY
        net.execute {
            val r = runCatching {
                Triple(
                    Twin.state(Api.twinState(dev)),
                    Twin.messages(Api.twinThread(dev, after)),
                    if (history) Twin.decisions(Api.twinDecisions(dev)) else null,
                )
            }
            main.post {
                if (isFinishing) return@post
                val (st, fresh, log) = r.getOrElse {
                    loadFailed = true
                    show(ui.copy(loading = false, error = reason(it))); return@post
                }
                var next = ui.copy(
                    state = st, loading = false, error = if (loadFailed) null else ui.error, log = log ?: ui.log,
                    messages = Twin.FileMap.apply(Twin.merge(ui.messages, fresh), files),
                )
                loadFailed = false
                // A notification's Undo: the sheet opens once, when the decision can still be undone.
                undoId?.let { id ->
                    val d = (st.decisions + st.asks).firstOrNull { it.id == id } ?: return@let
                    undoId = null
                    if (Twin.undoable(d, System.currentTimeMillis())) next = next.copy(undo = d)
                }
                show(next)
            }
        }
    }

    /**
     * Runs one twin call with [key] marked busy, then [ok] or [no] and a reload. A failure is
     * shown by its reason unless [no] says otherwise.
     */
    private fun act(
        key: String,
        call: (DeviceStore.Device) -> Unit,
        ok: () -> Unit = {},
        no: (Throwable) -> Unit = { show(ui.copy(error = reason(it))) },
    ) {
        val dev = device ?: return
        show(ui.copy(busy = ui.busy + key, status = null, error = null))
        net.execute {
            val r = runCatching { call(dev) }
            main.post {
                if (isFinishing) return@post
                ui = ui.copy(busy = ui.busy - key)
                r.onSuccess { ok() }.onFailure(no)
                show(ui)
                load()
            }
        }
    }

    // ---- the composer ------------------------------------------------------------------------

    override fun send(text: String) {
        when (Twin.ready(text, ui.attachments)) {
            Twin.Ready.FIX -> { show(ui.copy(sendQueued = false, status = getString(R.string.tw_att_fix))); return }
            // It goes as soon as the last upload is in (see [upload]).
            Twin.Ready.WAIT -> { show(ui.copy(sendQueued = true, status = getString(R.string.tw_att_wait))); return }
            else -> Unit
        }
        val refs = ui.attachments.mapNotNull { it.ref() }
        view.input.setText("")
        ui = ui.copy(attachments = emptyList(), sendQueued = false, status = null)
        post(Twin.Msg(id = --localIds, at = System.currentTimeMillis(), role = "owner", text = text, pending = true, files = refs))
    }

    override fun retry(m: Twin.Msg) = post(m.copy(pending = true, failed = ""))

    /** Sends an unsaved message: it shows as pending until the host has it, or as failed. */
    private fun post(m: Twin.Msg) {
        val dev = device ?: return
        show(ui.copy(messages = ui.messages.filter { it.id != m.id } + m, sending = true, error = null))
        net.execute {
            val r = runCatching {
                Twin.msg(Api.twinSend(dev, Twin.messageBody(m.text, m.files.map { it.id })).optJSONObject("message"))
            }
            main.post {
                if (isFinishing) return@post
                val saved = r.getOrNull()
                ui = ui.copy(sending = false)
                if (r.isFailure) {
                    val why = reason(r.exceptionOrNull()!!)
                    ui = ui.copy(error = why, messages = ui.messages.map { if (it.id == m.id) it.copy(pending = false, failed = why) else it })
                } else if (saved != null) {
                    files = Twin.FileMap.put(files, saved.id, m.files)
                    getSharedPreferences("twin", MODE_PRIVATE).edit().putString("files", Twin.FileMap.encode(files)).apply()
                    ui = ui.copy(messages = Twin.FileMap.apply(Twin.merge(ui.messages.filter { it.id != m.id }, listOf(saved)), files))
                }
                show(ui)
                load()
            }
        }
    }

    private val pickFiles = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val room = Twin.room(ui.attachments.size, uris.size)
        uris.take(room).forEach(::upload)
        if (room < uris.size) show(ui.copy(status = getString(R.string.tw_att_full)))
    }

    override fun attach(anchor: View) {
        if (Twin.room(ui.attachments.size, 1) == 0) show(ui.copy(status = getString(R.string.tw_att_full)))
        else pickFiles.launch("*/*")
    }

    override fun removeAttachment(key: Long) = show(ui.copy(attachments = ui.attachments.filterNot { it.key == key }))

    private fun upload(uri: Uri) {
        val dev = device ?: return
        var name = getString(R.string.td_a_file)
        var size = -1L
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        val key = ++attachKeys
        show(ui.copy(attachments = ui.attachments + Twin.Attachment(key, name, mime, size)))
        io.execute {
            val r = runCatching {
                contentResolver.openInputStream(uri)!!.use { input ->
                    Api.upload(dev, name, mime, input) { sent -> main.post { attachment(key) { it.copy(sent = sent) } } }
                }
            }
            main.post {
                // A reply without an id is a failed upload too.
                val id = r.getOrNull()?.optString("id")?.takeIf { it.isNotEmpty() }
                attachment(key) {
                    if (id != null) it.copy(id = id)
                    else it.copy(failed = r.exceptionOrNull()?.let(::reason) ?: getString(R.string.failed_short))
                }
                if (ui.sendQueued && Twin.ready(view.input.text.toString(), ui.attachments) != Twin.Ready.WAIT) {
                    send(view.input.text.toString().trim())
                }
            }
        }
    }

    /** Changes one attachment, if it is still there (it may have been removed meanwhile). */
    private fun attachment(key: Long, change: (Twin.Attachment) -> Twin.Attachment) {
        if (isFinishing) return
        show(ui.copy(attachments = ui.attachments.map { if (it.key == key) change(it) else it }))
    }

    private val voice = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val spoken = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.trim().orEmpty()
        if (spoken.isEmpty()) return@registerForActivityResult
        // Spoken words join what is already typed.
        val cur = view.input.text.toString().trimEnd()
        view.input.setText(if (cur.isEmpty()) spoken else "$cur $spoken")
        view.input.setSelection(view.input.length())
    }

    override fun mic() {
        val listen = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        runCatching { voice.launch(Lang.bilingual(this, listen)) }
            .onFailure { show(ui.copy(status = getString(R.string.tw_mic))) }
    }

    // ---- decisions ---------------------------------------------------------------------------

    override fun answer(d: Twin.Decision, option: Twin.Option) {
        val label = TwinWords.cleanOption(option.label)
        val send = { answered(d, label) { Api.twinAnswer(it, d.id, option.n) } }
        // An answer touching PEC data goes only behind the phone's own lock.
        if (d.pec) confirmRoot(send, { show(ui.copy(error = it)) }, title = getString(R.string.tw_answer_pec_prompt))
        else send()
    }

    override fun answerText(d: Twin.Decision, text: String) =
        answered(d, TwinWords.clip(text, 60)) { Api.twinAnswerText(it, d.id, text) }

    private fun answered(d: Twin.Decision, label: String, call: (DeviceStore.Device) -> Unit) =
        act(d.id, call, ok = {
            ui = ui.copy(choose = null, status = getString(R.string.tw_answer_sent, label))
            TwinNotify.cancel(this, d.id)
        })

    override fun choose(d: Twin.Decision?) = show(ui.copy(choose = d))

    override fun undo(d: Twin.Decision) = show(ui.copy(undo = d))

    override fun undoCancel() = show(ui.copy(undo = null))

    override fun undoConfirm(d: Twin.Decision, note: String, choose: Int?) =
        act(d.id, { Api.twinUndo(it, d.id, note, choose) }, ok = {
            ui = ui.copy(undo = null)
            TwinNotify.cancel(this, d.id)
        })

    /** Put away at once; brought back if the host refuses. */
    override fun dismiss(d: Twin.Decision) {
        val key = Twin.hideKey(d)
        ui = ui.copy(hidden = ui.hidden + key, choose = null)
        TwinNotify.cancel(this, d.id)
        act(d.id, { Api.twinDismiss(it, d.id) }, no = {
            ui = ui.copy(hidden = ui.hidden - key, error = getString(R.string.tw_dismiss_failed, reason(it)))
        })
    }

    override fun details(d: Twin.Decision?) = show(ui.copy(details = d))

    override fun openSession(d: Twin.Decision) {
        startActivity(
            Intent(this, SessionActivity::class.java)
                .putExtra(SessionActivity.EXTRA_KEY, d.monitorKey)
                .putExtra(SessionActivity.EXTRA_HOST, Twin.sessionHost(d)),
        )
    }

    // ---- orders ------------------------------------------------------------------------------

    override fun openOrder(o: Twin.Order) {
        show(ui.copy(order = o, events = emptyList(), more = false))
        loadOrder(o.id)
    }

    /** The order as the host has it now, with its trail. */
    private fun loadOrder(id: String) {
        val dev = device ?: return
        net.execute {
            val r = runCatching { Api.twinOrder(dev, id) }
            main.post {
                if (isFinishing || ui.order?.id != id) return@post
                r.onSuccess {
                    show(ui.copy(order = Twin.order(it.optJSONObject("order")) ?: ui.order, events = Twin.events(it.optJSONArray("events"))))
                }.onFailure { show(ui.copy(error = reason(it))) }
            }
        }
    }

    override fun closeOrder() = show(ui.copy(order = null, events = emptyList()))

    override fun dismissBlocker(o: Twin.Order) {
        val key = Twin.hideKey(o)
        ui = ui.copy(hidden = ui.hidden + key)
        act(o.id, { Api.twinDismissOrder(it, o.id) }, no = {
            ui = ui.copy(hidden = ui.hidden - key, error = getString(R.string.tw_dismiss_failed, reason(it)))
        })
    }

    /** Moves the order to a new session. */
    override fun reroute(o: Twin.Order) =
        act(o.id, { Api.twinReroute(it, o.id, null) }, ok = {
            ui = ui.copy(status = getString(R.string.tw_od_rerouted))
            loadOrder(o.id)
        })

    override fun cancelOrder(o: Twin.Order) =
        act(o.id, { Api.twinCancel(it, o.id) }, ok = {
            ui = ui.copy(status = getString(R.string.tw_od_cancelled))
            loadOrder(o.id)
        })

    // ---- stop and go -------------------------------------------------------------------------

    override fun killOpen() = show(ui.copy(more = false, kill = true))

    override fun killEarly() = show(ui.copy(status = getString(R.string.tw_kill_hint)))

    override fun killCancel() = show(ui.copy(kill = false))

    override fun halt() =
        act("halt", { Api.twinHalt(it, "phone") }, ok = {
            ui = ui.copy(kill = false, status = getString(R.string.tw_kill_done))
        })

    override fun resume() = act("resume", { Api.twinResume(it) }, ok = { ui = ui.copy(more = false) })

    override fun interruptAll() =
        act("interrupt", { Api.twinHalt(it, "phone", interrupt = true) }, ok = {
            ui = ui.copy(more = false, status = getString(R.string.tw_interrupted))
        })

    // ---- pages -------------------------------------------------------------------------------

    override fun page(p: TwinView.Page) {
        show(ui.copy(page = p, more = false, order = null, events = emptyList()))
        load()
    }

    override fun more(open: Boolean) = show(ui.copy(more = open))

    override fun close() = finish()
}
