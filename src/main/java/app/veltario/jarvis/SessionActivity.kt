/*
 * Shows either a list of sessions or one session's conversation with side tabs, and keeps both
 * current by polling rather than by push. An intent goes through handle to showList or
 * openSession; each mode swap bumps gen, rebuilds the content view and resets the per-session
 * fields. Network work runs on separate executors: net for list and transcript reads, acts for
 * actions, side for the tab panel, pagers and diffs, io for uploads and saves. Results always
 * return through main.post, where a captured gen token drops any reply that belongs to a session
 * already left. The transcript chain runs read → answered → render → schedule, the panel chain
 * runs readPanel → schedulePanel, and actions go through act, which can ask for root once and
 * repeat the request.
 */
package app.veltario.jarvis

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.OpenableColumns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * A session's conversation and its parity tabs, shown as a docked panel. Without a session key it
 * lists the sessions instead. Everything is poll-based: the list refreshes on a fixed clock, the
 * conversation and the panel each run their own chain, paced by [SessionChat] and [SessionParity].
 */
class SessionActivity : FragmentActivity() {

    /**
     * Single thread, so list loads, transcript reads and task-agent polls run one at a time in the
     * order submitted.
     */
    private val net = Executors.newSingleThreadExecutor()
    /**
     * Actions get their own thread, so a send or a choice never waits behind a slow transcript
     * poll on net.
     */
    private val acts = Executors.newSingleThreadExecutor()
    /**
     * Every state change and every timer runs on this looper; background blocks copy the fields
     * they need into locals before leaving it.
     */
    private val main = Handler(Looper.getMainLooper())

    private var device: DeviceStore.Device? = null
    /**
     * Seeded from the widget cache in onCreate and replaced by each successful loadList; session()
     * and label() look sessions up here.
     */
    private var sessions: List<Sessions.Session> = emptyList()

    /**
     * Null means list mode; the lister chain keeps running only while this stays null, and the
     * read chains refuse to run without it.
     */
    private var key: String? = null
    /** "local" or a machine id. */
    private var host: String = "local"
    /**
     * Holds the conversation events and, in outbox, the optimistic sends that send() adds before
     * the host has answered.
     */
    private val log = SessionChat.Log()
    /**
     * Transcript cursor sent as "since"; null asks from the start. It only moves forward when a
     * reply carries a next value.
     */
    private var after: Long? = null
    /**
     * False until the first successful read; before that, failures go to the full-panel state area
     * rather than to the banner.
     */
    private var loaded = false
    /**
     * Guard that keeps a second transcript read from starting while one is on the network.
     */
    private var reading = false
    /**
     * Bumped on every showList and openSession; each async callback captures it and drops its
     * result when it no longer matches.
     */
    private var gen = 0

    /**
     * Last status from the poll; render falls back to the saved summary's status while this is
     * blank.
     */
    private var status = ""
    /**
     * "agy" turns off attachments, the panel reader and the parity tabs.
     */
    private var kind = ""
    /**
     * Taken from each transcript; SessionChat.noInput and SessionChat.chips decide from it whether
     * the composer and chips show.
     */
    private var view = ""
    /** The name from the transcript, used in the label when the session list has none. */
    private var name = ""
    /**
     * Status detail text shown in the banner for the waiting, limit and error states.
     */
    private var detail = ""
    /** When the usage limit resets (epoch ms). */
    private var limitAt = 0L

    /**
     * The question currently on screen; it is cleared while the status is "running" and replaced
     * by action replies that carry a prompt.
     */
    private var prompt: SessionChat.Prompt? = null
    /**
     * Signature of the last prompt drawn; render rebuilds the prompt card only when it changes,
     * and setting it to "" forces a rebuild.
     */
    private var promptSig = ""
    /**
     * Selections in progress for a multi-answer prompt; they survive repaints until the prompt's
     * multiKey changes.
     */
    private var multi: SessionChat.Multi? = null

    /** The transcript needs root; reads stop until it is unlocked. */
    private var locked = false
    /** Set when retrying cannot help (an old host, a session that is gone); stops the poll chain. */
    private var halted = false
    /**
     * Banner text while a read or lock problem stands; it is cleared by the next successful read
     * or by an unlock.
     */
    private var fail = ""
    /** The option being answered in words, with the question it belongs to. */
    private var answering: Pair<SessionChat.Option, String>? = null
    /**
     * Keyed by outgoing message id: the file ids and option choice of a send, kept so a failed
     * message can be retried exactly; removed on success or on retry.
     */
    private val retries = HashMap<Long, Pair<List<String>, Pair<SessionChat.Option, String>?>>()
    /** Whether root was already asked for on this session. */
    private var askedRoot = false
    /**
     * True while a chip action (continue, interrupt, stop) is in flight; a second chip tap is
     * ignored until it clears.
     */
    private var busy = false
    /**
     * True while a prompt choice is in flight; choose and answerMulti refuse to start another, and
     * it feeds the prompt signature.
     */
    private var acting = false
    /**
     * Files picked for the next message, in upload order, including ones still uploading and ones
     * that failed.
     */
    private val attachments = ArrayList<Attachment>()
    /**
     * Reposts itself every LIST_MS while in list mode; once a key is set it stops rescheduling, so
     * opening a conversation ends the chain.
     */
    private val lister = object : Runnable {
        override fun run() {
            if (key == null) { loadList(); main.postDelayed(this, LIST_MS) }
        }
    }
    /**
     * The only runnable the transcript chain posts; schedule removes it before posting again, so
     * at most one fire is pending.
     */
    private val reader = Runnable { read(false) }
    /**
     * Recreated on every setContentView, because the views it wraps are replaced each time.
     */
    private var panel: SessionPanel? = null

    companion object {
        const val EXTRA_KEY = "session_key"
        const val EXTRA_HOST = "session_host"
        private const val LIST_MS = 15000L
    }

