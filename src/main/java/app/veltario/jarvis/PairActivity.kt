/*
 * Pairs this phone with a Jarvis account from a login, password and six-digit code, then hands off
 * to setup. The request runs on the single-thread executor, and results return to the UI through
 * the main-looper handler. On success the returned device id and secret are saved, widgets, sync
 * and approval services are started, and SetupActivity opens. The forget button undoes pairing
 * locally by clearing stored credentials, stopping the live and approval services and clearing
 * widgets.
 */
package app.veltario.jarvis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.Executors

class PairActivity : Activity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair)
        // Insets go to the layout's first child when the content view is a ViewGroup, otherwise to
        // the content view itself.
        findViewById<View>(android.R.id.content)?.let { root ->
            val target = (root as? ViewGroup)?.getChildAt(0) ?: root
            EdgeToEdgeHelper.apply(this, target, content = target, maxWidthDp = 640)
        }

        val login = findViewById<EditText>(R.id.login)
        val password = findViewById<EditText>(R.id.password)
        val code = findViewById<EditText>(R.id.code)
        val status = findViewById<TextView>(R.id.status)
        val pair = findViewById<Button>(R.id.pair)

        pair.setOnClickListener {
            val l = login.text.toString().trim().lowercase()
            val p = password.text.toString()
            val c = code.text.toString().trim()
            // Only the code must be exactly six digits after trimming, so "123456" passes while
            // "12345" or "12a456" shows the fill-in hint.
            if (l.isEmpty() || p.isEmpty() || !c.matches(Regex("\\d{6}"))) {
                status.text = getString(R.string.pair_fill)
                return@setOnClickListener
            }
            // The button stays disabled during the request so a second tap can't send another
            // pairing call; only the failure path re-enables it.
            pair.isEnabled = false
            status.text = getString(R.string.pair_pairing)
            // Capitalized manufacturer plus model, cut to 60 characters.
            val name = (Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + Build.MODEL)
                .take(60)
            io.execute {
                try {
                    val r = Api.pair(l, p, c, name)
                    // Credentials are saved on the worker thread before the main-thread follow-ups
                    // are posted.
                    DeviceStore(this).save(r.getString("device_id"), r.getString("device_secret"))
                    main.post {
                        Widgets.updateAll(this)
                        Diag.sendPending(this)
                        SyncWorker.schedule(this)
                        ApprovalService.start(this)
                        startActivity(Intent(this, SetupActivity::class.java))
                        finish()
                    }
                } catch (e: Exception) {
                    main.post {
                        pair.isEnabled = true
                        // Falls back to the cant_reach text when the exception carries no message.
                        status.text = getString(R.string.failed_reason, e.message ?: getString(R.string.cant_reach))
                    }
                }
            }
        }

        findViewById<View>(R.id.forget).setOnClickListener {
            DeviceStore(this).forget()
            startService(Intent(this, LiveService::class.java).setAction("app.veltario.jarvis.LIVE_STOP"))
            ApprovalService.stop(this)
            Widgets.clear(this)
            status.text = getString(R.string.pair_forgotten)
        }
    }

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    override fun onDestroy() {
        io.shutdown()
        super.onDestroy()
    }
}
