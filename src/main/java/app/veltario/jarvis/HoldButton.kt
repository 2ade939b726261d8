package app.veltario.jarvis

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button

/**
 * A button for actions too heavy for a tap: it fires only once held for [holdMs], filling from
 * the left while held. A release before that calls [onEarly] (the caller says "hold it"); once
 * fired it stays fired until [reset], so one hold can never act twice.
 */
@SuppressLint("ViewConstructor")
class HoldButton(context: Context, holdMs: Long = SessionParity.HoldProgress.HOLD_MS) :
    Button(context, null, 0, R.style.JarvisButton_Danger) {

    private val progress = SessionParity.HoldProgress(holdMs)
    private val fill = Paint().apply { color = context.getColor(R.color.p_scrim) }
    /** A fraction to draw instead of the live one, for a screen drawn from saved state. */
    private var preview: Float? = null

    @set:JvmName("assignOnConfirm")
    var onConfirm: (() -> Unit)? = null
    @set:JvmName("assignOnEarly")
    var onEarly: (() -> Unit)? = null

    fun setOnConfirm(f: () -> Unit) { onConfirm = f }
    fun setOnEarly(f: () -> Unit) { onEarly = f }

    fun setPreview(fraction: Float?) {
        preview = fraction
        invalidate()
    }

    /** Re-arms after a hold fired, e.g. when the action it started failed. */
    fun reset() {
        progress.reset()
        invalidate()
    }

    // Redraws the fill while held and fires as soon as the time is up, without waiting for the
    // finger to lift.
    private val tick = object : Runnable {
        override fun run() {
            if (!progress.holding) return
            if (progress.complete(SystemClock.uptimeMillis())) onConfirm?.invoke()
            else postOnAnimation(this)
            invalidate()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val now = SystemClock.uptimeMillis()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                progress.down(now)
                isPressed = true
                postOnAnimation(tick)
            }
            MotionEvent.ACTION_UP -> {
                isPressed = false
                val wasDone = progress.done
                // up() is true only for a release before the time was up; a late release that
                // completes the hold fires here, once.
                if (progress.up(now)) onEarly?.invoke()
                else if (!wasDone && progress.done) onConfirm?.invoke()
            }
            MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                progress.cancel()
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val f = preview ?: progress.at(SystemClock.uptimeMillis())
        if (f > 0f) canvas.drawRect(0f, 0f, width * f, height.toFloat(), fill)
        super.onDraw(canvas)
    }
}
