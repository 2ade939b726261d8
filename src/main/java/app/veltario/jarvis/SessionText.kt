package app.veltario.jarvis

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ReplacementSpan
import android.text.style.TypefaceSpan

/** Turns the hidden ranges reported by SessionParity into inline chips. */
object SessionText {

    /** Replace every hidden value in a rendered bubble with its chip, in place. */
    fun chips(ctx: Context, text: CharSequence, onTerm: Boolean = false): CharSequence {
        val hidden = SessionParity.hidden(text)
        if (hidden.isEmpty()) return text
        val out = SpannableStringBuilder(text)
        for ((r, kind) in hidden.asReversed()) {        // back-to-front keeps earlier indices valid
            val label = kindLabel(ctx, kind)
            // The range is inclusive, hence last + 1; the span then covers only the label's
            // length.
            out.replace(r.first, r.last + 1, label)
            out.setSpan(Chip(ctx, onTerm), r.first, r.first + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }

    fun kindLabel(ctx: Context, kind: String): String {
        // Known kinds map to localised labels; anything else is shown verbatim.
        // lowercase() ignores the device locale, so matching is case-insensitive the same way
        // everywhere.
        return when (kind.lowercase()) {
            "token" -> ctx.getString(R.string.spx_hk_token)
            "key" -> ctx.getString(R.string.spx_hk_key)
            "password" -> ctx.getString(R.string.spx_hk_password)
            "secret" -> ctx.getString(R.string.spx_hk_secret)
            "private key" -> ctx.getString(R.string.spx_hk_private_key)
            else -> kind
        }
    }

    /** Rounded background for terminal-style output. */
    fun term(ctx: Context): GradientDrawable = GradientDrawable().apply {
        val d = ctx.resources.displayMetrics.density
        setColor(ctx.getColor(R.color.p_term))
        cornerRadius = 10 * d
    }

    /** Sets a monospace span from start to the end of sb. */
    fun mono(sb: SpannableStringBuilder, start: Int) {
        sb.setSpan(TypefaceSpan("monospace"), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Inline rounded chip drawn in place of a hidden value. */
    class Chip(ctx: Context, private val onTerm: Boolean) : ReplacementSpan() {
        private val d = ctx.resources.displayMetrics.density
        private val bg = ctx.getColor(if (onTerm) R.color.p_secret_bg else R.color.p_warn_soft)
        private val fg = ctx.getColor(if (onTerm) R.color.p_secret_text else R.color.p_warn_text)
        private val pad = 6 * d

        override fun getSize(
            paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?
        ): Int = (paint.measureText("● ") * 0.8f + paint.measureText(text, start, end) * 0.9f + 2 * pad).toInt()

        override fun draw(
            c: Canvas, text: CharSequence, start: Int, end: Int, x: Float,
            top: Int, y: Int, bottom: Int, paint: Paint
        ) {
            val sizeOfOld = paint.textSize
            val colorOfOld = paint.color
            // Uses the same width that getSize reserved, so the background fills exactly that
            // slot.
            val w = getSize(paint, text, start, end, null)

            paint.color = bg
            // The background reaches one dp past the font's ascent and descent.
            val ascent = y + paint.ascent() - d
            val descent = y + paint.descent() + d
            c.drawRoundRect(RectF(x, ascent, x + w, descent), 6f * d, 6f * d, paint)

            paint.color = fg
            paint.textSize = sizeOfOld * 0.9f
            c.drawText("● ", x + pad, y.toFloat(), paint)
            c.drawText(text, start, end, x + pad + paint.measureText("● "), y.toFloat(), paint)

            // The paint is shared with the surrounding text, so its size and colour must be
            // restored.
            paint.textSize = sizeOfOld
            paint.color = colorOfOld
        }
    }
}
