package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.speech.RecognizerIntent
import java.util.Locale

/**
 * The two languages the app and its server speak, "en" and "id": one for the screens (picked in
 * the app, else the phone's own) and one for the voice, kept apart because the owner may read
 * English and still speak Indonesian.
 */
object Lang {

    private fun prefs(context: Context) = context.getSharedPreferences("lang", Context.MODE_PRIVATE)

    /**
     * Folds any language code to one of the two. Java has reported Indonesian as "in" as well as
     * "id", so both count; everything else is English.
     */
    private fun fold(code: String?): String = if (code == "id" || code == "in") "id" else "en"

    /** The screens' language: the one picked in the app, else the phone's, folded. */
    fun current(context: Context): String =
        prefs(context).getString("lang", null)
            ?: fold(context.resources.configuration.locales[0].language)

    /** The voice language; Indonesian until another is picked, as Api assumes. */
    fun voice(context: Context): String = prefs(context).getString("voice", null) ?: "id"

    /** Picks the screens' language; Api stamps it from the next call on. */
    fun set(context: Context, lang: String) {
        prefs(context).edit().putString("lang", fold(lang)).apply()
        Api.lang = fold(lang)
    }

    /** Picks the voice language; Api stamps it, and speech speaks it, from the next call on. */
    fun setVoice(context: Context, lang: String) {
        prefs(context).edit().putString("voice", fold(lang)).apply()
        Api.voiceLang = fold(lang)
    }

    fun locale(lang: String): Locale = Locale.forLanguageTag(if (fold(lang) == "id") "id-ID" else "en-US")

    /** A context whose resources speak the picked language rather than the phone's. */
    fun wrap(base: Context): Context {
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale(current(base)))
        return base.createConfigurationContext(config)
    }

    /**
     * Asks the recognizer to listen in the voice language while allowing the other one, since
     * the owner mixes the two in one sentence.
     */
    fun bilingual(context: Context, intent: Intent): Intent {
        val voice = locale(voice(context)).toLanguageTag()
        val other = locale(if (voice(context) == "id") "en" else "id").toLanguageTag()
        return intent
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, voice)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, voice)
            .putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, RecognizerIntent.LANGUAGE_SWITCH_BALANCED)
            .putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES, arrayListOf(voice, other))
    }
}