    /**
     * Resources are read through Lang.wrap's context, so strings follow the app's own language
     * choice.
     */
    override fun attachBaseContext(base: android.content.Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE is set before any content, so screenshots and the recents thumbnail of the
        // conversation stay blank.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        if (Updater.blockIfForced(this)) { finish(); return }
        device = DeviceStore(this).load()
        // Without a stored device, the user is sent to OpenActivity with "chat" and this screen
        // closes.
        if (device == null) { startActivity(OpenActivity.intent(this, "chat")); finish(); return }
        // The cached list lets labels and status show before the first network answer.
        sessions = Widgets.sessionList(this) ?: emptyList()
        handle(intent)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in line with the extras that handle is about to act on.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(i: android.content.Intent) {
        // A missing or blank key opens the list; otherwise the host extra goes through the checks
        // in openSession.
        val k = i.getStringExtra(EXTRA_KEY)
        if (k.isNullOrBlank()) showList() else openSession(k, i.getStringExtra(EXTRA_HOST))
    }

    override fun onResume() {
        super.onResume()
        // Both chains are cleared first, so resuming never leaves two pending fires of the same
        // runnable.
        main.removeCallbacks(reader); main.removeCallbacks(lister)
        // The list: re-fetch continuously so it never goes stale while on screen.
        // The conversation: restart both read chains shortly after resuming.
        if (key != null) { schedule(300); schedulePanel(600) }
        else main.post(lister)
    }

    override fun onPause() {
        // Stop every clock while the panel is out of sight.
        main.removeCallbacks(reader); main.removeCallbacks(lister)
        main.removeCallbacks(panelReader)
        super.onPause()
    }

    // ---- LIST ---------------------------------------------------------------------------------

    private fun showList() {
        // gen is bumped before anything else, so a transcript or panel read still in flight is
        // discarded when it lands.
        gen++
        key = null
        main.removeCallbacks(reader)
        resetParity()
        // With tabs null, renderTabs returns at once while in list mode.
        tabs = null
        setContentView(R.layout.panel_sessions)
        dockAsPanel()
        panel = SessionPanel(findViewById(android.R.id.content), panelActions)
        findViewById<android.view.View>(R.id.close).setOnClickListener { finish() }
        renderList(null)
        // Removing before posting keeps a single lister chain even if showList runs twice in a
        // row.
        main.removeCallbacks(lister); main.post(lister)
    }

    private fun renderList(err: Throwable?) {
        // The list is not drawn once a conversation has opened.
        if (key != null) return
        panel?.list(sessions)
        // An error is shown only when there is nothing to list, so a failed refresh over data
        // already shown stays quiet.
        findViewById<TextView?>(R.id.status)?.text =
            if (err != null && sessions.isEmpty()) getString(R.string.sessions_load_failed, err.message ?: getString(R.string.check_internet))
            else if (sessions.isEmpty()) getString(R.string.sessions_none_panel) else ""
    }

    private fun loadList() {
        // The read runs on net; its result is applied on the main looper, after checking that the
        // activity is still alive.
        val d = device ?: return
        net.execute {
            val result = runCatching {
                // A reply without a "sessions" array counts as an empty list.
                Api.monitor(d).optJSONArray("sessions") ?: org.json.JSONArray()
            }
            main.post {
                if (isFinishing) return@post
                val e = result.exceptionOrNull()
                if (e is Api.UpdateRequired) { Updater.showForced(this); finish(); return@post }
                result.getOrNull()?.let {
                    Widgets.showSessions(this, it)
                    sessions = Sessions.parseList(it)
                }
                // A conversation may have opened while this was on the network; it only repaints.
                if (key == null) renderList(e) else render()
            }
        }
    }

    // ---- CONVERSATION -------------------------------------------------------------------------

    private fun session(): Sessions.Session? =
        sessions.firstOrNull { it.key == key && it.host.ifBlank { "local" } == host }

    /**
     * Opening a session resets every per-session field before any read starts, so nothing from the
     * previous conversation (cursor, prompt, lock, failure, attachments, outbox, retries) can leak
     * into this one.
     */
    private fun openSession(k: String?, requestedHost: String?) {
        gen++
        key = k
        // The host segment is re-checked before it is used; anything unexpected reads as local.
        host = requestedHost?.takeIf { Regex("^(local|[a-z0-9]{1,12})$").matches(it) } ?: "local"
        // With after back at null, the first read asks for the transcript from the start.
        log.clear(); log.outbox.clear(); retries.clear()
        after = null; loaded = false; reading = false
        askedRoot = false; locked = false; halted = false
        fail = ""; answering = null
        // Null when the session is not in the cached list; loadList below then fetches the list so
        // the label and summary fill in.
        val s = session()
        // Seed from the saved summary until the first poll answers and replaces it.
        status = s?.status ?: ""; kind = s?.kind ?: ""; view = ""; name = ""
        detail = s?.detail ?: ""; limitAt = 0
        prompt = null; promptSig = ""; multi = null
        acting = false; busy = false
        attachments.clear()
        resetParity()
        main.removeCallbacks(lister)
        setContentView(R.layout.panel_session)
        dockAsPanel(720)
        panel = SessionPanel(findViewById(android.R.id.content), panelActions)
        tabs = SessionTabsView(findViewById(android.R.id.content), tabActions)
        // Listeners are wired on the freshly inflated views, so bind must run after
        // setContentView.
        bind()
        panel?.state(getString(R.string.sv_loading))
        render()
        read(false)
        // The kind here is still the saved summary's; readPanel checks it again once the
        // transcript has set its own.
        if (kind != "agy") readPanel(false)
        // Fetches the list so the header can show this session's label once it arrives.
        if (s == null) loadList()
    }

    private fun bind() {
        // Back switches to the list in place instead of finishing, which also bumps gen and drops
        // pending reads.
        findViewById<android.view.View>(R.id.close).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.back).setOnClickListener { showList() }
        findViewById<android.view.View>(R.id.send).setOnClickListener { submit() }
        findViewById<android.view.View>(R.id.attach).setOnClickListener {
            if (kind == "agy") panel?.status(getString(R.string.sv_files_claude_only), true)
            else pickFiles.launch("*/*")
        }
        findViewById<android.view.View>(R.id.files).setOnClickListener {
            // Clearing drops every attachment, including ones still uploading; their uploads still
            // finish, into items that are no longer listed.
            attachments.clear(); renderFiles()
        }
        findViewById<android.view.View>(R.id.mic).setOnClickListener { listen() }
        // Tapping the answering strip cancels the typed option answer; the next send goes out as a
        // plain reply.
        findViewById<android.view.View>(R.id.sp_answering).setOnClickListener { answering = null; panel?.answering(null) }
        findViewById<android.view.View>(R.id.sp_alert).setOnClickListener {
            // The banner either asks for an unlock or retries a failed read.
            when {
                locked -> unlock()
                fail.isNotEmpty() && !halted -> { fail = ""; render(); read(false) }
            }
        }
        findViewById<android.view.View>(R.id.sp_continue).setOnClickListener { chip("continue", R.string.session_continuing, R.string.session_continued) }
        findViewById<android.view.View>(R.id.sp_interrupt).setOnClickListener { chip("interrupt", R.string.sv_interrupting, R.string.sv_interrupted_done) }
        // "Yes" is sent as an ordinary reply with no files and no option choice.
        findViewById<android.view.View>(R.id.sp_yes).setOnClickListener { send(getString(R.string.sv_yes), emptyList(), emptyList(), null) }
        findViewById<android.view.View>(R.id.sp_stop).setOnClickListener { confirmStop() }
    }

    private fun label(): String =
        session()?.let { Sessions.displayLabel(it) } ?: name.ifBlank { key ?: "" }.let {
            if (host == "local") it else "$host · $it"
        }

    /** What a waiting agent is waiting for; empty unless the status is "waiting". */
    private fun waitingFor(): String =
        if (status == "waiting") prompt?.kind ?: session()?.waitingFor ?: "" else ""

