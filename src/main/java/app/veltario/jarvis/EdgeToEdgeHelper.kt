package app.veltario.jarvis

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Lets a full-screen activity draw behind the status and navigation bars, and keeps its views
 * clear of them and of the keyboard by padding, and readable on wide screens by capping the
 * content's width.
 */
object EdgeToEdgeHelper {

    /**
     * [header] takes the top inset and [footer] the bottom one; without them [root] takes both.
     * The sides always go to [root]. [content] is kept at most [maxWidthDp] wide, centred, by
     * side padding (0 leaves it as wide as it comes). Each view's own padding is kept under the
     * added amounts, so repeated insets never add up.
     */
    fun apply(
        activity: Activity,
        root: View,
        header: View? = null,
        footer: View? = null,
        lightStatusBar: Boolean = activity.resources.getBoolean(R.bool.p_light_bars),
        lightNavigationBar: Boolean = activity.resources.getBoolean(R.bool.p_light_bars),
        content: View? = null,
        maxWidthDp: Int = 0,
    ) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = lightStatusBar
            isAppearanceLightNavigationBars = lightNavigationBar
        }

        val top = header ?: root
        val bottom = footer ?: root
        val views = listOfNotNull(root, top, bottom, content).distinct()
        val own = views.associateWith { intArrayOf(it.paddingLeft, it.paddingTop, it.paddingRight, it.paddingBottom) }
        val maxPx = (maxWidthDp * activity.resources.displayMetrics.density).toInt()
        var bars = Insets.NONE

        fun pad() {
            // The cap's share of each side: half of what the content is wider than the cap.
            val cap = if (content != null && maxPx > 0) ((content.width - maxPx) / 2).coerceAtLeast(0) else 0
            for (v in views) {
                val p = own.getValue(v)
                val left = if (v === root) bars.left else 0
                val right = if (v === root) bars.right else 0
                val capped = if (v === content) cap else 0
                v.setPadding(
                    p[0] + maxOf(left, capped),
                    p[1] + if (v === top) bars.top else 0,
                    p[2] + maxOf(right, capped),
                    p[3] + if (v === bottom) bars.bottom else 0,
                )
            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            pad()
            insets
        }
        // The cap depends on the content's width, known only once it is laid out.
        content?.addOnLayoutChangeListener { _, l, _, r, _, ol, _, or, _ -> if (r - l != or - ol) pad() }
        ViewCompat.requestApplyInsets(root)
    }
}
