/*
 * Shows one pending Jarvis approval and sends the user's approve or deny decision back. onCreate
 * binds the views, loads the stored device and calls load. load resets the screen, takes an id
 * from a link or an extra, and fetches it on one background thread. Results return through the
 * main-thread Handler and end in show, message or gone. From the shown card, the choice, approve
 * and deny views lead through confirm to decide, which posts the server's answer and schedules
 * close. The fields loading, current, busy and deadline are shared across these steps so that
 * stale fetches, timers and repeated taps are dropped.
 */
package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.veltario.jarvis.Approvals.Approval
import app.veltario.jarvis.DeviceStore.Device
import java.time.ZoneId
import java.util.concurrent.Executors

/**
 * Approve or deny an authorization Jarvis asked for, opened from a notification or an
 * approval link.
 */
class ApproveActivity : FragmentActivity() {

    companion object {
        /**
         * Carries the approval id when the screen is opened without a link; load keeps it only if
         * Approvals.validId accepts it.
         */
        const val EXTRA_ID = "approval_id"
    }

    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var detail: TextView
    private lateinit var timer: TextView
    private lateinit var match: View
    private lateinit var details: View
    private lateinit var rows: List<View>
    private lateinit var browser: TextView
    private lateinit var from: TextView
    private lateinit var asksRow: View
    private lateinit var choiceViews: List<TextView>
    private lateinit var approve: TextView
    private lateinit var deny: TextView
    private lateinit var status: TextView

    /**
     * A single thread, so fetches and decisions run one after another; each result is handed back
     * through main before any view is touched.
     */
    private val net = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private var device: Device? = null
    /**
     * The approval on screen; it is null while loading and after a message or gone, which stops
     * the countdown on its next tick.
     */
    private var current: Approval? = null
    /**
     * True from sending a decision until its answer arrives; confirm, deny and onNewIntent check
     * it, so no second decision or new load starts meanwhile.
     */
    private var busy = false
    /**
     * Wall-clock milliseconds at which the shown approval expires, set in show from expiresIn.
     */
    private var deadline = 0L
    /** The id whose fetch is the latest; an earlier fetch's result is dropped. */
    private var loading: String? = null
    /** Closes the screen a moment after a decision. */
    private val close = Runnable { if (!isFinishing) finish() }