    private fun render(keepBottom: Boolean = false) {
        // The central repaint, called after every change of state; it reads only fields, so
        // calling it twice in a row draws the same thing.
        val p = panel ?: return
        val s = session()
        // The poll's own values win; the saved summary fills in only what is still blank.
        val st = status.ifBlank { s?.status ?: "" }
        val k = kind.ifBlank { s?.kind ?: "" }
        val title = label()
        val machine = SessionChat.subtitle(
            k, s?.login ?: "", if (host == "local") "" else getString(R.string.sv_server, host),
            p.statusWord(st, waitingFor(), s?.statusText ?: ""),
        )
        p.header(title, machine, Widgets.dot(Sessions.Session(key ?: "", label = "", status = st)))

        // A limit banner is computed from the reset time in the local zone.
        val alert = when {
            // The failure banner wins, but only after the first load, because before that failures
            // fill the state area instead.
            fail.isNotEmpty() && loaded -> fail
            st == "limit" && limitAt > 0 -> getString(R.string.sv_q_limit_resets, SessionChat.resetTime(limitAt, java.time.ZoneId.systemDefault()))
            // A waiting status that has a prompt gets no detail banner; limit uses detail only
            // when no reset time was given.
            st in setOf("waiting", "limit", "error") && !(prompt != null && st == "waiting") ->
                SessionChat.clean(detail.ifBlank { s?.detail ?: "" })
            else -> null
        }
        // The second argument asks for error styling when a read failed or the status is "error".
        p.alert(alert?.takeIf { it.isNotBlank() }, fail.isNotEmpty() || st == "error")

        // Rows are drawn only after the first read, so the loading state stays up until then.
        if (loaded) {
            p.rows(log.shown(), keepBottom)
            if (log.shown().isEmpty()) p.state(getString(R.string.sv_empty))
            else if (!locked) p.state(null)
        }

        // While the agent is running, no prompt is shown even if one is still stored.
        val pr = if (st == "running") null else prompt
        // The prompt card is rebuilt only when this changes; for example, acting turning from
        // false to true changes the signature and redraws the buttons as disabled.
        val sig = "${pr}$st$acting"
        if (sig != promptSig) {
            promptSig = sig
            if (pr != null && pr.multi) {
                val cur = multi
                // A fresh multi state starts only for a different question, so picks made so far
                // survive the next poll.
                if (cur == null || cur.key != SessionChat.multiKey(pr)) multi = SessionChat.multiStart(pr)
            }
            // The last argument is the part of the key after its last ':', so "proj:abc" passes
            // "abc".
            p.prompt(pr, pr != null && SessionChat.canAct(pr, st, acting), multi, k, key.orEmpty().substringAfterLast(':'))
            // When the prompt goes away, a pending typed option answer is dropped with it.
            if (pr == null && answering != null) { answering = null; p.answering(null) }
        }

        val noInput = SessionChat.noInput(k, view)
        // Before the first load and while locked, an empty Chips hides every chip.
        val chips = if (loaded && !locked) SessionChat.chips(st, k, view, prompt, detail)
                    else SessionChat.Chips()
        p.chips(chips, busy)
        p.composer(noInput, k != "agy")
        p.answering(answering?.first)
        renderTabs()
    }

    // ---- the poll chain -----------------------------------------------------------------------

    private fun schedule(ms: Long) {
        // The chain stops for good while locked or halted: no fire is posted until an unlock or a
        // new session clears the flag.
        main.removeCallbacks(reader)
        if (key != null && !locked && !halted) main.postDelayed(reader, ms)
    }

    /**
     * A short delay used after actions, so the transcript catches up soon after the host has
     * acted.
     */
    private fun soon() = schedule(700)

    /** At most one read is in flight, and the chain that drives it has exactly one next fire. */
    private fun read(root: Boolean) {
        // root asks the host to read with root; while locked, only such reads may start.
        val d = device ?: return
        val k = key ?: return
        if (reading || halted || (locked && !root)) return
        main.removeCallbacks(reader)
        reading = true
        // Token, cursor and host are copied now, so a session change during the request cannot
        // alter what was asked or where the answer goes.
        val token = gen
        val since = after
        val h = host
        net.execute {
            val result = runCatching { Api.sessionTranscript(d, k, h, since, root) }
            main.post {
                // Only the current generation clears reading; openSession already reset it for a
                // new session.
                if (token == gen) reading = false
                if (isFinishing || token != gen) return@post
                val e = result.exceptionOrNull()
                when {
                    e is Api.UpdateRequired -> { Updater.showForced(this); finish() }
                    // A 404 means the host has no transcript endpoint, so the chain halts rather
                    // than retrying.
                    e is Api.Failure && e.status == 404 -> { halt(getString(R.string.sv_old_server)); return@post }
                    e != null -> {
                        fail = getString(R.string.sv_offline)
                        // Before the first load, the failure takes the whole panel with a retry
                        // button that restarts the read.
                        if (!loaded) panel?.state(fail, getString(R.string.retry)) {
                            panel?.state(getString(R.string.sv_loading)); read(false)
                        }
                        render()
                        // A failed read keeps the chain alive at the failure pacing that pollDelay
                        // gives for the current status.
                        schedule(SessionChat.pollDelay(status, true))
                        return@post
                    }
                    else -> answered(SessionChat.parseTranscript(result.getOrThrow()), root)
                }
            }
        }
    }

    /**
     * Handles a parsed transcript in three stages: an unlock request first, then host errors, then
     * a successful update of log, cursor and status.
     */
    private fun answered(t: SessionChat.Transcript, root: Boolean) {
        if (t.needsUnlock) {
            // A read already made with root that still needs unlock means root did not open; the
            // panel locks without asking again.
            if (root) { lockedState(getString(R.string.root_not_open)); return }
            // Root is asked for once per session; after a refusal, later reads lock quietly with
            // no dialog.
            if (!askedRoot) {
                askedRoot = true
                val token = gen
                confirmRoot(
                    { if (token == gen) { read(true) } },
                    { why -> if (token == gen) lockedState(why) },
                    getString(R.string.session_access),
                    label(),
                )
            } else lockedState(null)
            return
        }
        if (!t.ok) {
            val why = t.error.orEmpty()
            when {
                // A host update, an unapproved session and a missing session halt the chain; they
                // are told apart by the error text containing those phrases.
                t.needsHostUpdate -> halt(getString(R.string.sv_host_update))
                why.contains("belum disetujui") -> halt(getString(R.string.session_not_watched))
                // Status "gone" is set before halting so render shows the session as ended.
                why.contains("tidak ditemukan") -> { status = "gone"; halt(getString(R.string.sv_gone)) }
                else -> {
                    val message = getString(R.string.sv_load_failed, why.ifBlank { getString(R.string.failed_short) })
                    fail = message
                    // Any other error is treated as temporary: banner or state text, then the
                    // chain goes on at failure pacing.
                    if (!loaded) panel?.state(message, getString(R.string.retry)) {
                        panel?.state(getString(R.string.sv_loading)); read(false)
                    }
                    render(); schedule(SessionChat.pollDelay(status, true))
                }
            }
            return
        }

        // A successful read clears any lock and failure banner left by earlier reads.
        locked = false; fail = ""
        // The first successful read after a lock also re-reads a panel that was locked with it.
        if (panelLocked) { panelLocked = false; readPanel(false) }
        val p = panel ?: return
        // Decided before the rows change: the view follows new rows only on the first load or if
        // the user was already near the bottom.
        val stick = !loaded || p.nearBottom()
        // With no cursor the read asked from the start, so the log and rows are cleared before
        // those events apply again and nothing is shown twice.
        if (after == null && loaded) { log.clear(); p.clearRows() }

        if (t.kind.isNotEmpty()) kind = t.kind
        if (t.name.isNotEmpty()) name = t.name
        view = t.view
        // The agy flag is set before events apply, so the log handles them for the right kind.
        log.agy = kind == "agy"
        log.apply(t.events)
        log.settle(System.currentTimeMillis())
        // Advance the cursor only when the host sent one.
        if (t.next != null) after = t.next
        loaded = true
        // An empty status keeps the previous one instead of blanking the header.
        status = t.status.ifEmpty { status }
        detail = t.detail
        limitAt = t.limitResetsAt
        // Uses the status just set, so a running transcript never leaves a stale prompt behind.
        prompt = if (status == "running") null else t.prompt

        render(stick)
        // Success pacing depends on the status, so a running session and an idle one poll at
        // different rates.
        schedule(SessionChat.pollDelay(status, false))
    }

    private fun halt(reason: String) {
        // Nothing here reschedules, and schedule refuses while halted, so the chain ends until
        // another session opens.
        halted = true
        // The reason never replaces a conversation already on screen; it goes to the banner instead.
        if (!loaded) panel?.state(reason) else fail = reason
        render()
    }

    private fun lockedState(why: String?) {
        locked = true
        // The pending fire is removed; schedule refuses while locked, so no read runs until an
        // unlock.
        main.removeCallbacks(reader)
        val text = listOfNotNull(why, getString(R.string.sv_locked)).joinToString("\n")
        if (!loaded) {
            panel?.state(text, getString(R.string.sv_unlock)) { unlock() }
        } else {
            // With a conversation on screen, the lock shows as a banner whose tap runs unlock
            // through the sp_alert listener.
            fail = text + " " + getString(R.string.sv_unlock) + " ›"
        }
        render()
    }

