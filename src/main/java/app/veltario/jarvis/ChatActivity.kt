package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.util.concurrent.Executors

/**
 * A chat panel docked over whatever is on screen. Shares the "widget-chat" conversation
 * with the widget chat.
 */
class ChatActivity : FragmentActivity() {

    private lateinit var log: TextView
    private lateinit var scroll: MaxHeightScrollView
    private lateinit var input: EditText
    private lateinit var send: View
    /**
     * One thread runs history loads, questions and run polling in the order they are queued, so a
     * history request never overlaps a question.
     */
    private val net = Executors.newSingleThreadExecutor()
    private var busy = false
    private var device: DeviceStore.Device? = null
    private var cameraUri: Uri? = null

    /** A file the user attached: uploading, failed, or ready (has an id). */
    private class Attachment(val name: String, var id: String? = null, var failed: String? = null)

    private val attachments = mutableListOf<Attachment>()
    private lateinit var filesView: TextView

    private val pickFiles = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.forEach { attach(it) }
    }
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri
        // The display name uses seconds. The file in the cache uses milliseconds.
        if (saved && uri != null) attach(uri, "foto-${System.currentTimeMillis() / 1000}.jpg")
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Uploads run on their own two threads, so a big file never delays a question on net. A third
     * upload waits until one finishes.
     */
    private val io = Executors.newFixedThreadPool(2)

    private lateinit var chat: ChatLog
    private var historyLoading = false
    private var historyAt = 0L

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A forced update closes the panel before any layout or network work.
        if (Updater.blockIfForced(this)) { finish(); return }
        Thread { runCatching { Updater.checkAndNotify(applicationContext) } }.start()
        setContentView(R.layout.panel_chat)
        dockAsPanel()
        // Push the panel up when the keyboard opens, and show the keyboard.
        @Suppress("DEPRECATION")
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )

        log = findViewById(R.id.log)
        scroll = findViewById(R.id.scroll)
        input = findViewById(R.id.input)
        send = findViewById(R.id.send)
        filesView = findViewById(R.id.files)

        chat = ChatLog(log, scroll)

        // Tapping the attached-files banner removes every attachment.
        filesView.setOnClickListener {
            attachments.clear()
            renderFiles()
        }
        val attach = findViewById<View>(R.id.attach)
        attach.setOnClickListener { chooseAttachment(attach) }
        findViewById<View>(R.id.close).setOnClickListener { finish() }

        val store = DeviceStore(this)
        device = store.load()
        // Without a saved device nothing can be sent, so the user is sent to OpenActivity and this
        // panel closes.
        if (device == null) {
            startActivity(OpenActivity.intent(this, "chat"))
            finish(); return
        }

        send.setOnClickListener { submit() }
        input.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                submit(); true
            } else false
        }
        input.requestFocus()
        // Placeholder until the history loads in onResume; set first, so the notices of a share
        // stay above it.
        log.text = getString(R.string.chat_loading)
        // This runs only with a device, since onCreate returns above without one.
        handleShare(intent)
    }

    override fun onResume() {
        super.onResume()
        loadHistory()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleShare(intent)
        loadHistory()
    }

    /**
     * Show the shared conversation from the server, at most every 1.5 seconds. Only shown
     * while quiet: a response still in flight here must never be overwritten.
     */
    private fun loadHistory() {
        val dev = device ?: return
        val now = System.currentTimeMillis()
        // onNewIntent runs before onResume, and both call this. The throttle drops the second
        // call: one at t=0, the other at t=200 ms, and 200 < 1500.
        if (busy || historyLoading || now - historyAt < 1500) return
        historyLoading = true
        historyAt = now
        net.execute {
            val result = runCatching { Api.historyMessages(dev, "widget-chat", ChatActivity.HISTORY) }
            main.post {
                historyLoading = false
                // A question may have started while this request was in flight. Its pending reply
                // must not be replaced by older history. historyLoading is cleared first so a
                // later load can still run.
                if (isFinishing || busy) return@post
                result.exceptionOrNull()?.let {
                    if (it is Api.UpdateRequired) { Updater.showForced(this); finish(); return@post }
                }
                val messages = result.getOrNull()
                // Only a successful result is cached through saveChatHistory.
                if (messages == null) {
                    // A failed refresh must not wipe a conversation that is already on screen.
                    if (!chat.isEmpty()) return@post
                } else {
                    Widgets.saveChatHistory(this, messages)
                }
                chat.reset {
                    messages?.forEach { m ->
                        add(
                            if (m.mine) getString(R.string.you) else "Jarvis",
                            messageText(m),
                            jarvis = !m.mine,
                        )
                    }
                    if (result.isFailure) {
                        // isFailure guarantees an exception here.
                        val e = result.exceptionOrNull()!!
                        add("Jarvis", getString(R.string.chat_load_failed, e.message ?: ""), jarvis = true)
                    }
                    // This is reached only when the server returned an empty list.
                    if (content.isEmpty()) placeholder(getString(R.string.chat_placeholder))
                }
            }
        }
    }

    private fun messageText(m: WidgetData.Message): String {
        // For example, files ["a.pdf", "b.png"] add a line listing "a.pdf, b.png". With no files,
        // the body stands alone.
        val files = if (m.files.isEmpty()) ""
        else "\n" + getString(R.string.files_attached, m.files.joinToString(", "))
        return m.body + files
    }

    /**
     * Another app shared something at us ("Share" → Jarvis). Text becomes the draft so the
     * user can add a question, files are attached; nothing is sent without them pressing send.
     */
    private fun handleShare(i: Intent?) {
        i ?: return
        device ?: return
        if (i.action != Intent.ACTION_SEND &&
            i.action != Intent.ACTION_SEND_MULTIPLE) return
        val text = listOfNotNull(
            i.getStringExtra(Intent.EXTRA_SUBJECT),
            i.getStringExtra(Intent.EXTRA_TEXT),
        ).filter { it.isNotBlank() }.joinToString("\n").trim()
        val uris: List<Uri> = when (i.action) {
            Intent.ACTION_SEND ->
                listOfNotNull(i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            else -> i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        }
        if (text.isNotEmpty()) {
            input.setText(text)
            input.setSelection(input.length())
        }
        // attach also refuses once Twin.MAX_FILES entries exist. Shared items beyond that are dropped, with an
        // attach_max notice.
        uris.take(Twin.MAX_FILES).forEach { attach(it) }
        // The shared notice also appears when every attach was refused.
        if (text.isNotEmpty() || uris.isNotEmpty()) pending(getString(R.string.chat_shared))
        // One-shot: the same intent must not import the same items again.
        i.action = null
    }

    private fun append(who: String, text: String) = chat.append(who, text)

    private fun pending(text: String) = chat.pending(text)

    /** Send whatever is in the box — plus any attachments. */
    private fun submit() {
        val text = input.text.toString().trim()
        if (busy) return
        // Never drop a file halfway: if something is still uploading, ask the user to wait
        // instead of silently sending without it.
        if (attachments.any { it.id == null && it.failed == null }) {
            pending(getString(R.string.chat_wait_upload)); return
        }
        val ready = attachments.filter { it.id != null }
        if (text.isEmpty() && ready.isEmpty()) return

        // Files only: there is no empty bubble, just: look at this.
        val question = text.ifEmpty { getString(R.string.chat_look_attachment) }
        input.setText("")
        // For example, "Hi" with a.pdf gives "Hi\n" plus files_attached filled with "a.pdf".
        val shown = if (ready.isEmpty()) question
        else "$question\n" + getString(R.string.files_attached, ready.joinToString(", ") { it.name })
        append(getString(R.string.you), shown)
        // mapNotNull turns the nullable ids into a List<String>. ready already holds only entries
        // with an id.
        val ids = ready.mapNotNull { it.id }
        attachments.clear()
        renderFiles()
        // The first try never unlocks root. The server answers needs_unlock when it is required.
        ask(question, false, ids)
    }

    /** Offer the two ways to attach something — a file off the device, or take one now. */
    private fun chooseAttachment(anchor: View) {
        PopupMenu(this, anchor).apply {
            menu.add(0, 1, 0, getString(R.string.attach_files))
            menu.add(0, 2, 1, getString(R.string.attach_camera))
            setOnMenuItemClickListener {
                // Item 1 opens the file picker. Any other item opens the camera.
                if (it.itemId == 1) pickFiles.launch("*/*") else openCamera()
                true
            }
            show()
        }
    }

    /** The camera writes to a file first: hand a content URI to the app, never a raw bitmap blob. */
    private fun openCamera() {
        val dir = File(cacheDir, "camera").apply { mkdirs() }
        val photo = File(dir, "foto-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.files", photo)
        // TakePicture reports only true or false, so the callback reads the target URI from here.
        cameraUri = uri
        runCatching { takePhoto.launch(uri) }.onFailure {
            pending(getString(R.string.camera_unavailable))
        }
    }

    /**
     * Upload the picked file to Jarvis in the background; it is sent along with the next
     * question once it has an id.
     */
    private fun attach(uri: Uri, fallbackName: String? = null) {
        val dev = device ?: return
        // The cap counts uploading and failed entries too, not only ready ones.
        if (attachments.size >= Twin.MAX_FILES) {
            pending(getString(R.string.attach_max)); return
        }
        var name = fallbackName ?: getString(R.string.attach_default_name)
        // -1 means the provider gave no size. An unknown size passes the 100 MB check, which is
        // 104,857,600 bytes.
        var size = -1L
        // A failed query keeps the fallback name and the unknown size.
        runCatching {
            contentResolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        // At most 100 MiB per file.
        if (size > Twin.MAX_BYTES) {
            pending(getString(R.string.attach_too_big, name)); return
        }
        val type = contentResolver.getType(uri) ?: "application/octet-stream"
        val entry = Attachment(name)
        // The entry is listed before the upload starts, so it shows as "name…". The callback
        // updates this same object. If the banner tap cleared the list meanwhile, the result lands
        // on an entry no longer shown.
        attachments.add(entry)
        renderFiles()
        io.execute {
            val result = runCatching {
                contentResolver.openInputStream(uri)!!.use { Api.upload(dev, name, type, it) }
            }
            main.post {
                if (isFinishing) return@post
                result.onSuccess {
                    // optString gives "" for a missing id, so a reply without an id counts as a
                    // failed upload.
                    entry.id = it.optString("id").takeIf { id -> id.isNotEmpty() }
                    if (entry.id == null) entry.failed = getString(R.string.failed_short)
                }
                result.onFailure { entry.failed = it.message ?: getString(R.string.failed_short) }
                renderFiles()
            }
        }
    }

    /** Show what is attached — or failed — above the text box. */
    private fun renderFiles() {
        if (attachments.isEmpty()) { filesView.visibility = View.GONE; return }
        filesView.visibility = View.VISIBLE
        filesView.text = attachments.joinToString("  ·  ") {
            when {
                it.failed != null -> getString(R.string.attach_failed, it.name, it.failed)
                it.id != null -> it.name
                else -> "${it.name}…"
            }
        } + "\n" + getString(R.string.attach_tap_remove)
    }

    /**
     * A question, optionally with the ids of files the user attached (already uploaded).
     */
    private fun ask(text: String, root: Boolean, files: List<String> = emptyList()) {
        val dev = device ?: return
        // busy is cleared only in done(). While an unlock prompt or a followed run is open, it
        // stays true, which blocks new sends and history reloads.
        busy = true
        send.alpha = 0.4f
        pending(getString(R.string.thinking))
        net.execute {
            val result = runCatching { Api.ask(dev, text, "widget-chat", root = root, files = files) }
            main.post {
                if (isFinishing) return@post
                val reply = result.getOrNull()
                when {
                    result.exceptionOrNull() is Api.UpdateRequired -> {
                        Updater.showForced(this); finish()
                    }
                    reply == null -> done(getString(
                        R.string.failed_retry,
                        result.exceptionOrNull()?.message ?: getString(R.string.cant_reach)
                    ), null).also {
                        Diag.report(this, "network", "chat ask failed: ${result.exceptionOrNull()}")
                    }
                    reply.optBoolean("needs_unlock") -> {
                        pending(getString(R.string.chat_needs_root))
                        // Confirming repeats the question with root and the same file ids.
                        // Declining ends with a null question, so nothing is saved.
                        confirmRoot({ ask(text, true, files) }, { done(it, null) })
                    }
                    reply.has("run") -> {
                        append("Jarvis", reply.optString("reply"))
                        // The first reply text is shown now, and the run is polled until it
                        // reaches a final status.
                        follow(dev, reply.getString("run"), text, files)
                    }
                    else -> {
                        if (reply.optString("model") == "reminder") {
                            // Queued on net behind any pending request, and off the main thread.
                            net.execute { Reminders.sync(applicationContext, dev) }
                        }
                        done(reply.optString("reply"), text)
                    }
                }
            }
        }
    }

    private fun follow(dev: DeviceStore.Device, run: String, question: String, files: List<String> = emptyList()) {
        pending(getString(R.string.chat_checking))
        AgentChat.follow(net, main, { !isFinishing }, dev, run, "widget-chat", { steps ->
            pending(getString(R.string.chat_checking) +
                if (steps > 0) " ${getString(R.string.steps, steps)}" else "")
        }, { r, body ->
            when (r.status) {
                "done" -> {
                    // done() runs before the phone actions, so send is enabled again even while
                    // they execute.
                    done(r.result.ifEmpty { getString(R.string.done_dot) }, question)
                    val phone = PhoneActions.runAll(
                        this,
                        body?.optJSONArray("actions"),
                        isAdmin = true
                    )
                    if (phone.isNotEmpty()) append(getString(R.string.phone_short), phone)
                }
                "locked" -> {
                    pending(getString(R.string.root_expired))
                    confirmRoot({ ask(question, true, files) }, { done(it, null) })
                }
                else -> done(getString(
                    if (r.status == "stopped") R.string.server_task_stopped else R.string.server_task_failed,
                    r.error
                ), null)
            }
        }, { done(getString(R.string.chat_too_long), null) })
    }

    /**
     * A null question marks a failure or a refusal. Only a real answer is saved as an exchange.
     */
    private fun done(answer: String, question: String?) {
        append("Jarvis", answer)
        // Save the exchange under the shared "widget-chat" conversation.
        if (question != null) Widgets.saveExchange(this, "widget-chat", question, answer)
        send.alpha = 1f
        busy = false
    }

    override fun onDestroy() {
        // shutdownNow interrupts requests still running. Callbacks already posted check
        // isFinishing.
        net.shutdownNow(); io.shutdownNow(); super.onDestroy()
    }

    companion object {
        /**
         * The number of messages fetched when loading history.
         */
        const val HISTORY = 30
    }
}
