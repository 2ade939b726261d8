package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.util.concurrent.Executors

/**
 * The talk panel the talk widget opens: it listens at once, asks Jarvis on the talk widget's own
 * thread, shows the reply and speaks it. The exchange is kept for the talk widget.
 */
class TalkActivity : FragmentActivity() {

    private lateinit var heard: TextView
    private lateinit var reply: TextView
    private lateinit var status: TextView
    private var device: DeviceStore.Device? = null
    /** True from a question until its reply is spoken or has failed; the mic waits for it. */
    private var busy = false
    /** Questions, run polling and speech run on one thread, in order. */
    private val net = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null

    private val listener =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val text = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()?.trim().orEmpty()
            // A cancelled or empty recognition asks nothing.
            if (text.isEmpty()) status.setText(R.string.talk_not_heard) else ask(text, false)
        }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Updater.blockIfForced(this)) { finish(); return }
        setContentView(R.layout.panel_talk)
        dockAsPanel()
        heard = findViewById(R.id.heard)
        reply = findViewById(R.id.reply)
        status = findViewById(R.id.status)
        findViewById<View>(R.id.close).setOnClickListener { finish() }
        findViewById<View>(R.id.mic).setOnClickListener { listen() }

        // The widget opens this panel only when paired, but the device may have been forgotten
        // since.
        device = DeviceStore(this).load() ?: run {
            startActivity(OpenActivity.intent(this, "chat")); finish(); return
        }
        // The widget tap means "I want to speak": listen right away, but not again on a rotation.
        if (savedInstanceState == null) listen()
    }

    private fun listen() {
        if (busy) return
        player?.release(); player = null
        status.setText(R.string.talk_listening)
        runCatching {
            listener.launch(
                Lang.bilingual(
                    this,
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk_speak_now)),
                ),
            )
        }.onFailure { status.setText(R.string.talk_no_recognizer) }
    }

    /** Asks the heard phrase; [root] only after the user confirmed the unlock. */
    private fun ask(text: String, root: Boolean) {
        val dev = device ?: return
        busy = true
        heard.text = text
        reply.text = ""
        status.setText(R.string.talk_answering)
        net.execute {
            val r = runCatching { Api.ask(dev, text, THREAD, root) }
            main.post {
                if (isFinishing) return@post
                val res = r.getOrNull()
                val err = r.exceptionOrNull()
                when {
                    err is Api.UpdateRequired -> { Updater.showForced(this); finish() }
                    res == null -> failed(getString(R.string.talk_network, err?.message ?: getString(R.string.cant_reach)))
                    res.optBoolean("needs_unlock") && !root -> {
                        status.setText(R.string.talk_needs_root)
                        confirmRoot({ ask(text, true) }, { failed(it) })
                    }
                    res.optBoolean("needs_unlock") -> failed(getString(R.string.root_not_open))
                    res.optString("run").isNotEmpty() -> {
                        // Work was started: its first words now, the result once the run ends.
                        reply.text = Markdown.render(res.optString("reply"))
                        follow(dev, text, res.getString("run"))
                    }
                    else -> answer(text, res.optString("reply").ifEmpty { getString(R.string.done_dot) })
                }
            }
        }
    }

    private fun follow(dev: DeviceStore.Device, question: String, run: String) {
        status.setText(R.string.talk_checking)
        AgentChat.follow(net, main, { !isFinishing }, dev, run, THREAD, { steps ->
            status.text = getString(R.string.talk_checking) +
                if (steps > 0) " " + getString(R.string.steps, steps) else ""
        }, { r, _ ->
            when (r.status) {
                "done" -> answer(question, r.result.ifEmpty { getString(R.string.done_dot) })
                else -> failed(getString(
                    if (r.status == "stopped") R.string.server_task_stopped else R.string.server_task_failed,
                    r.error,
                ))
            }
        }, { failed(getString(R.string.talk_will_check)) })
    }

    /** Shows the answer, keeps the exchange for the talk widget and speaks the answer. */
    private fun answer(question: String, text: String) {
        val dev = device ?: return
        reply.text = Markdown.render(text)
        Widgets.saveExchange(this, THREAD, question, text)
        net.execute {
            val s = runCatching { Api.speech(dev, spokenSummary(text)) }
            main.post {
                if (isFinishing) return@post
                busy = false
                val played = s.getOrNull()?.let { runCatching { play(it) }.isSuccess } ?: false
                status.setText(if (played) R.string.talk_tap_again else R.string.talk_voice_unavailable)
            }
        }
    }

    /** The audio goes through a cache file: MediaPlayer takes a path, not bytes. */
    private fun play(speech: Api.Speech) {
        val file = File(cacheDir, "talk.${speech.ext}").apply { writeBytes(speech.bytes) }
        player?.release()
        player = MediaPlayer().apply {
            setDataSource(file.path)
            prepare()
            start()
        }
    }

    private fun failed(text: String) {
        busy = false
        status.text = text
    }

    override fun onDestroy() {
        net.shutdownNow()
        player?.release()
        super.onDestroy()
    }

    companion object {
        /** The talk widget's own conversation, apart from the chat's. */
        const val THREAD = "widget-bicara"
    }
}
