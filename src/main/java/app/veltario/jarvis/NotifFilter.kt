package app.veltario.jarvis

import android.app.Notification

/**
 * What the mirror lets through, and what it never touches.
 *
 * Pure on purpose: the rules work on plain values, with no live notification
 * object involved.
 */
object NotifFilter {

    // Full word only, so "otp" inside a longer word does not match.
    private val OTP_WORD = Regex("(?i)(?<![a-z])otp(?![a-z])")

    // Words that signal a code follows or surrounds the number.
    // "pin" is word-bounded so it does not match inside longer words.
    private val CODE_WORD =
        Regex("(?i)(otp|kode|code|verifikasi|verification|(?<![a-z])pin(?![a-z])|sandi|password|token)")

    // A code is a short digit run. 3-3 form covers "123 456" style.
    private val NUMBER = Regex("(?<!\\d)(\\d{4,8}|\\d{3}[ -]\\d{3})(?!\\d)")

    /**
     * Measured as the gap between the end of one match and the start of the other.
     */
    private const val NEAR = 60   // chars

    /**
     * Recognise a verification code with plain regexes and a distance check:
     * the word "otp" alone is enough; otherwise a code-like number must sit
     * within [NEAR] characters of a code word.
     */
    fun looksLikeOtp(title: String, text: String): Boolean {
        // The newline keeps the last title word and the first text word from fusing into one word.
        val hay = "$title\n$text"

        // "otp" on its own is enough.
        if (OTP_WORD.containsMatchIn(hay)) return true

        // "123 456" and "1234" count as numbers below; "123456789" does not, being longer than
        // eight digits.
        val codeWords = CODE_WORD.findAll(hay).map { it.range }.toList()
        if (codeWords.isEmpty()) return false

        // Only a number close enough to a code word counts.
        return NUMBER.findAll(hay).any { num ->
            codeWords.any { cw -> distance(cw, num.range) <= NEAR }
        }
    }

    /**
     * Overlapping ranges give 0; a code word at 0..3 and a number at 10..15 are 7 apart.
     */
    private fun distance(a: IntRange, b: IntRange): Int = when {
        a.last < b.first -> b.first - a.last
        b.last < a.first -> a.first - b.last
        else -> 0
    }

    /** Is mirroring enabled and this app opted in? */
    fun chosen(pkg: String, enabled: Boolean, apps: Set<String>): Boolean =
        enabled && pkg in apps

    /**
     * Whether a notification should be mirrored.
     */
    fun keep(
        pkg: String,
        ownPackage: String,
        flags: Int,
        title: String,
        text: String,
        enabled: Boolean,
        apps: Set<String>,
    ): Boolean {
        if (pkg == ownPackage) return false                         // never ourselves
        // Ongoing and foreground-service notifications are never mirrored.
        if (flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_FOREGROUND_SERVICE) != 0) return false
        if (flags and Notification.FLAG_GROUP_SUMMARY != 0) return false   // duplicate of its children
        if (text.isBlank()) return false                            // no body, nothing to mirror
        // The regex scan below runs only for apps that passed the opt-in check.
        if (!chosen(pkg, enabled, apps)) return false
        return !looksLikeOtp(title, text)                           // one-time codes are not mirrored
    }
}
