package app.veltario.jarvis

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

// Dock a dialog-themed Activity as a bottom panel, capped at maxWidthDp on wide screens.
fun Activity.dockAsPanel(maxWidthDp: Int = 640) {
    val dm = resources.displayMetrics
    // The cap in pixels. For example, 640 dp at density 2.625 gives 1680 px.
    val maxPx = (maxWidthDp * dm.density).toInt()
    // Screens at or below the cap use the full width. Only wider screens get the fixed, centred
    // width.
    val w = if (dm.widthPixels > maxPx) maxPx else WindowManager.LayoutParams.MATCH_PARENT
    window.setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT)
    window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
}

/**
 * Biometric/device-credential gate. Calls [onNo] with a localized reason whenever access isn't
 * granted. Optional args let each call site word its own prompt/message; they default to the
 * unlock prompt's copy.
 */
fun FragmentActivity.confirmRoot(
    onOk: () -> Unit, onNo: (String) -> Unit,
    title: String = getString(R.string.root_prompt_title),
    subtitle: String = getString(R.string.root_prompt_subtitle),
    cancelled: String = getString(R.string.root_prompt_cancelled),
    noLock: String = getString(R.string.root_no_lock)
) {
    // API 30+ accepts only strong biometrics, while older versions accept weak ones. Both allow
    // the device PIN, pattern or password as an alternative.
    val authenticators = if (Build.VERSION.SDK_INT >= 30)
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    else
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    val bm = BiometricManager.from(this)
    // Without a biometric or device lock the prompt can't be shown — report it up front.
    if (bm.canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
        onNo(noLock); return
    }
    BiometricPrompt(this, ContextCompat.getMainExecutor(this),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onOk()
            // Every error, including user cancel and lockout, reports the same cancelled text. A
            // rejected biometric is not an error, so the prompt stays open.
            override fun onAuthenticationError(code: Int, msg: CharSequence) = onNo(cancelled)
        }
    ).authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(title).setSubtitle(subtitle)
            .setAllowedAuthenticators(authenticators)
            .build()
    )
}

// Reduce a result to its conclusion (the final non-empty block), stripped of markdown marks,
// whitespace collapsed, capped at 700 chars.
fun spokenSummary(result: String): String {
    // Splits on blank lines, including lines that hold only whitespace.
    val paras = result.split(Regex("\\n\\s*\\n"))
        .map { it.trim() }.filter { it.isNotEmpty() }
    // Falls back to the whole input when it has no non-blank paragraph.
    val last = paras.lastOrNull() ?: result
    val plain = last.replace(Regex("[*_`#>|]"), "")   // drop md marks
        .replace(Regex("\\s+"), " ")                  // collapse whitespace/newlines
    return plain.take(700)
}
