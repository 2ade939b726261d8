package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executors
import org.json.JSONArray

/**
 * The agents panel — one panel, two jobs:
 *  - an agent id in the intent opens straight into that agent's chat;
 *  - a launch without one is the list of every agent, each with its last
 *    result and a run button.
 *
 * The chat is seeded by reading the agent's own thread on the server.
 */
class AgentActivity : FragmentActivity() {

    /** One file queued under the composer, uploaded and waiting to ship. */
    private class Attachment(val name: String, var id: String? = null, var failed: String? = null)

    private var device: DeviceStore.Device? = null
    private var agents = emptyList<Agents.Agent>()
    /** The open agent (-1 = the list) and its last known state, used for
     *  its name in labels and hints. */
    private var agentId = -1L
    private var agent: Agents.Agent? = null
    private var chat: ChatLog? = null
    private var messages: List<WidgetData.Message> = emptyList()
    private var busy = false
    private var historyAt = 0L
    private var historyLoading = false
    /** Files queued under the composer, drained into the next send. */
    private val attachments = ArrayList<Attachment>()

    /**
     * One thread serializes list, agent, history, send and run requests in submission order.
     */
    private val net = Executors.newSingleThreadExecutor()
    /**
     * Run following has its own thread, apart from net.
     */
    private val poller = Executors.newSingleThreadExecutor()
    /**
     * Two uploads can run side by side.
     */
    private val io = Executors.newFixedThreadPool(2)
    // Results from the executors are posted back here.
    private val main = Handler(Looper.getMainLooper())