    private fun unlock() {
        // The grant is ignored if the user has moved to another session while the dialog was open.
        val token = gen
        confirmRoot(
            {
                if (token == gen) {
                    locked = false; fail = ""
                    // Carry the unlock over to a panel that was locked too, then clear its lock.
                    panelRoot = panelLocked; panelLocked = false
                    if (!loaded) panel?.state(getString(R.string.sv_loading))
                    read(true)
                    if (panelRoot) readPanel(true)
                }
            },
            { why -> if (token == gen) panel?.status(why, true) },
            getString(R.string.session_access),
            label(),
        )
    }

    // ---- actions ------------------------------------------------------------------------------

    private fun act(obj: JSONObject, root: Boolean = false, done: (JSONObject) -> Unit) {
        // Runs one session action on acts and calls done on the main looper with the host's JSON
        // or a fault object; done is skipped only for a forced update or a stale token.
        val d = device ?: return
        val k = key ?: return
        val token = gen
        val h = host
        acts.execute {
            // Host and token are captured first, so a reply is never applied to a session opened
            // later.
            val r = runCatching { Api.sessionAction(d, k, h, obj, root) }
            main.post {
                if (isFinishing || token != gen) return@post
                val json = r.getOrNull()
                val e = r.exceptionOrNull()
                when {
                    e is Api.UpdateRequired -> { Updater.showForced(this); finish() }
                    // A failed call is reported as a fault, never as silence.
                    json == null -> {
                        // 422 is reported as text too long; the limit is the one submit
                        // checks before sending.
                        val why = if (e is Api.Failure && e.status == 422) getString(R.string.sv_too_long, SessionChat.MAX_TEXT)
                                  else getString(R.string.failed_reason, e?.message ?: getString(R.string.cant_reach))
                        done(fault(why))
                    }
                    // Ask for root once, then repeat this one request with it.
                    json.optBoolean("needs_unlock") && !root -> {
                        panel?.status(getString(R.string.session_needs_root))
                        confirmRoot(
                            { if (token == gen) act(obj, true, done) },
                            { why -> if (token == gen) done(fault(why)) },
                            getString(R.string.session_access),
                            label(),
                        )
                    }
                    // Root was already used and the host still wants an unlock, so this ends as a
                    // fault with no second dialog.
                    json.optBoolean("needs_unlock") -> done(fault(getString(R.string.root_not_open)))
                    json.optBoolean("needs_host_update") ->
                        done(fault(getString(R.string.sv_host_update)).put("prompt", json.opt("prompt")))
                    else -> {
                        // A missing "ok" counts as success; a success with root marks root as
                        // asked and lifts a transcript lock, with a read soon after.
                        if (json.optBoolean("ok", true)) {
                            askedRoot = true
                            if (locked) { locked = false; soon() }
                        }
                        done(json)
                    }
                }
            }
        }
    }

    /**
     * Fault objects have the same shape as host replies, so done handlers check "ok" and "error"
     * the same way for both.
     */
    private fun fault(why: String) = JSONObject().put("ok", false).put("error", why)

    private fun choose(o: SessionChat.Option) {
        // Does nothing without a prompt or while another choice is in flight.
        val p = prompt ?: return
        if (acting) return
        if (SessionChat.wantsWords(p, o)) {
            // The option wants words: the reply is typed in the box and sent with its question.
            answering = o to p.question
            panel?.answering(o)
            val box = findViewById<EditText?>(R.id.input)
            if (box != null) {
                box.requestFocus()
                getSystemService(InputMethodManager::class.java)?.showSoftInput(box, 0)
            }
            return
        }
        // Options that need no words are sent directly as the choose body SessionChat builds.
        press(SessionChat.chooseBody(p, o)) {}
    }

    private fun answerMulti() {
        val p = prompt ?: return
        val m = multi ?: return
        // Sends only once SessionChat.multiReady accepts the selections; on success the multi
        // state is cleared.
        if (acting || !SessionChat.multiReady(m)) return
        press(SessionChat.answerBody(p, m)) { multi = null }
    }

    private fun press(body: JSONObject, done: () -> Unit) {
        // acting disables the prompt buttons through render until the host answers.
        acting = true
        panel?.status(getString(R.string.sv_choosing))
        render()
        act(body) { r ->
            acting = false
            if (r.optBoolean("ok")) {
                done()
                // On success, a prompt key in the reply replaces the question; a null one means
                // the screen moved on, so the status reads as running until the next poll.
                if (r.has("prompt")) {
                    val next = SessionChat.screenPrompt(r.optJSONObject("prompt"))
                    if (next == null) status = "running"
                    prompt = next
                }
                panel?.status(getString(R.string.sv_chosen))
                soon()
            } else {
                panel?.status(r.optString("error").ifBlank { getString(R.string.failed_short) }, true)
                // A refused choice still reports what the screen is waiting for.
                r.optJSONObject("prompt")?.let { prompt = SessionChat.screenPrompt(it) }
            }
            // Forces the prompt card to redraw even if its signature would match.
            promptSig = ""
            render()
        }
    }

    private fun chip(action: String, doing: Int, ok: Int) {
        // Only one chip action at a time; busy also greys the chips through render.
        if (busy) return
        busy = true
        panel?.status(getString(doing))
        render()
        act(JSONObject().put("action", action)) { r ->
            busy = false
            val worked = r.optBoolean("ok")
            panel?.status(when {
                worked -> getString(ok)
                else -> r.optString("error").ifBlank { getString(R.string.failed_short) }
            }, !worked)
            // A warning is shown only on success, posted after the success text.
            val warn = r.optString("warning").takeIf { worked && it.isNotBlank() }
            if (warn != null) panel?.status(warn)
            render()
            // A chip can change the session's state, so both the list and the transcript are
            // refreshed.
            if (worked) { loadList(); soon() }
        }
    }

