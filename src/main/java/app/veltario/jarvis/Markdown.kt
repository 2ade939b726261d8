package app.veltario.jarvis

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan

/**
 * A deliberately tiny Markdown reader for text the server may send.
 *
 * Supported inline: **bold**, __bold__, *italic*, _italic_, `code`, ~~strike~~, and
 * links, which keep their label and drop their URL.
 *
 * Per line: headings are stripped of their marker and made bold, list bullets become
 * a bullet character, blockquote markers are stripped, and lines inside fenced code
 * blocks are kept verbatim as code. Everything else is left exactly as it came.
 */
object Markdown {

    enum class Style { BOLD, ITALIC, CODE, STRIKE }

    /**
     * Line breaks are their own runs with no styles; every other run carries the full set of
     * styles in effect.
     */
    data class Run(val text: String, val styles: Set<Style>)

    /**
     * One pattern for all inline markers. Matches are taken left to right; the text
     * inside a span is read again for nested markers, except inside code.
     */
    private val INLINE = Regex(
        "\\*\\*(.+?)\\*\\*(?!\\*)" +            // 1 bold
            "|__(.+?)__(?!_)" +                 // 2 bold, underscore form
            "|~~(.+?)~~" +                      // 3 strike
            "|`([^`]+)`" +                      // 4 code — never formats what is inside
            "|\\[([^\\]]+)]\\(([^)\\s]+)\\)" +  // 5,6 a link keeps its label and drops its URL
            "|(?<![\\w*])\\*(?!\\s)(.+?)(?<![\\s*])\\*(?![\\w*])" +   // 7 italic
            "|(?<![\\w_])_(?!\\s)(.+?)(?<![\\s_])_(?![\\w_])",        // 8 italic, underscore form
    )

    /**
     * Up to three leading spaces and one to six hashes; whitespace must follow, so "#tag" is left
     * alone.
     */
    private val HEADING = Regex("^\\s{0,3}#{1,6}\\s+")
    private val BULLET = Regex("^(\\s*)[-*+]\\s+")
    private val QUOTE = Regex("^\\s{0,3}>\\s?")

    /** Parse into runs, keeping line breaks as plain runs between them. */
    fun parse(text: String): List<Run> {
        val out = ArrayList<Run>()
        var first = true
        var fenced = false
        /**
         * CRLF is normalised first so no stray "\r" ends up in a run.
         */
        for (line in text.replace("\r\n", "\n").split("\n")) {
            // Fence lines produce no text and no line break; an unclosed fence makes every later
            // line code.
            if (line.trimStart().startsWith("```")) {
                fenced = !fenced
                continue
            }
            // The break goes before each line but the first, so the output never ends in a newline
            // run.
            if (!first) out += Run("\n", emptySet())
            first = false

            if (fenced) {
                // Empty code lines add no run, yet the break runs around them keep the blank line.
                if (line.isNotEmpty()) out += Run(line, setOf(Style.CODE))
                continue
            }
            var body = line
            var base = emptySet<Style>()

            // Heading, bullet and quote are stripped in that order: "## - a" becomes a bold "• a".
            HEADING.find(body)?.let {
                body = body.substring(it.range.last + 1)
                base = setOf(Style.BOLD)
            }
            BULLET.find(body)?.let {
                // Indentation is kept: "  - item" becomes "  • item".
                body = "${it.groupValues[1]}\u2022 ${body.substring(it.range.last + 1)}"
            }
            QUOTE.find(body)?.let { body = body.substring(it.range.last + 1) }

            inline(body, base, out)
        }
        return out
    }

    /**
     * `base` carries whatever an enclosing construct already put on the text — a
     * bold heading, say — so that nested markers ADD to it instead of replacing it.
     * Without this, a link inside a bold heading would drop the bold.
     */
    private fun inline(line: String, base: Set<Style>, out: MutableList<Run>) {
        var i = 0
        for (m in INLINE.findAll(line)) {
            if (m.range.first < i) continue
            if (m.range.first > i) out += Run(line.substring(i, m.range.first), base)

            val g = m.groups
            when {
                // Nested markers add to the base: "**see [docs](u)**" gives bold "see " and bold
                // "docs".
                g[1] != null -> inline(g[1]!!.value, base + Style.BOLD, out)
                g[2] != null -> inline(g[2]!!.value, base + Style.BOLD, out)
                g[3] != null -> inline(g[3]!!.value, base + Style.STRIKE, out)
                // Code is not read again, so markers inside it stay literal.
                g[4] != null -> out += Run(g[4]!!.value, base + Style.CODE)
                // Group 6, the URL, is never emitted.
                g[5] != null -> inline(g[5]!!.value, base, out)      // link label; URL dropped
                g[7] != null -> inline(g[7]!!.value, base + Style.ITALIC, out)
                g[8] != null -> inline(g[8]!!.value, base + Style.ITALIC, out)
            }
            i = m.range.last + 1
        }
        if (i < line.length) out += Run(line.substring(i), base)
    }

    /** The text with no markers — for anything that cannot carry a SpannableString. */
    fun plain(text: String): String = parse(text).joinToString("") { it.text }

    /** Rendered for a TextView, with one span per style on each non-empty run. */
    fun render(text: String): CharSequence {
        val sb = SpannableStringBuilder()
        for (run in parse(text)) {
            val start = sb.length
            sb.append(run.text)
            val end = sb.length
            // Empty runs are skipped because a zero-length SPAN_EXCLUSIVE_EXCLUSIVE span is
            // rejected.
            if (end == start) continue
            for (s in run.styles) {
                // A fresh span object per run; setting one instance again would move it instead of
                // adding it.
                val span: CharacterStyle = when (s) {
                    Style.BOLD -> StyleSpan(Typeface.BOLD)
                    Style.ITALIC -> StyleSpan(Typeface.ITALIC)
                    Style.CODE -> TypefaceSpan("monospace")
                    Style.STRIKE -> StrikethroughSpan()
                }
                sb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return sb
    }
}