    private val pickFiles =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            uris.forEach(::attach)
        }

    private val voice =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val heard = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()?.trim().orEmpty()
            if (heard.isEmpty()) return@registerForActivityResult
            // This is nullable because dictation can return after the list layout has replaced the
            // chat.
            findViewById<EditText?>(R.id.input)?.apply {
                val cur = text.toString().trimEnd()
                // Dictation is appended after the existing text with a single space, and the
                // cursor moves to the end.
                setText(if (cur.isEmpty()) heard else "$cur $heard")
                setSelection(length())
            }
        }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Updater.blockIfForced(this)) { finish(); return }
        // Without a stored device, the panel hands over to OpenActivity and closes.
        device = DeviceStore(this).load() ?: run {
            startActivity(OpenActivity.intent(this, "chat")); finish(); return
        }
        // Cached widget data fills the list at once, before the server fetch replaces it.
        agents = Widgets.agentList(this) ?: emptyList()
        handle(intent, fresh = savedInstanceState == null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent, fresh = true)
    }

    override fun onResume() {
        super.onResume()
        // This runs only with a chat open. It refreshes the thread after returning, for example
        // from the file picker or the voice prompt.
        if (agentId >= 0) loadHistory()
    }

    private fun handle(i: Intent, fresh: Boolean) {
        val id = i.getLongExtra(EXTRA_ID, -1)
        // A run starts only on a fresh launch or a new intent. A recreated activity has
        // savedInstanceState, so it opens the chat without running.
        val run = fresh && id >= 0 && i.getBooleanExtra(EXTRA_RUN, false)
        val compose = i.getBooleanExtra(EXTRA_COMPOSE, false)
        i.removeExtra(EXTRA_RUN) // a rotation must not re-run the agent
        if (id < 0) showList() else openChat(id, compose, run)
    }

    // ---- the list — the panel itself --------------------------------

    private fun showList() {
        // Setting -1 makes every in-flight chat callback fail its id != agentId check, so none of
        // them write into the list.
        agentId = -1
        chat = null
        setContentView(R.layout.panel_agents)
        dockAsPanel()
        findViewById<View>(R.id.close).setOnClickListener { finish() }
        renderList()
        loadAgents()
    }

    /** Fetches the agent list, refreshes the widgets and repaints the list
     *  (or the chat header when a chat is open). */
    private fun loadAgents(then: (() -> Unit)? = null) {
        val dev = device ?: return
        // The loading text is shown only on the list, and only when there is nothing cached to
        // show meanwhile.
        if (agentId < 0 && agents.isEmpty()) {
            findViewById<TextView?>(R.id.status)?.setText(R.string.agents_loading)
        }
        net.execute {
            val r = runCatching { Api.agents(dev).optJSONArray("agents") ?: JSONArray() }
            main.post {
                if (isFinishing) return@post
                // A forced update ends the panel before any list state is touched.
                r.exceptionOrNull()?.let { if (it is Api.UpdateRequired) { Updater.showForced(this); finish(); return@post } }
                if (r.isSuccess) {
                    val arr = r.getOrThrow()
                    agents = Agents.parseList(arr)
                    Widgets.showAgents(this, arr)
                }
                // With a chat open, the fresh list only refreshes the header.
                if (agentId < 0) {
                    findViewById<TextView?>(R.id.status)?.setText(
                        if (r.isSuccess) (if (agents.isEmpty()) getString(R.string.agents_none_panel) else "")
                        else getString(R.string.agents_load_failed, r.exceptionOrNull()?.message ?: getString(R.string.check_internet)),
                    )
                    renderList()
                } else {
                    renderHeader()
                }
                then?.invoke()
            }
        }
    }

    private fun renderList() {
        // This is null while the chat layout is up. Then only the cached agents change.
        val box = findViewById<LinearLayout?>(R.id.list) ?: return
        box.removeAllViews()
        val inflater = LayoutInflater.from(this)
        agents.forEach { a ->
            val row = inflater.inflate(R.layout.item_agent, box, false)
            row.findViewById<ImageView>(R.id.ag_dot).setImageResource(Widgets.dot(a))
            row.findViewById<TextView>(R.id.ag_name).text = a.name
            row.findViewById<TextView>(R.id.ag_info).text =
                AgentChat.headerInfo(getString(Agents.statusRes(a)), a.whenText)
            row.findViewById<TextView>(R.id.ag_result).run {
                isVisible = a.lastResult.isNotBlank()
                text = Markdown.render(a.lastResult)
            }
            // The run button opens the chat and starts a run; the row opens
            // the chat ready to type.
            val run = row.findViewById<TextView>(R.id.ag_run)
            // A running agent cannot be started again from its row.
            run.isEnabled = !a.running
            run.alpha = if (a.running) 0.45f else 1f
            run.setOnClickListener { openChat(a.id, compose = false, runNow = true) }
            row.setOnClickListener { openChat(a.id, compose = true, runNow = false) }
            box.addView(row)
        }
    }

    // ---- the chat — one agent's thread ------------------------------

    /** The open agent's display name, or a fallback naming its id. */
    private fun name() = agent?.name ?: getString(R.string.agent_fallback, agentId)

    private fun thread() = AgentChat.thread(agentId)

    private fun openChat(id: Long, compose: Boolean, runNow: Boolean) {
        // chat == null means the list layout is up, so reopening the same agent from the list
        // still rebuilds the chat layout.
        val switching = id != agentId || chat == null
        agentId = id
        agent = agents.firstOrNull { it.id == id }
        // Remember the open agent for the widgets.
        Widgets.setChatAgent(this, id)

        if (switching) {
            busy = false
            messages = emptyList()
            // Queued uploads belong to the old agent. Any still in flight finish into entries that
            // are no longer listed.
            attachments.clear()

            setContentView(R.layout.panel_agent_chat)
            dockAsPanel()
            window.setSoftInputMode(
                (if (compose) WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                else WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
            bindChat()
            // bindChat has just assigned chat, so the assertion only covers the fresh layout.
            chat!!.reset { placeholder(getString(R.string.chat_loading)) }
            // Zeroing the timestamp lets the new thread load at once, even if the previous agent's
            // load ran under 1500 ms ago.
            historyAt = 0L
            loadHistory()
            loadAgent() // fresh server status for the header
        }
        renderHeader()
        // Focus is requested on every open with compose set, not only when the layout was rebuilt.
        if (compose) findViewById<EditText>(R.id.input).requestFocus()
        if (runNow) runAgent(false)
    }

    private fun bindChat() {
        chat = ChatLog(findViewById(R.id.log), findViewById(R.id.scroll))

        // × closes the panel, ← goes back to the list, plus the agent's own
        // run button.
        findViewById<View>(R.id.close).setOnClickListener { finish() }
        findViewById<View>(R.id.back).setOnClickListener { showList() }
        findViewById<View>(R.id.ac_run).setOnClickListener { runAgent(false) }

        val input = findViewById<EditText>(R.id.input)
        // The agent is part of the prompt: where to send, not just what.
        input.hint = getString(R.string.agent_chat_hint, name())
        findViewById<View>(R.id.send).setOnClickListener { submit() }
        input.setOnEditorActionListener { _, action, event ->
            val go = action == EditorInfo.IME_ACTION_SEND ||
                event?.keyCode == KeyEvent.KEYCODE_ENTER
            if (go) submit()
            go
        }
        findViewById<View>(R.id.attach).setOnClickListener { pickFiles.launch("*/*") }
        findViewById<View>(R.id.files).setOnClickListener {
            attachments.clear()
            renderFiles()
        }
        findViewById<View>(R.id.mic).setOnClickListener { listen() }
    }

    /** The agent's live status and its current spec, so the header stays
     *  current. */
    private fun loadAgent() {
        val dev = device ?: return
        val id = agentId
        net.execute {
            val a = runCatching {
                Agents.parse(Api.agent(dev, id).optJSONObject("agent"))
            }.getOrNull()
            main.post {
                // Same guard as loadHistory: a slow fetch must not paint an
                // old agent's name onto a different thread after you switched.
                if (isFinishing || id != agentId || a == null) return@post
                agent = a
                renderHeader()
            }
        }
    }

    /** The open agent's header: its name, its status line, a live status
     *  dot, the composer hint and the run button. */
    private fun renderHeader() {
        // The list layout has none of these views.
        if (agentId < 0) return
        val a = agent
        findViewById<TextView?>(R.id.ac_name)?.text = name()
        findViewById<TextView?>(R.id.ac_info)?.text = if (a == null) "" else
            AgentChat.headerInfo(
                getString(if (busy) R.string.agent_running else Agents.statusRes(a)),
                a.whenText,
            )
        findViewById<ImageView?>(R.id.ac_dot)?.setImageResource(
            when {
                // An unknown agent shows the muted dot.
                a == null -> R.drawable.w_dot_muted
                // A busy header shows the running dot even before the server reports the run, by
                // copying the agent with running set.
                busy -> Widgets.dot(a.copy(running = true))
                else -> Widgets.dot(a)
            },
        )
        findViewById<EditText?>(R.id.input)?.hint = getString(R.string.agent_chat_hint, name())
        findViewById<View?>(R.id.ac_run)?.let {
            // Not while running — that would stack runs.
            val runnable = !busy && a?.running != true
            it.isEnabled = runnable
            it.alpha = if (runnable) 1f else 0.45f
        }
    }

    private fun loadHistory() {
        val dev = device ?: return
        val now = System.currentTimeMillis()
        // Throttles to one history load per 1500 ms and skips while a request is in flight. This
        // also stops onResume from doubling the load that openChat has just started.
        if (busy || historyLoading || now - historyAt < 1500) return
        historyLoading = true
        historyAt = now
        // Fetch FOR this thread and check again on the way back to the UI —
        // switching agents mid-load must not write the old thread into the
        // new chat.
        val id = agentId
        net.execute {
            // HISTORY (20) messages are fetched, so older turns do not appear in the chat.
            val r = runCatching { Api.historyMessages(dev, AgentChat.thread(id), HISTORY) }
            main.post {
                historyLoading = false
                // A load that lands while busy is dropped. Its log.reset would otherwise erase the
                // echoed question and the pending bubble of the send in flight.
                if (isFinishing || busy) return@post
                // A load for an agent switched away from is dropped, and the open chat's own load,
                // skipped while this one ran, starts now.
                if (id != agentId) { if (agentId >= 0) loadHistory(); return@post }
                r.exceptionOrNull()?.let { if (it is Api.UpdateRequired) { Updater.showForced(this); finish(); return@post } }
                val fresh = r.getOrNull()
                val log = chat ?: return@post
                // A failed poll must not wipe a live chat: the error notice
                // only speaks on an empty log.
                if (fresh == null && messages.isNotEmpty()) return@post
                fresh?.let { messages = it }
                log.reset {
                    for (m in messages) addMessage(this, m)
                    r.exceptionOrNull()?.let { err ->
                        add("Jarvis", getString(R.string.chat_load_failed, err.message ?: ""), jarvis = true)
                    }
                    // The placeholder appears only when nothing was drawn at all, neither messages
                    // nor the load error line.
                    if (content.isEmpty()) placeholder(getString(R.string.agent_chat_placeholder, name()))
                }
                // Only branch questions still open stay tappable.
                renderChoices(AgentChat.openChoices(messages))
            }
        }
    }

    private fun addMessage(log: ChatLog, m: WidgetData.Message) {
        val files = if (m.files.isEmpty()) "" else
            "\n" + getString(R.string.files_attached, m.files.joinToString(", "))
        when {
            // A run output, not a conversation turn: one muted note line.
            AgentChat.isRunLine(m) ->
                log.appendNote(m.body.trim(), getColor(R.color.panel_muted))
            m.mine -> log.add(getString(R.string.you), m.body + files, jarvis = false)
            else -> log.add(name(), m.body + files, jarvis = true)
        }
    }

    /** The agent's branch options as a row of buttons; a tap sends it as
     *  the next message. Hidden while a request is in flight. */
    private fun renderChoices(choices: List<String>) {
        val box = findViewById<LinearLayout?>(R.id.choices) ?: return
        box.removeAllViews()
        // The options stay hidden while busy. A tap re-checks busy below, because a row drawn
        // earlier may still be on screen.
        findViewById<View>(R.id.choices_scroll).isVisible = choices.isNotEmpty() && !busy
        val density = resources.displayMetrics.density
        for (choice in choices) {
            val button = Button(this, null, 0, R.style.JarvisButton_Tonal)
            button.text = choice
            button.textSize = 14f
            button.maxLines = 1
            val pad = (16 * density).toInt()
            button.setPadding(pad, 0, pad, 0)
            button.setOnClickListener {
                if (!busy) {
                    renderChoices(emptyList())
                    send(choice, emptyList())
                }
            }
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            )
            params.marginEnd = (8 * density).toInt()
            box.addView(button, params)
        }
    }

    // ---- sending ----------------------------------------------------

    private fun listen() {
        runCatching {
            voice.launch(
                // free_form: a hint, not a command list — arbitrary dictation.
                Lang.bilingual(
                    this,
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_prompt)),
                ),
            )
        }.onFailure {
            chat?.pending(getString(R.string.voice_input_unavailable))
        }
    }

    private fun submit() {
        val input = findViewById<EditText?>(R.id.input) ?: return
        val text = input.text.toString().trim()
        // The text is read before the busy check but is not cleared, so a blocked send keeps what
        // was typed.
        if (busy) return
        if (attachments.any { it.id == null && it.failed == null }) {
            chat?.pending(getString(R.string.chat_wait_upload))
            return // shipping without a pending upload would drop it silently
        }
        // Failed uploads are left out of the send without notice. They are cleared with the rest
        // below.
        val files = attachments.filter { it.id != null }
        // With no text and no uploaded file there is nothing to send, and the composer is left
        // untouched.
        if (text.isEmpty() && files.isEmpty()) return
        input.setText("")
        attachments.clear()
        renderFiles()
        renderChoices(emptyList()) // typing instead of tapping ends the branch
        // A file alone asks the agent to look at the attachment.
        val prompt = text.ifEmpty { getString(R.string.chat_look_attachment) }
        // The ids go to the server, and the names only feed the echoed file line.
        send(prompt, files.mapNotNull { it.id }, files.joinToString(", ") { it.name })
    }

    /** Delegate the question to the agent. A re-send after the root lift
     *  comes through here with [root] set and echoes nothing a second time. */
    private fun send(text: String, files: List<String>, fileNames: String = "", root: Boolean = false) {
        val dev = device ?: return
        val log = chat ?: return
        // Echo ONLY where the turn is new: a re-send after a root lift must
        // not draw the question (or its file line) a second time.
        if (!root) log.append(
            getString(R.string.you),
            text + if (fileNames.isEmpty()) "" else "\n" + getString(R.string.files_attached, fileNames),
            jarvis = false,
        )
        busy = true
        renderHeader()
        log.pending(getString(R.string.agent_working, name()))
        val id = agentId // the reply belongs to THIS agent
        net.execute {
            val r = runCatching { Api.ask(dev, text, AgentChat.thread(id), root, files) }
            main.post {
                // Switched agent mid-flight? Only this unpacking stops.
                if (isFinishing || id != agentId) return@post
                val reply = r.getOrNull()
                val err = r.exceptionOrNull()
                if (err is Api.UpdateRequired) { Updater.showForced(this); finish(); return@post }
                when {
                    reply == null -> answered(
                        getString(
                            R.string.agent_reply_failed,
                            name(),
                            err?.message ?: getString(R.string.cant_reach),
                        ),
                        jarvis = true,
                    )
                    // The agent needs the root lift: ask, then re-send.
                    reply.optBoolean("needs_unlock") && !root -> {
                        log.pending(getString(R.string.agent_needs_root, name()))
                        confirmRoot(
                            { send(text, files, fileNames, root = true) },
                            { answered(it, jarvis = true) },
                        )
                    }
                    reply.optBoolean("needs_unlock") -> answered(getString(R.string.root_not_open), true)
                    // The answer is a background run, not a reply: follow it
                    // like a run tap.
                    reply.optString("run").isNotEmpty() ->
                        follow(dev, reply.getString("run")) { send(text, files, fileNames, root = true) }
                    else -> {
                        val say = reply.optString("reply").ifEmpty { getString(R.string.done_dot) }
                        answered(say, jarvis = false)
                    }
                }
            }
        }
    }

    /** Run this agent now: onto the server, then follow the run. [root] is
     *  set only when the lift is already confirmed — the first click must
     *  never unlock on its own. */
    private fun runAgent(root: Boolean) {
        val dev = device ?: return
        val log = chat ?: return
        // The root path skips the busy check on purpose: after approve() or a root prompt, busy is
        // still true from the first attempt, so only root = true can continue that same run.
        if (busy && !root) return // don't stack runs
        busy = true
        renderHeader()
        renderChoices(emptyList())
        log.pending(getString(R.string.agent_starting, name()))
        val id = agentId // a thread may not receive another agent's run
        net.execute {
            val r = runCatching { Api.runAgent(dev, id, root) }
            main.post {
                // Stale-agent guard: a result belonging to another agent must
                // not be written into this one.
                if (isFinishing || id != agentId) return@post
                val res = r.getOrNull()
                val err = r.exceptionOrNull()
                if (err is Api.UpdateRequired) { Updater.showForced(this); finish(); return@post }
                when {
                    res == null -> answered(getString(R.string.agent_start_failed, name(), err?.message ?: getString(R.string.cant_reach)), jarvis = true)
                    // approve() keeps busy true, so the composer and the run button stay locked
                    // until the approval resolves.
                    res.optBoolean("needs_unlock") && !root -> approve(dev)
                    res.optBoolean("needs_unlock") -> answered(getString(R.string.root_not_open), jarvis = true)
                    res.optString("run").isEmpty() -> answered(getString(R.string.agent_not_started), jarvis = true)
                    else -> {
                        log.appendNote(getString(R.string.agent_run_line, name()), getColor(R.color.panel_muted))
                        log.show()
                        // A "locked" result re-runs with root = true. This passes the busy guard
                        // above.
                        follow(dev, res.getString("run")) { runAgent(root = true) }
                    }
                }
            }
        }
    }

    /** Before a run that needs the lift, show the agent's instructions and
     *  ask for approval; only an approval runs it with root. */
    private fun approve(dev: DeviceStore.Device) {
        val log = chat ?: return
        log.pending(getString(R.string.agent_loading_instructions))
        val id = agentId
        net.execute {
            val a = runCatching {
                Agents.parse(Api.agent(dev, id).optJSONObject("agent"))
            }.getOrNull()
            main.post {
                if (isFinishing || id != agentId) return@post
                // Blank instructions count as unavailable.
                val spec = a?.instructions?.ifBlank { null }
                    ?: getString(R.string.agent_instructions_unavailable)
                log.clearPending()
                // The instructions are shown before the prompt, so the approval is given with the
                // spec visible.
                log.append("Jarvis", getString(R.string.agent_approve_md, name(), spec))
                confirmRoot(
                    { runAgent(root = true) },
                    { answered(it, jarvis = true) },
                    title = getString(R.string.agent_approve_title, name()),
                    subtitle = getString(R.string.agent_approve_subtitle),
                    cancelled = getString(R.string.agent_not_approved),
                )
            }
        }
    }

    /** Tail a background run into this thread: progress onto the pending
     *  bubble, the finished result in the agent's voice — files, phone
     *  actions and all. */
    private fun follow(dev: DeviceStore.Device, run: String, retry: () -> Unit) {
        val log = chat ?: return
        val id = agentId
        log.pending(getString(R.string.agent_working, name()))
        AgentChat.follow(
            poller, main,
            alive = { !isFinishing && id == agentId },
            device = dev, run = run, thread = AgentChat.thread(id),
            progress = { n ->
                log.pending(getString(R.string.agent_working, name()) + if (n > 0) " " + getString(R.string.steps, n) else "")
            },
            end = { r, body ->
                when (r.status) {
                    "done" -> {
                        val say = r.result.ifEmpty { getString(R.string.done_dot) }
                        val files = if (r.files.isEmpty()) "" else
                            "\n\n" + getString(R.string.files_attached, r.files.joinToString(", "))
                        answered(say + files, jarvis = false, choices = r.choices)
                        // The actions shipped with the result run here and
                        // come back as readable lines beneath the reply.
                        val phone = PhoneActions.runAll(this, body?.optJSONArray("actions"), worded = true)
                        // Phone actions run only on a "done" result and only while this agent is
                        // still open.
                        if (phone.isNotEmpty()) log.append(getString(R.string.phone_short), phone, jarvis = false)
                    }
                    "locked" -> {
                        log.pending(getString(R.string.root_expired))
                        confirmRoot(
                            { busy = false; retry() },
                            { answered(it, jarvis = true) },
                        )
                    }
                    else -> answered(
                        getString(
                            if (r.status == "stopped") R.string.agent_stopped_name
                            else R.string.agent_failed_name,
                            name(),
                            r.error,
                        ),
                        jarvis = true,
                    )
                }
            },
            timeout = { answered(getString(R.string.agent_still_working, name()), jarvis = true) },
        )
    }

    /** Answer = release the pending bubble, draw the reply, unlock the
     *  composer, and refresh the list and the agent: a run may have
     *  overwritten its result. [choices] are the agent's branch options. */
    private fun answered(text: String, jarvis: Boolean, choices: List<String> = emptyList()) {
        // Clearing busy first lets the header and the choice row below draw as idle.
        busy = false
        chat?.clearPending()
        chat?.append(if (jarvis) "Jarvis" else name(), text)
        renderChoices(choices)
        // A run may have changed the stored result, so the list, widgets and header are refetched.
        loadAgents()
        loadAgent()
    }

    // ---- attachments, the agent side --------------------------------

    /** Upload now, send later — only files the server gave an id are
     *  shipped with the next send. */
    private fun attach(uri: Uri) {
        val dev = device ?: return
        // At most Twin.MAX_FILES files can be queued. The eleventh is refused before any query or upload.
        if (attachments.size >= Twin.MAX_FILES) { chat?.pending(getString(R.string.attach_max)); return }
        var name = getString(R.string.attach_default_name)
        var size = -1L
        // Providers that don't report name or size leave the placeholder
        // name and an unknown size.
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // Columns 0 and 1 follow the projection order: the display name, then the
                    // size.
                    name = c.getString(0) ?: name
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        // The cap is 100 MiB. An unknown size of -1 always passes,
        // and the upload itself decides.
        if (size > Twin.MAX_BYTES) { chat?.pending(getString(R.string.attach_too_big, name)); return }
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        val a = Attachment(name)
        attachments += a
        renderFiles()
        io.execute {
            // A null stream from the provider throws inside runCatching. The attachment is then
            // marked failed instead of crashing.
            val r = runCatching { contentResolver.openInputStream(uri)!!.use { Api.upload(dev, name, mime, it) } }
            main.post {
                // There is no agent check here. If the queue was cleared or the agent switched
                // meanwhile, the result lands on an entry that is no longer listed, and
                // renderFiles shows only the current queue.
                if (isFinishing) return@post
                // A success without an id counts as a failure, so submit never waits on this file.
                r.onSuccess { a.id = it.optString("id").ifEmpty { null }; if (a.id == null) a.failed = getString(R.string.failed_short) }
                    .onFailure { a.failed = it.message ?: getString(R.string.failed_short) }
                renderFiles()
            }
        }
    }

    private fun renderFiles() {
        val line = findViewById<TextView?>(R.id.files) ?: return
        // An empty queue hides the line, and with it the tap-to-clear target.
        if (attachments.isEmpty()) { line.isGone = true; return }
        line.isVisible = true
        line.text = attachments.joinToString("  ·  ") { a ->
            when {
                a.failed != null -> getString(R.string.attach_failed, a.name, a.failed)
                a.id != null -> a.name
                else -> a.name + "…"
            }
        } + "\n" + getString(R.string.attach_tap_remove)
    }

    override fun onDestroy() {
        // Queued tasks are discarded, and running ones are interrupted. Posts that still arrive
        // bail out on isFinishing.
        net.shutdownNow()
        poller.shutdownNow()
        io.shutdownNow()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ID = "agent_id"
        /** Open the chat with the keyboard up, ready to type. */
        const val EXTRA_COMPOSE = "compose"
        /** Run the agent right away. */
        const val EXTRA_RUN = "run"
        /** Messages fetched per history load. */
        const val HISTORY = 20
    }
}