    override fun attachBaseContext(base: Context) = super.attachBaseContext(Lang.wrap(base))

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.panel_approve)
        edgeToEdge()

        title = findViewById(R.id.ap_title)
        subtitle = findViewById(R.id.ap_subtitle)
        detail = findViewById(R.id.ap_detail)
        timer = findViewById(R.id.ap_timer)
        match = findViewById(R.id.ap_match)
        details = findViewById(R.id.ap_details)
        rows = listOf(findViewById(R.id.ap_row_browser), findViewById(R.id.ap_row_from))
        browser = findViewById(R.id.ap_browser)
        from = findViewById(R.id.ap_from)
        asksRow = findViewById(R.id.ap_row_asks)
        choiceViews = listOf(
            findViewById(R.id.ap_choice1),
            findViewById(R.id.ap_choice2),
            findViewById(R.id.ap_choice3),
        )
        approve = findViewById(R.id.ap_approve)
        deny = findViewById(R.id.ap_deny)
        status = findViewById(R.id.ap_status)

        findViewById<View>(R.id.close).setOnClickListener { finish() }

        device = DeviceStore(this).load()
        if (device == null) {
            // No stored device, so nothing can be answered from here.
            startActivity(OpenActivity.intent(this, "chat"))
            finish()
            return
        }
        // Later intents to the running screen arrive through onNewIntent instead.
        load(intent)
    }

    private fun edgeToEdge() {
        val root = findViewById<View>(R.id.ap_root)
        EdgeToEdgeHelper.apply(
            this,
            root,
            findViewById(R.id.ap_header),
            findViewById(R.id.ap_footer),
            true,
            false,
            root,
            640,
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored even while busy, so getIntent returns the newest intent; a new intent that
        // arrives during a decision is never loaded.
        setIntent(intent)
        if (!busy) load(intent)
    }

    /** False only for an explicit intent to this screen without data, i.e. not opened via a link. */
    private fun viaLink(i: Intent): Boolean =
        i.data != null || i.component?.className != ApproveActivity::class.java.name

    /**
     * The screen is reset before fetching, so a timer, a pending close or actions left from an
     * earlier approval cannot act on the new one.
     */
    private fun load(intent: Intent) {
        val device = device ?: return
        val viaLink = viaLink(intent)
        // A link gives its id through Approvals.idFromLink; otherwise an extra that fails validId
        // becomes null and shows the unknown-approval note.
        val id = if (viaLink) {
            Approvals.idFromLink(intent.dataString)
        } else {
            intent.getStringExtra(EXTRA_ID)?.takeIf(Approvals::validId)
        }

        // Reset happens before the id check, so even an unknown id clears the previous approval's
        // timer, pending close and buttons.
        main.removeCallbacks(countdown)
        main.removeCallbacks(close)
        current = null
        // Recorded before the fetch starts; the posted result compares against it, so only the
        // newest request updates the screen.
        loading = id
        showActions(null)
        // A decision disabled the buttons, and a gone or decided approval left them so.
        setEnabled(true)
        title.text = getString(R.string.approval_title)
        status.text = ""

        if (id == null) {
            message(getString(R.string.approval_unknown))
            return
        }

        message(getString(R.string.approval_loading))
        net.execute {
            val outcome = runCatching {
                val json = Api.approval(device, id)
                // Accepts either a response wrapping the fields in an "approval" object or one
                // holding them at the top level.
                Approvals.parse(json.optJSONObject("approval") ?: json)
            }
            main.post {
                // The activity may have closed, or another approval been opened, while the
                // request ran.
                if (isFinishing || id != loading) return@post
                val approval = outcome.getOrNull()
                val error = outcome.exceptionOrNull()
                // The order matters: a forced update wins, 404 and 410 count as gone, other errors
                // show their text, and a null parse also counts as gone.
                when {
                    error is Api.UpdateRequired -> {
                        Updater.showForced(this)
                        finish()
                    }
                    error is Api.Failure && error.status == 404 -> gone(id)
                    error is Api.Failure && error.status == 410 -> gone(id)
                    error != null -> message(getString(R.string.cant_reach_jarvis, error.message ?: ""))
                    approval == null -> gone(id)
                    // When Approvals.allowed rejects this approval for the way it was opened, the
                    // title still shows, but the card holds only a note; the buttons stay hidden
                    // from showActions(null).
                    !Approvals.allowed(approval, viaLink) -> {
                        title.text = getString(Approvals.titleRes(approval))
                        message(getString(R.string.approval_login_only_notification))
                    }
                    else -> show(approval)
                }
            }
        }
    }

    private fun show(a: Approval) {
        current = a
        // Example: expiresIn 90 sets the deadline 90000 ms from now.
        deadline = System.currentTimeMillis() + a.expiresIn * 1000L
        title.text = getString(Approvals.titleRes(a))
        showActions(a)
        timer.text = leftText(a.expiresIn)
        timer.visibility = if (a.expiresIn > 0) View.VISIBLE else View.GONE
        // With expiresIn of zero or less there is no timer and no countdown, so the approval never
        // expires on screen.
        if (a.expiresIn > 0) main.postDelayed(countdown, 1000)
    }

    private val countdown = object : Runnable {
        override fun run() {
            val a = current ?: return
            // Integer division truncates, so 1500 ms left gives 1 and 900 ms gives 0, which ends
            // the approval through gone.
            val left = ((deadline - System.currentTimeMillis()) / 1000).toInt()
            if (left <= 0) {
                gone(a.id)
            } else {
                timer.text = leftText(left)
                main.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Example: 125 seconds passes 2 and 5 to the approval_left string.
     */
    private fun leftText(seconds: Int): String =
        getString(R.string.approval_left, seconds / 60, seconds % 60)

    private fun fill(a: Approval) {
        // An empty clock result leaves time null, so no time part is added.
        val time = Approvals.clock(a.createdAt, ZoneId.systemDefault(), getString(R.string.time_pattern))
            .takeIf { it.isNotEmpty() }
            ?.let { getString(R.string.approval_at, it) }
        // Blank parts are dropped; with both present, the text is "IP" and the address, a dot,
        // then the time; with neither, origin is empty and its row hides.
        val origin = listOf(a.ip.takeIf { it.isNotBlank() }?.let { "IP $it" }, time)
            .filterNotNull()
            .joinToString(" · ")

        browser.text = a.agent
        from.text = origin
        // rows[0] is the browser row and rows[1] the origin row.
        rows[0].visibility = if (a.agent.isBlank()) View.GONE else View.VISIBLE
        rows[1].visibility = if (origin.isBlank()) View.GONE else View.VISIBLE
        asksRow.visibility = if (a.remember) View.VISIBLE else View.GONE
    }

    /** Replace the card with a note. No decision can be taken from one of these. */
    private fun message(text: String) {
        // Buttons are left as they are; callers hide them first through showActions(null) or by
        // the reset in load.
        detail.text = text
        detail.visibility = View.VISIBLE
        rows.forEach { it.visibility = View.GONE }
        asksRow.visibility = View.GONE
        details.visibility = View.VISIBLE
        timer.visibility = View.GONE
        subtitle.visibility = View.GONE
    }

    private fun showActions(a: Approval?) {
        // A login approval shows match and hides approve, so it is answered by tapping a choice
        // number; any approval can be denied.
        val login = a?.isLogin == true
        match.visibility = if (login) View.VISIBLE else View.GONE
        approve.visibility = if (a != null && !login) View.VISIBLE else View.GONE
        deny.visibility = if (a != null) View.VISIBLE else View.GONE
        // With null, only match and the buttons are hidden; the card is left for message to fill.
        if (a == null) return

        detail.visibility = View.GONE
        fill(a)
        subtitle.text = getString(if (login) R.string.approval_login_hint else R.string.approval_unlock_hint)
        subtitle.visibility = View.VISIBLE

        // At most three choices are shown and views without a choice are hidden; listeners are
        // replaced on each call, so no click still targets an earlier approval.
        choiceViews.forEachIndexed { i, view ->
            val number = a.choices.getOrNull(i)
            view.visibility = if (number != null) View.VISIBLE else View.GONE
            view.text = number?.toString().orEmpty()
            view.setOnClickListener { if (number != null) confirm(a, number) }
        }
        approve.setOnClickListener { confirm(a, null) }
        // Denying is sent at once, without the confirmRoot step.
        deny.setOnClickListener { if (!busy) decide(a, false, null) }
    }

    /** Releasing an approval is confirmed through [confirmRoot] before it is sent. */
    private fun confirm(a: Approval, number: Int?) {
        if (busy) return
        // The first callback sends the approval with the chosen number, and the second writes
        // confirmRoot's text into status; the subtitle joins agent and IP, or reads "Jarvis" when
        // both are blank.
        confirmRoot(
            { decide(a, true, number) },
            { status.text = it },
            getString(if (a.isLogin) R.string.approval_confirm_login else R.string.approval_unlock_title),
            listOf(a.agent, a.ip)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
                .ifEmpty { "Jarvis" },
            getString(R.string.approval_not_approved),
        )
    }

    private fun decide(a: Approval, approved: Boolean, number: Int?) {
        val device = device ?: return
        // Set before the request, so taps during sending are ignored and buttons look dimmed.
        busy = true
        setEnabled(false)
        status.text = getString(R.string.sending)
        net.execute {
            val outcome = runCatching { Api.decide(device, a.id, approved, number) }
            main.post {
                if (isFinishing) return@post
                busy = false
                val error = outcome.exceptionOrNull()
                when {
                    error is Api.UpdateRequired -> {
                        Updater.showForced(this)
                        finish()
                    }
                    error is Api.Failure && error.status in setOf(404, 410) -> gone(a.id)
                    error != null -> {
                        // busy is already cleared, so enabling the buttons allows a retry of the
                        // same approval.
                        setEnabled(true)
                        status.text = getString(R.string.failed_retry, error.message ?: getString(R.string.cant_reach))
                    }
                    else -> {
                        // Only a response status of "approved" counts as released; an approve that
                        // is not released shows the mismatch text instead.
                        val released = outcome.getOrNull()?.optString("status") == "approved"
                        main.removeCallbacks(countdown)
                        Notifier.cancelApproval(this, a.id)
                        showActions(null)
                        status.text = when {
                            released && a.isLogin -> getString(R.string.approval_ok_login)
                            released -> getString(R.string.approval_ok_root)
                            approved -> getString(R.string.approval_mismatch)
                            else -> getString(R.string.approval_denied)
                        }
                        // Closes 1200 ms later unless load removes this because another approval
                        // was opened first.
                        main.postDelayed(close, 1200)
                    }
                }
            }
        }
    }

    private fun setEnabled(on: Boolean) {
        (choiceViews + approve + deny).forEach { it.isEnabled = on; it.alpha = if (on) 1f else 0.5f }
    }

    private fun gone(id: String) {
        main.removeCallbacks(countdown)
        current = null
        showActions(null)
        Notifier.cancelApproval(this, id)
        message(getString(R.string.approval_gone))
        // Clears text such as "sending" left over from a decision.
        status.text = ""
    }

    override fun onDestroy() {
        // A request still running may post later; the isFinishing checks in the posted blocks make
        // such a late result do nothing.
        main.removeCallbacksAndMessages(null)
        net.shutdownNow()
        super.onDestroy()
    }
}
