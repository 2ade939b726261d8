package app.veltario.jarvis

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.graphics.Typeface
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

/**
 * The transcript of a chat panel, drawn as one text in [log] inside [scroll]: each message under
 * its speaker's name, Jarvis's side read as Markdown. Below the messages sits at most one
 * pending line ("Thinking…", a notice), which the next message or pending line replaces.
 */
class ChatLog(private val log: TextView, private val scroll: ScrollView) {

    /** The messages so far, without the pending line or the placeholder. */
    val content = SpannableStringBuilder()
    private var pending: CharSequence? = null
    private var placeholder: CharSequence? = null

    fun isEmpty() = content.isEmpty()

    /**
     * Adds a message without redrawing. [jarvis] marks the answering side (Jarvis or an agent):
     * its text is Markdown, and its name is drawn in the accent colour.
     */
    fun add(who: String, text: String, jarvis: Boolean = true) {
        if (content.isNotEmpty()) content.append("\n\n")
        val start = content.length
        content.append(who)
        content.setSpan(StyleSpan(Typeface.BOLD), start, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val color = log.context.getColor(if (jarvis) R.color.p_accent_text else R.color.p_muted)
        content.setSpan(ForegroundColorSpan(color), start, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        content.append("\n").append(if (jarvis) Markdown.render(text) else text)
    }

    /** Adds a message, drops the pending line, and shows the end of the log. */
    fun append(who: String, text: String, jarvis: Boolean = true) {
        add(who, text, jarvis)
        pending = null
        show()
    }

    /** A one-line note in [color] between messages, e.g. "Run started". Drawn on the next show. */
    fun appendNote(text: String, color: Int) {
        if (content.isNotEmpty()) content.append("\n\n")
        val start = content.length
        content.append(text)
        content.setSpan(ForegroundColorSpan(color), start, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Shows [text] as the pending line, replacing any earlier one. */
    fun pending(text: String) {
        pending = text
        show()
    }

    fun clearPending() {
        pending = null
        show()
    }

    /** What an empty log shows instead of messages. */
    fun placeholder(text: String) {
        placeholder = text
    }

    /** Starts over: [build] adds the messages afresh, then the log is drawn once. */
    fun reset(build: ChatLog.() -> Unit) {
        content.clear()
        content.clearSpans()
        pending = null
        placeholder = null
        build()
        show()
    }

    /** Draws the log and scrolls to its end. */
    fun show() {
        val out = SpannableStringBuilder(content)
        if (content.isEmpty()) placeholder?.let { muted(out, it) }
        pending?.let {
            if (out.isNotEmpty()) out.append("\n\n")
            muted(out, it)
        }
        log.text = out
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun muted(out: SpannableStringBuilder, text: CharSequence) {
        val start = out.length
        out.append(text)
        out.setSpan(ForegroundColorSpan(log.context.getColor(R.color.p_muted)), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
