package app.veltario.jarvis

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * A ScrollView that cannot outgrow the screen.
 *
 * The height it passes on is bounded explicitly: at most a share of the display
 * height, but never less than [minCapDp]. Below that the view wraps its content;
 * above it, the view stops growing and its contents scroll within.
 */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {

    /** Share of DISPLAY height a note may take before it scrolls instead of growing. */
    var maxScreenShare: Float = 0.38f

    /**
     * Used instead of [maxScreenShare] when the display is wider than it is tall,
     * if it is the larger of the two.
     */
    var landscapeScreenShare: Float = 0.50f

    /** Floor so a short note on a tiny display still shows a readable area. */
    var minCapDp: Int = 160

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dm = resources.displayMetrics
        // In landscape the larger of the two shares applies.
        val share = if (dm.widthPixels > dm.heightPixels) {
            maxOf(maxScreenShare, landscapeScreenShare)
        } else {
            maxScreenShare
        }
        // For example, at density 2.625, 160 dp is 420 px.
        val minCapPx = (minCapDp * dm.density).toInt()
        // A 2400 px tall portrait display gives 912 px, above the 420 px floor.
        val maxPx = maxOf((dm.heightPixels * share).toInt(), minCapPx)

        // UNSPECIFIED carries no usable size, so the cap alone bounds it; EXACTLY is turned into
        // AT_MOST, so short content can still wrap below the cap.
        val bounded = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> maxPx
            else -> minOf(MeasureSpec.getSize(heightMeasureSpec), maxPx)
        }
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(bounded, MeasureSpec.AT_MOST),
        )
    }
}
