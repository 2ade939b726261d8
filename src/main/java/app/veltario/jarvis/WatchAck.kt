package app.veltario.jarvis

import androidx.annotation.StringRes

/**
 * The watch's answer to an item pushed to it ("/jarvis/push-ack" with `{shown}`): whether it
 * could show the item. A watch whose notifications for Jarvis are turned off still takes the
 * item but shows nothing, and says so.
 */
object WatchAck {

    /** One ack, stamped with the phone's clock when it arrived. */
    data class Ack(val at: Long, val shown: Boolean)

    /** True only for an ack that says the watch couldn't show the item; no ack proves nothing. */
    fun blocked(ack: Ack?): Boolean = ack != null && !ack.shown

    /** What the test buzz tells the user: shown, blocked, or sent with no answer yet. */
    @StringRes
    fun message(ack: Ack?): Int = when {
        ack == null -> R.string.wp_test_sent
        blocked(ack) -> R.string.wp_watch_notifs_off
        else -> R.string.wp_test_shown
    }
}