    private fun confirmStop() {
        // Stopping always goes through this confirmation before the stop chip action is sent.
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.session_stop_question))
            .setMessage(getString(R.string.sv_stop_note, label()))
            .setPositiveButton(getString(R.string.session_stop)) { _, _ ->
                chip("stop", R.string.session_stopping, R.string.session_stopped_done)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    // ---- Parity ------------------------------------------------------------------------------
    /** The tabs beside the chat. They run on their own etag and timer, apart from the chat poll. */

    private val side = Executors.newSingleThreadExecutor()
    /**
     * The tab shown; renderTabs forces it back to CHAT whenever the panel cannot open.
     */
    private var tab: SessionParity.Tab = SessionParity.Tab.CHAT
    /**
     * Last full panel reply; an unchanged reply leaves it in place.
     */
    private var panelData: SessionParity.Panel? = null
    /**
     * Sent with each panel read so the host can reply unchanged; replaced only by a full reply.
     */
    private var panelEtag = ""
    /**
     * Guard that keeps a second panel read from starting while one is on the network.
     */
    private var panelReading = false
    /**
     * Set by a 404 or a host-update reply; schedulePanel then stops the panel chain for this
     * session.
     */
    private var panelOld = false
    /**
     * Stops the panel chain like panelOld, but the next successful transcript read or an unlock
     * reads the panel again.
     */
    private var panelLocked = false
    /** Set by an unlock: the next panel reads ask for root until one of them succeeds. */
    private var panelRoot = false
    /**
     * Error text shown inside the tab; the tab's retry clears it and reads at once.
     */
    private var panelErr = ""
    private var showDone = false
    private var lastTurn = false
    /**
     * View choices for the tabs; lastTurn also selects the diff scope when a file sheet opens.
     */
    private var moreFiles = false
    private var tabs: SessionTabsView? = null
    /**
     * At most one sheet is open; openSheet closes the previous one first.
     */
    private var sheet: android.app.Dialog? = null
    /**
     * The only runnable the panel chain posts, removed before each new post.
     */
    private val panelReader = Runnable { readPanel(false) }

    /**
     * Connects the chat view's callbacks to this activity's methods.
     */
    private val panelActions = object : SessionPanel.Actions {
        override fun choose(o: SessionChat.Option) = this@SessionActivity.choose(o)
        override fun answerMulti() = this@SessionActivity.answerMulti()
        override fun suggested(text: String) = this@SessionActivity.send(text, emptyList(), emptyList(), null)
        override fun retry(out: SessionChat.Outgoing) {
            // A retried message leaves the outbox and is sent again with its parked files and
            // choice; with nothing parked it goes out with no files and no choice.
            log.outbox.remove(out)
            val parked = retries.remove(out.id) ?: (emptyList<String>() to null)
            this@SessionActivity.send(out.text, parked.first, out.files, parked.second)
        }
        override fun open(s: Sessions.Session) = this@SessionActivity.openSession(s.key, s.host)
        override fun fullOutput(s: SessionChat.Step) = toolSheet(s)
    }

    private val tabActions = object : SessionTabsView.Actions() {
        override fun pick(t: SessionParity.Tab) = this@SessionActivity.pick(t)
        override fun openTask(t: SessionParity.Task) = taskSheet(t)
        override fun openFile(f: SessionParity.FileChange) = diffSheet(f)
        override fun openUrl(url: String) {
            // runCatching keeps a link with no app to open it from crashing the screen.
            runCatching { startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))) }
        }
        override fun copyLink(url: String) {
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("link", url))
            panel?.status(getString(R.string.spx_link_copied))
        }
        override fun readPlan(p: SessionParity.Plan) {
            // Long plans read in a scrolling sheet.
            val sv = SessionSheetViews(this@SessionActivity)
            val f = sv.text(getString(R.string.spx_plan), SessionText.chips(this@SessionActivity, Markdown.render(p.text)))
            openSheet(f.root)
        }
        // Only the flag changes; the tab view redraws from it on the next render.
        override fun range(lastTurn: Boolean) { this@SessionActivity.lastTurn = lastTurn; render() }
        override fun toggleDone() { showDone = !showDone; render() }
        override fun moreFiles() { moreFiles = true; render() }
        override fun unlock() = this@SessionActivity.unlock()
        override fun retry() { panelErr = ""; render(); readPanel(false) }
    }

    private fun resetParity() {
        // Clears the panel chain, any sheet and every panel flag, so each session starts with a
        // fresh panel and no etag.
        main.removeCallbacks(panelReader)
        closeSheet()
        tab = SessionParity.Tab.CHAT
        panelData = null; panelEtag = ""; panelReading = false
        panelOld = false; panelLocked = false; panelRoot = false; panelErr = ""
        showDone = false; lastTurn = false; moreFiles = false
    }

    private fun pick(t: SessionParity.Tab) {
        // Picking the tab already shown does nothing.
        if (t == tab) return
        // promptSig is cleared so the prompt card redraws when the user comes back to chat.
        tab = t; promptSig = ""
        render()
        if (t != SessionParity.Tab.CHAT) {
            // A non-chat tab starts at the top and reads the panel at once instead of waiting for
            // the timer.
            panel?.scroll?.run { post { scrollTo(0, 0) } }
            readPanel(false)
        } else panel?.toBottom()
    }

    /** The tabs follow the session kind and the panel data: a panel that failed still leaves Chat
     *  fully usable. */
    private fun renderTabs() {
        // For an agy session, or when the panel reply says it is empty, only Chat can open, so the
        // tab falls back to CHAT even if another was picked.
        val tb = tabs ?: return
        val ks = kind.ifBlank { session()?.kind ?: "" }
        val canOpen = ks != "agy" && panelData?.empty != true
        if (!canOpen) tab = SessionParity.Tab.CHAT
        panel?.setParity(panelData != null)
        tb.tabs(tab, SessionParity.counts(panelData), canOpen)
        tb.facts(panelData?.meta, tab != SessionParity.Tab.CHAT)
        tb.content(tab, SessionTabsView.State(
            panelData, panelReading, panelLocked, panelOld,
            host, ks == "agy", panelErr, showDone,
            lastTurn, moreFiles,
        ))
        // Only non-chat tabs hide the controls; returning to chat relies on the next panel render
        // to show them again.
        if (tab != SessionParity.Tab.CHAT) {
            // Other tabs hide the conversation controls to give the reading room.
            listOf(R.id.sp_ask_card, R.id.sp_chips_scroll, R.id.sp_answering, R.id.files,
                   R.id.sp_compose, R.id.sp_noinput, R.id.sp_state).forEach {
                findViewById<android.view.View?>(it)?.visibility = android.view.View.GONE
            }
            // On other tabs the scroll area may take up to 62% of the screen.
            panel?.scroll?.maxScreenShare = 0.62f
        }
    }

    // ---- the panel reader ----------------------------------------------------------------------

    private fun schedulePanel(ms: Long) {
        // A 404, a host update, a lock or a halt stops the panel chain until something clears the
        // flag.
        main.removeCallbacks(panelReader)
        if (key != null && !panelOld && !panelLocked && !halted) main.postDelayed(panelReader, ms)
    }

    /**
     * The panel poll runs on side, apart from the transcript chain; root is used when asked or
     * while panelRoot is set from an unlock.
     */
    private fun readPanel(root: Boolean) {
        val d = device ?: return
        val k = key ?: return
        if (panelReading || kind == "agy" || halted) return
        main.removeCallbacks(panelReader)
        panelReading = true
        val token = gen
        val h = host
        val etag = panelEtag
        val asRoot = root || panelRoot
        side.execute {
            // The etag goes with the request, so an unchanged panel comes back marked unchanged.
            val res = runCatching { SessionParity.parsePanel(Api.sessionPanel(d, k, h, etag, asRoot)) }
            main.post {
                if (token == gen) panelReading = false
                if (isFinishing || token != gen) return@post
                val p = res.getOrNull()
                val e = res.exceptionOrNull()
                when {
                    e is Api.UpdateRequired -> { Updater.showForced(this); finish(); return@post }
                    e is Api.Failure && e.status == 404 -> { panelOld = true }
                    e != null -> { panelErr = getString(R.string.sv_offline) }
                    // p is non-null here, because no exception was thrown.
                    p!!.needsUnlock -> { panelLocked = true }
                    p.needsHostUpdate -> { panelOld = true }
                    !p.ok -> { panelErr = p.error.ifBlank { getString(R.string.failed_short) } }
                    // Unchanged still clears a lock and an error: the read itself succeeded.
                    p.unchanged -> { panelLocked = false; panelErr = "" }
                    else -> {
                        panelData = p; panelEtag = p.etag; panelLocked = false; panelErr = ""
                        // The sticky root flag is dropped only after a full root read succeeds.
                        if (asRoot) panelRoot = false
                    }
                }
                render()
                // The next fire is paced by status and tab, so an open panel tab can poll at a
                // different rate from chat.
                schedulePanel(SessionParity.pollDelay(status, tab))
            }
        }
    }

    // ---- sheets -------------------------------------------------------------------------------

    private fun openSheet(content: View, onClose: () -> Unit = {}): android.app.Dialog {
        // Opening a sheet closes the previous one and its ticker, so only the newest sheet's poll
        // runs.
        closeSheet()
        val d = SessionSheet.show(this, content) {
            // The close comes after the dismiss; a sheet that replaced this one keeps its ticker.
            if (sheet?.isShowing != true) { main.removeCallbacks(sheetTicker); sheetTick = null }
            onClose()
            if (sheet?.isShowing != true) sheet = null
        }
        sheet = d
        return d
    }

    private fun closeSheet() {
        // Clearing sheetTick also stops the ticker, which checks it before reposting.
        main.removeCallbacks(sheetTicker); sheetTick = null
        sheet?.takeIf { it.isShowing }?.dismiss()
        sheet = null
    }

    /**
     * The work a sheet repeats every 5 s; null stops the ticker at its next fire.
     */
    private var sheetTick: (() -> Unit)? = null
    private val sheetTicker = object : Runnable {
        // Reposts only while sheetTick is set; the elvis return ends the loop once it is cleared.
        override fun run() { sheetTick?.invoke() ?: return; main.postDelayed(this, 5000L) }
    }
    private fun startTicking(t: () -> Unit) {
        // Replaces any earlier tick, so at most one sheet poll runs.
        sheetTick = t; main.removeCallbacks(sheetTicker)
        main.postDelayed(sheetTicker, 5000L)
    }

    /** Windowed output reader shared by tool steps and background tasks. Each fetch is one bounded
     *  request; what is already shown stays on screen meanwhile. */
    private fun pager(
        ui: SessionSheetViews.OutputUi,
        name: String,
        tailing: Boolean,
        startAtTail: Boolean,
        fetch: (before: Long?, tail: Boolean, root: Boolean) -> JSONObject,
    ) {
        // Pager state lives in locals shared by the closures below, so each sheet gets its own
        // cursor, line count and root grant.
        val sv = SessionSheetViews(this)
        val pager = SessionParity.Pager()
        var shown = 0
        var busy = false
        var problem: String? = null
        var rootGranted = false
        val token = gen

        fun draw() = sv.fill(ui, pager, shown, busy, problem, tailing)
        fun failure(page: SessionParity.Page) = when {
            page.needsHostUpdate -> getString(R.string.spx_output_old)
            page.gone -> getString(R.string.spx_gone_note)
            else -> page.error.ifBlank { getString(R.string.failed_short) }
        }
        // Fetch pages until enough new lines are in hand, at most 40 pages per load.
        fun load(tail: Boolean, back: Int) {
            // One load at a time per sheet; the fetches run on side and the pager is updated only
            // on the main looper.
            if (busy) return
            busy = true; problem = null; draw()
            val before = pager.next
            val have = pager.lines.size
            val granted = rootGranted
            side.execute {
                val result = runCatching {
                    val got = ArrayList<SessionParity.Page>()
                    var cursor: Long? = before
                    var lines = have
                    // Forward paging starts at the cursor, or 0 when there is none; with shown 0
                    // and back 400 it keeps fetching until 400 lines are counted, the output ends,
                    // a page fails or 40 pages are in hand.
                    if (!tail) while (true) {
                        val p = SessionParity.parsePage(fetch(cursor ?: 0L, false, granted))
                        got.add(p)
                        if (!p.ok || p.end || p.text.isEmpty()) break
                        lines += p.text.count { it == '\n' }
                        cursor = p.next
                        if (lines >= shown + back) break
                        if (got.size >= 40) break
                    } else got.add(SessionParity.parsePage(fetch(null, true, granted)))
                    got
                }
                main.post {
                    if (isFinishing || token != gen) return@post
                    busy = false
                    val pages = result.getOrNull()
                    when {
                        pages == null -> problem = getString(R.string.sv_offline)
                        // Root is asked for once per sheet; after a grant the same load repeats
                        // with root.
                        pages.any { it.needsUnlock } && !rootGranted ->
                            confirmRoot(
                                { if (token == gen) { rootGranted = true; load(tail, back) } },
                                { why -> problem = why; draw() },
                                getString(R.string.session_access),
                                label(),
                            )
                        else -> {
                            for (page in pages) {
                                // Pages are taken in order until the first failure; those before
                                // it stay absorbed.
                                if (!page.ok || page.gone) { problem = failure(page); break }
                                if (tail) pager.tail(page) else pager.absorb(page)
                            }
                        }
                    }
                    // The shown count grows by back, capped at the lines in hand: 150 lines with
                    // back 400 shows 150.
                    if (!tail) shown = minOf(pager.lines.size, shown + back)
                    draw()
                    // Posted so the scroll happens after the new lines are laid out.
                    if (tail) ui.frame.scroll.post { ui.frame.scroll.fullScroll(View.FOCUS_DOWN) }
                }
            }
        }

        // Copy and save need the whole output in hand; past the limit the result is null.
        fun pagerWhole(limit: Long, done: (String?) -> Unit) {
            // Reads from cursor 0 through the end whatever has already been paged in; a failed
            // page throws its failure text into the sheet.
            val granted = rootGranted
            side.execute {
                val result = runCatching {
                    val sb = StringBuilder()
                    var cursor: Long? = 0L
                    while (cursor != null) {
                        val p = SessionParity.parsePage(fetch(cursor, false, granted))
                        if (!p.ok) throw IllegalStateException(failure(p))
                        sb.append(p.text)
                        // Counts characters, not bytes; past the limit done gets null.
                        if (sb.length > limit) return@runCatching null
                        cursor = if (p.end || p.text.isEmpty()) null else p.next
                    }
                    sb.toString()
                }
                main.post {
                    if (isFinishing || token != gen) return@post
                    result.exceptionOrNull()?.let { problem = it.message; draw() }
                    done(result.getOrNull())
                }
            }
        }

        ui.next.setOnClickListener { load(false, 400) }
        ui.end.setOnClickListener { load(true, 0) }
        // Copy gathers at most 5,242,880 characters; a larger output shows a too-big notice
        // instead.
        ui.copy.setOnClickListener { pagerWhole(5242880L) { text ->
            if (text == null) { android.widget.Toast.makeText(this, R.string.spx_too_big, android.widget.Toast.LENGTH_LONG).show(); return@pagerWhole }
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                ClipData.newPlainText("output", text).apply {
                    // The IS_SENSITIVE extra asks the system clipboard preview to hide the text.
                    description.extras = PersistableBundle().apply { putBoolean("android.content.extra.IS_SENSITIVE", true) }
                })
            // Lines are counted as newlines plus one, so "a\nb" reports 2.
            android.widget.Toast.makeText(this, getString(R.string.spx_copied, text.count { it == '\n' } + 1), android.widget.Toast.LENGTH_SHORT).show()
        } }
        // Save allows 33,554,432 characters; a null result (too big or failed) starts no save
        // dialog.
        ui.save.setOnClickListener { pagerWhole(33554432L) { text ->
            text ?: return@pagerWhole
            pendingSave = text
            val ok = runCatching {
                // The file name keeps letters, digits, '.', '-' and '_', turns other runs into '_'
                // and keeps 60 characters: "ab12 · build-npm test" becomes
                // "ab12_build-npm_test.txt".
                saveTxt.launch("${name.replace(Regex("[^\\w.-]+"), "_").take(60)}.txt")
            }.isSuccess
            if (!ok) pendingSave = null  // a failed launch never fires the callback
        } }

        draw()
        load(startAtTail, 400)

        // A running output tails every 5 s, skipping a tick while a load is still in flight.
        if (tailing) startTicking { if (!busy) load(true, 0) }
    }

    /**
     * Holds the text between launching the save picker and its callback.
     */
    private var pendingSave: String? = null
    /**
     * The callback takes the pending text and clears it, then writes it as UTF-8 on io and reports
     * with a toast.
     */
    private val saveTxt = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri -> val text = pendingSave; pendingSave = null
        if (uri != null && text != null) io.execute {
            val ok = runCatching { contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray(Charsets.UTF_8)) } }
            main.post { if (!isFinishing) android.widget.Toast.makeText(this, if (ok.isSuccess) R.string.spx_saved else R.string.failed_short, android.widget.Toast.LENGTH_SHORT).show() }
        } }

    // ---- detail sheets -----------------------------------------------------------------------

    private fun toolSheet(s: SessionChat.Step) {
        // The sheet title is the step title from the panel or the step target; the command line is
        // shown only for RAN steps, with a leading "$ " removed.
        val d = device ?: return
        val k = key ?: return
        val h = host
        val sv = SessionSheetViews(this)
        val ui = sv.output(panel?.stepTitle(s)?.toString() ?: s.target,
            s.input.removePrefix("$ ").takeIf { s.verb == SessionChat.Verb.RAN })
        openSheet(ui.frame.root)
        // The file name for saves is the session label joined to the first 40 characters of the
        // target.
        pager(ui, label() + "-" + s.target.take(40), tailing = false, startAtTail = false) { before, tail, root ->
            Api.sessionToolOutput(d, k, h, s.toolId, before, tail, root = root)
        }
    }

    private fun taskSheet(t: SessionParity.Task) {
        // The start time shows as local HH:mm and is blank when unknown (0 or less).
        val d = device ?: return
        val k = key ?: return
        val h = host
        val ui = SessionSheetViews(this).task(
            t, SessionChat.noInput(kind, view) == null,
            t.started.takeIf { it > 0 }?.let {
                java.time.format.DateTimeFormatter.ofPattern("HH:mm")
                    .format(java.time.Instant.ofEpochMilli(it).atZone(java.time.ZoneId.systemDefault()))
            } ?: "")
        openSheet(ui.frame.root)
        ui.output?.let { out ->
            pager(out, label() + "-" + t.label.take(40), tailing = t.running, startAtTail = true) { before, _, root ->
                Api.sessionTaskOutput(d, k, h, t.id, before, root)
            }
        }
        ui.convo?.setOnClickListener { agentSheet(t) }
        ui.ask?.setOnClickListener { askStop(t) }
        // Stopping a machine process takes a hold, not a tap.
        ui.hold?.let { hold ->
            hold.setOnEarly { ui.status.visibility = android.view.View.VISIBLE; ui.status.text = getString(R.string.spx_hold_hint) }
            // The hold confirms only after its full press; an early release just shows the hint.
            hold.setOnConfirm { stopTask(t, ui, root = false) }
        }
    }

    private fun stopTask(t: SessionParity.Task, ui: SessionSheetViews.TaskUi, root: Boolean) {
        // Stops a task on acts; a reply needing unlock asks for root once and repeats with root.
        val d = device ?: return
        val k = key ?: return
        val token = gen
        val h = host
        ui.status.visibility = android.view.View.VISIBLE
        ui.status.setTextColor(getColor(R.color.p_muted))
        ui.status.text = getString(R.string.spx_stopping)
        acts.execute {
            val r = runCatching { Api.sessionTaskStop(d, k, h, t.id, root) }
            main.post {
                if (isFinishing || token != gen) return@post
                val body = r.getOrNull()
                when {
                    body?.optBoolean("needs_unlock") == true && !root -> confirmRoot(
                        { if (token == gen) stopTask(t, ui, root = true) },
                        { why -> ui.status.text = why; ui.hold?.reset() },
                        getString(R.string.session_access),
                        label(),
                    )
                    body?.optBoolean("ok") == true -> {
                        ui.status.text = getString(R.string.spx_stopped, t.label)
                        // A stop refreshes the panel at once so the task list updates.
                        readPanel(false)
                    }
                    else -> {
                        ui.status.setTextColor(getColor(R.color.p_danger_text))
                        ui.status.text = when {
                            body == null -> getString(R.string.failed_reason, r.exceptionOrNull()?.message ?: getString(R.string.cant_reach))
                            body.optBoolean("needs_host_update") -> getString(R.string.sv_host_update)
                            else -> body.optString("error").ifBlank { getString(R.string.failed_short) }
                        }
                        // A failure resets the hold so the user can try again.
                        ui.hold?.reset()
                    }
                }
            }
        }
    }

    /** Offers to ask the agent, in the chat, to stop the task; nothing is stopped directly. */
    private fun askStop(t: SessionParity.Task) {
        // The draft comes from SessionParity and is shown in full before it is sent as an ordinary
        // chat reply.
        val draft = SessionParity.stopMessage(t)
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.spx_ask_title))
            .setMessage(draft + "\n\n" + getString(R.string.spx_ask_note))
            .setPositiveButton(getString(R.string.spx_send)) { _, _ ->
                closeSheet(); pick(SessionParity.Tab.CHAT)
                send(draft, emptyList(), emptyList(), null)
            }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    /** A task agent's own transcript, read into a sheet with a panel of its own. */
    private fun agentSheet(t: SessionParity.Task) {
        // The task agent's transcript uses its own log, cursor and busy flag, apart from the main
        // conversation.
        val d = device ?: return
        val k = key ?: return
        val h = host
        val token = gen
        val (f, v) = SessionSheetViews(this).convo(t.label)
        SessionSheetViews(this).sub(f, "${getString(R.string.spx_k_agent)}${if (t.model.isNotEmpty()) " · " + SessionParity.modelName(t.model) else ""}")
        val sub = SessionPanel(v)
        val subLog = SessionChat.Log()
        var after: Long? = null
        var busy = false
        openSheet(f.root)
        fun poll() {
            // Skips a poll while one is in flight, so a slow reply is never overlapped by the next
            // tick.
            if (busy) return; busy = true
            val since = after
            net.execute {
                // Reads with the agent id, never with root, from the cursor of the last answer.
                val r = runCatching { SessionChat.parseTranscript(Api.sessionTranscript(d, k, h, since, false, t.agent)) }
                main.post {
                    busy = false
                    if (isFinishing || token != gen) return@post
                    if (r.getOrNull()?.ok == true) {
                        subLog.apply(r.getOrNull()!!.events)
                        // The cursor only moves when the reply carries one.
                        after = r.getOrNull()!!.next ?: after
                        sub.rows(subLog.shown(), false)
                    } else SessionSheetViews(this).sub(f, r.getOrNull()?.error?.ifBlank { getString(R.string.sv_offline) } ?: getString(R.string.sv_offline))
                }
            }
        }
        poll()
        // Only a running task keeps polling, every 5 s through the sheet ticker.
        if (t.running) startTicking { poll() }
    }

    /** One file's diff, over the whole session or the last turn. */
    private fun diffSheet(file: SessionParity.FileChange) {
        // The sheet opens in its loading state; the scope is fixed from lastTurn when it opens.
        val d = device ?: return
        val k = key ?: return
        val h = host
        val token = gen
        val sv = SessionSheetViews(this)
        val f = sv.diff(file)
        sv.fillDiff(f, null, null)
        openSheet(f.root)
        val scope = if (lastTurn) "last_turn" else "all"
        fun go(root: Boolean) {
            side.execute {
                val r = runCatching { SessionParity.parseDiff(Api.sessionDiff(d, k, h, file.path, scope, root)) }
                main.post {
                    if (isFinishing || token != gen) return@post
                    val diff = r.getOrNull()
                    when {
                        diff == null -> sv.fillDiff(f, null, getString(R.string.sv_offline))
                        // Asks for root once; a grant repeats the request with root and a refusal
                        // shows the reason.
                        diff.needsUnlock && !root -> confirmRoot(
                            { if (token == gen) go(true) },
                            { why -> sv.fillDiff(f, null, why) },
                            getString(R.string.session_access),
                            label(),
                        )
                        diff.needsHostUpdate -> sv.fillDiff(f, null, getString(R.string.spx_output_old))
                        !diff.ok -> sv.fillDiff(f, null, diff.error.ifBlank { getString(R.string.failed_short) })
                        else -> sv.fillDiff(f, diff, null)
                    }
                }
            }
        }
        go(false)
    }

    private fun submit() {
        // Nothing is sent while SessionChat.noInput names a reason the composer is closed.
        if (SessionChat.noInput(kind, view) != null) return
        val box = findViewById<EditText?>(R.id.input) ?: return
        // Sending waits until every upload has an id or has failed.
        if (attachments.any { it.id == null && it.failed == null }) {
            panel?.status(getString(R.string.chat_wait_upload)); return
        }
        val text = box.text.toString().trim()
        val files = attachments.mapNotNull { it.id }
        if (text.isEmpty() && files.isEmpty()) return
        // The same limit the host enforces with a 422.
        if (text.length > SessionChat.MAX_TEXT) { panel?.status(getString(R.string.sv_too_long, SessionChat.MAX_TEXT), true); return }
        if (SessionChat.slashRefused(text)) { panel?.status(getString(R.string.sv_slash), true); return }
        val ans = answering
        box.setText("")
        // Only uploaded files are named and sent; failed ones are dropped silently when the box
        // clears.
        val names = attachments.filter { it.id != null }.map { it.name }
        attachments.clear()
        renderFiles()
        answering = null
        panel?.answering(null)
        // Files with no text go out with a default line asking to look at the attachment.
        val body = text.ifEmpty { getString(R.string.chat_look_attachment) }
        // An option answer carries no files.
        val fileIds = if (ans != null) emptyList<String>() else files
        val shown = if (ans != null) emptyList<String>() else names
        send(body, fileIds, shown, ans)
    }

    /** Optimistic send: the message shows at once and is marked sent or failed when the host answers. */
    private fun send(text: String, files: List<String>, names: List<String>, choice: Pair<SessionChat.Option, String>?) {
        // The message shows at once; its outbox entry turns SENT or FAILED when the host answers.
        if (key == null) return
        val out = log.send(text, names)
        // Files and choice are parked before the request, so a failure can be retried with them.
        retries[out.id] = files to choice
        panel?.status(null)
        panel?.state(null)
        render(keepBottom = true)

        // An option answer goes as "choose" with the option number, its label as "expect" and the
        // question for context; anything else goes as "reply".
        val body = if (choice != null) {
            // The option label is sent as a precondition and the question as context.
            JSONObject().put("action", "choose").put("option", choice.first.n)
                .put("expect", choice.first.label).put("question", choice.second)
                .put("text", text)
        } else JSONObject().put("action", "reply").put("text", text).apply {
            if (files.isNotEmpty()) put("files", org.json.JSONArray(files))
        }
        act(body) { r ->
            val ok = r.optBoolean("ok")
            if (ok) {
                // sentAt records when the host accepted the message, for the log to line it up
                // with the transcript.
                out.state = SessionChat.Outgoing.State.SENT
                out.sentAt = System.currentTimeMillis()
                retries.remove(out.id)
                r.optString("warning").takeIf { it.isNotBlank() }?.let { panel?.status(it) }
                if (choice != null && r.has("prompt")) {
                    val next = SessionChat.screenPrompt(r.optJSONObject("prompt"))
                    prompt = next
                    if (next == null) status = "running"
                }
                soon()  // reconcile with the transcript right away
            } else {
                out.state = SessionChat.Outgoing.State.FAILED
                out.error = r.optString("error").ifBlank { getString(R.string.failed_short) }
            }
            // The revision bump tells the rows that this message changed.
            out.rev++
            render(keepBottom = panel?.nearBottom() != false)
        }
    }

    /**
     * Spoken text is appended after what is already typed, separated by one space, with the cursor
     * moved to the end.
     */
    private val voice = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val spoken = res.data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()?.trim().orEmpty()
        if (spoken.isNotEmpty()) {
            val box = findViewById<EditText?>(R.id.input) ?: return@registerForActivityResult
            val cur = box.text.toString().trimEnd()
            val merged = if (cur.isEmpty()) spoken else "$cur $spoken"
            box.setText(merged)
            box.setSelection(box.length())
        }
    }

    private fun listen() {
        val intent = android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_prompt))
        // runCatching covers devices with no speech recognizer, which would make the launch throw.
        runCatching { voice.launch(Lang.bilingual(this, intent)) }
            .onFailure { panel?.status(getString(R.string.voice_input_unavailable), true) }
    }

    // ---- files --------------------------------------------------------------------------------

    private class Attachment(val name: String, var id: String? = null, var failed: String? = null)
    /**
     * Each picked file uploads on its own through attach; an item with neither id nor failed is
     * still uploading.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris -> uris.forEach(::attach) }

    private fun attach(uri: Uri) {
        val d = device ?: return
        // The cap counts uploads in progress and failed ones too.
        if (attachments.size >= Twin.MAX_FILES) { panel?.status(getString(R.string.attach_max), true); return }
        var name = getString(R.string.attach_default_name)
        // Stays -1 when the provider reports no size, so the size check cannot stop such a file.
        var size = -1L
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cur ->
                if (cur.moveToFirst()) {
                    name = cur.getString(0) ?: name
                    if (!cur.isNull(1)) size = cur.getLong(1)
                }
            }
        }
        if (size > Twin.MAX_BYTES) { panel?.status(getString(R.string.attach_too_big, name), true); return }
        // An unknown type uploads as application/octet-stream.
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        val item = Attachment(name)
        attachments.add(item)
        renderFiles()
        io.execute {
            // Uploads run on io, two at a time at most.
            val r = runCatching { contentResolver.openInputStream(uri)!!.use { stream -> Api.upload(d, name, mime, stream) } }
            main.post {
                if (isFinishing) return@post
                // An upload counts only if the reply has a non-empty id; anything else marks the
                // item failed with the error message.
                item.id = r.getOrNull()?.optString("id")?.takeIf { it.isNotEmpty() }
                if (item.id == null) item.failed = r.exceptionOrNull()?.message ?: getString(R.string.failed_short)
                renderFiles()
            }
        }
    }

    private fun renderFiles() {
        // The bar hides when empty; otherwise it lists names joined by dots, with "…" on uploads
        // in progress and failure text on failed ones.
        val bar = findViewById<TextView?>(R.id.files) ?: return
        if (attachments.isEmpty()) { bar.visibility = View.GONE; return }
        bar.visibility = View.VISIBLE
        bar.text = attachments.joinToString("  ·  ") {
            when {
                it.failed != null -> getString(R.string.attach_failed, it.name, it.failed)
                it.id != null -> it.name
                else -> "${it.name}…"
            }
        } + "\n" + getString(R.string.attach_tap_remove)
    }

    /**
     * Two threads, so uploads and saves can run side by side.
     */
    private val io = java.util.concurrent.Executors.newFixedThreadPool(2)

    override fun onDestroy() {
        closeSheet()
        // Removing all callbacks ends the list, read, panel and sheet chains together.
        main.removeCallbacksAndMessages(null)
        side.shutdownNow()
        // shutdownNow interrupts running work; any reply still posted back is checked against
        // isFinishing before use.
        net.shutdownNow(); acts.shutdownNow(); io.shutdownNow()
        super.onDestroy()
    }
}
