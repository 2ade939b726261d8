package app.veltario.jarvis

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Der Approval-Vertrag: alles, was die App an Approval-Daten parst, erzeugt oder
 * entscheidet, läuft durch dieses Objekt.
 *
 * Kernsätze:
 *  - Die Uhr bekommt nur `origin: web`-Karten; `device`-Karten werden ausgefiltert.
 *  - Schließen ≠ entscheiden: ein Link-Tap beantwortet keine Login-Box.
 */
object Approvals {

    const val KIND_LOGIN = "login"
    const val KIND_UNLOCK = "unlock"
    const val ORIGIN_DEVICE = "device"
    const val ORIGIN_WEB = "web"

    /** Erlaubte ID-Form: 1 bis 64 Zeichen aus Buchstaben, Ziffern, `_` und `-`. */
    private val ID = Regex("[A-Za-z0-9_-]{1,64}")

    fun validId(id: String?): Boolean = id != null && ID.matches(id)

    /** Wire → Approval. null = unbrauchbare Box (unbekannte Art / ungültige ID /
     *  Login ohne Auswahl); [parseList] überspringt sie stumm. */
    fun parse(o: JSONObject?): Approval? {
        if (o == null) return null
        val id = o.optString("id")
        val kind = o.optString("kind")
        // A missing id or kind reads as "", which fails both checks.
        if (!validId(id) || kind !in setOf(KIND_LOGIN, KIND_UNLOCK)) return null
        val arr = o.optJSONArray("choices") ?: JSONArray()
        // Non-numeric entries drop out silently. Both "3" and 3 become 3, but 3.5 becomes "3.5"
        // and is dropped.
        val choices = (0 until arr.length()).mapNotNull { arr.opt(it)?.toString()?.toIntOrNull() }
        // Ein Login ohne Auswahl ist nicht darstellbar.
        if (kind == KIND_LOGIN && choices.isEmpty()) return null
        return Approval(
            id = id,
            kind = kind,
            choices = if (kind == KIND_LOGIN) choices else emptyList(),
            ip = o.optString("ip"),
            agent = o.optString("agent"),
            createdAt = o.optString("created_at"),
            expiresIn = o.optInt("expires_in", 0),
            remember = o.optBoolean("remember", false),
            origin = if (o.optString("origin") == ORIGIN_DEVICE) ORIGIN_DEVICE else ORIGIN_WEB,
        )
    }

    fun parseList(arr: JSONArray?): List<Approval> =
        (0 until (arr?.length() ?: 0)).mapNotNull { parse(arr!!.optJSONObject(it)) }

    /** Approvals einer Wait-Antwort für die Uhr: nur wenn `watch_root` gesetzt ist,
     *  nur gültige `web`-Karten, und nur mit bekannten Feldern. */
    @Throws(JSONException::class)
    fun forWatch(wait: JSONObject?): List<JSONObject> {
        // A missing watch_root counts as false.
        if (wait == null || !wait.optBoolean("watch_root", false)) return emptyList()
        val arr = wait.optJSONArray("approvals") ?: return emptyList()
        return (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it) }
            .filter { parse(it)?.origin == ORIGIN_WEB }
            .map { o ->
                // Nur bekannte Felder weiterreichen — der Gegenstelle keine
                // unbekannten Schlüssel unterschieben.
                JSONObject().apply {
                    for (key in listOf(
                        "id", "kind", "ip", "agent", "created_at", "expires_in", "choices", "origin",
                    )) {
                        if (o.has(key)) put(key, o.get(key))
                    }
                    // parse counts a missing origin as web, so the card is given an explicit
                    // "web".
                    if (!has("origin")) put("origin", ORIGIN_WEB)
                }
            }
    }

    /** Das `gone`-Feld einer Wait-Antwort: die darin genannten IDs, ungültige
     *  fallen weg. */
    fun gone(wait: JSONObject?): List<String> {
        if (wait == null) return emptyList()
        val arr = wait.optJSONArray("gone") ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }.filter(::validId)
    }

    /** Erledigt-Body: id + done:true. */
    fun done(id: String): JSONObject = JSONObject().put("id", id).put("done", true)

    /** `jarvis://approve/<id>`-Link → Approval-ID. null, wenn der Link nicht passt
     *  oder die ID ungültig ist. */
    fun idFromLink(link: String?): String? {
        val id = Regex("^jarvis://approve/([^/?#]+)/?(?:[?#].*)?$")
            .find(link ?: return null)?.groupValues?.get(1)
        return id?.takeIf(::validId)
    }

    /** Schließen ≠ entscheiden: über einen Link dürfen nur Unlock-Boxen
     *  beantwortet werden, Login-Boxen nie. */
    fun allowed(a: Approval, viaLink: Boolean): Boolean =
        !viaLink || a.kind == KIND_UNLOCK

    /** Titel-Ressource je nach Art der Box. */
    fun titleRes(a: Approval): Int =
        if (a.isLogin) R.string.approval_login_title else R.string.approval_unlock_title

    /** Formatiert einen ISO-Zeitstempel (mit Offset, als Instant oder lokal als UTC
     *  gelesen) in der gegebenen Zone; leer, wenn er nicht lesbar ist. */
    fun clock(iso: String, zone: ZoneId, pattern: String = "HH.mm"): String {
        if (iso.isBlank()) return ""
        // Tried in order: with an offset, then as an Instant with "Z", then as a local time read
        // as UTC. If all three fail, the result is empty.
        val instant = runCatching { OffsetDateTime.parse(iso).toInstant() }
            .recoverCatching { Instant.parse(iso) }
            .recoverCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC) }
            .getOrNull() ?: return ""
        return DateTimeFormatter.ofPattern(pattern).format(instant.atZone(zone))
    }

    data class Approval(
        val id: String,
        val kind: String,
        val choices: List<Int>,
        val ip: String,
        val agent: String,
        val createdAt: String,
        val expiresIn: Int,
        val remember: Boolean = false,
        val origin: String = ORIGIN_WEB,
    ) {
        val isLogin: Boolean get() = kind == KIND_LOGIN
    }
}
