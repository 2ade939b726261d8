package app.veltario.jarvis

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/** Compact / full containment sheet shown as a bottom Dialog. */
object SessionSheet {

    /** Sheet heights as fractions of the screen height. */
    private const val HALF = 0.66f
    private const val FULL = 0.94f

    fun show(activity: Activity, content: View, onDismiss: () -> Unit = {}): Dialog {
        val dialog = Dialog(activity, R.style.JarvisPanel)
        dialog.setContentView(content)
        dialog.setCanceledOnTouchOutside(true)

        // Height is read once per show, and both toggle states reuse it. On a 2000 px screen the
        // sheet is 1320 px at half and 1880 px at full.
        val height = activity.resources.displayMetrics.heightPixels
        // Starts false to match the half-height layout set below.
        var full = false

        dialog.window?.apply {
            // Keep the sheet's contents out of screenshots and the recents thumbnail.
            setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, (height * HALF).toInt())
            setGravity(Gravity.BOTTOM)
        }

        // The handle toggles between half and full height.
        content.findViewById<View>(R.id.sps_handle)?.setOnClickListener {
            full = !full
            dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                (height * (if (full) FULL else HALF)).toInt()
            )
        }

        // Close button dismisses the sheet.
        content.findViewById<View>(R.id.sps_close)?.setOnClickListener { dialog.dismiss() }
        // Runs on every dismissal: close button, outside touch or back.
        dialog.setOnDismissListener { onDismiss() }
        dialog.show()
        return dialog
    }
}
