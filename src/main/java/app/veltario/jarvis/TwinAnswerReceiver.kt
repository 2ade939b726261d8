package app.veltario.jarvis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Answers a Twin question from the notification's own buttons, without
 * opening the app. The network call runs off the main thread under goAsync,
 * and the outcome is shown through TwinNotify.answered.
 */
class TwinAnswerReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_N = "n"
        const val EXTRA_LABEL = "label"
        const val EXTRA_NOTIF = "notif"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val n = intent.getIntExtra(EXTRA_N, -1)
        // A missing extra reads as -1, so it is dropped here along with any number outside 1..9,
        // before goAsync or any network work.
        if (n !in 1..9) return
        val label = intent.getStringExtra(EXTRA_LABEL).orEmpty()
        // 0 means there is no notification to update, and the outcome is then computed but never
        // shown.
        val notif = intent.getIntExtra(EXTRA_NOTIF, 0)
        // goAsync keeps the broadcast alive past onReceive; the finally below calls finish on
        // every path, including a throw.
        val pending = goAsync()

        Thread {
            try {
                val dev = DeviceStore(context).load()
                // Null means no device is stored. runCatching turns a thrown call into a failed
                // Result instead of escaping the thread.
                val outcome = dev?.let { runCatching { Api.twinAnswer(it, id, n) } }
                val result = when {
                    outcome == null -> context.getString(R.string.failed_short)
                    outcome.isSuccess -> context.getString(R.string.tw_answer_sent, label)
                    else -> {
                        // Only Api.Failure carries a status and code; any other exception gets the
                        // generic short message.
                        val err = outcome.exceptionOrNull() as? Api.Failure
                        // A question that is gone before this tap landed gets
                        // its own message rather than the server's.
                        if (err != null && Twin.why(err.status, err.code) == Twin.Why.GONE)
                            context.getString(R.string.tw_err_gone)
                        else err?.message ?: context.getString(R.string.failed_short)
                    }
                }
                if (notif != 0) TwinNotify.answered(context, notif, result)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
