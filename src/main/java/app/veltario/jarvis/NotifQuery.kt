package app.veltario.jarvis

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Beantwortet Fragen nach Benachrichtigungen: parst die Fragen, durchsucht die
 * gespeicherten Einträge und baut daraus die Antwort-Objekte.
 */
object NotifQuery {

    /** ID einer Frage (16 lowercase hex). */
    private val ID = Regex("^[0-9a-f]{16}\$")

    /** Aufbewahrungsdauer in Tagen (siehe [cutoff]). */
    const val RETENTION_DAYS = 30

    /** Höchstlänge von Text und Titel eines Eintrags in der Antwort. */
    const val TEXT_CAP = 1000
    const val TITLE_CAP = 200

    /** Eine geparste Frage. */
    data class Query(
        val id: String,
        /** Freitext-Suchbegriffe (Leerzeichen-getrennt, UND-verknüpft). */
        val q: String,
        /** App-Filter (Paketname oder Teil des App-Namens; leer = alle). */
        val app: String,
        /** Rückschau in Stunden, 1..720. */
        val hours: Int,
        /** Höchstzahl der Treffer, 1..100. */
        val limit: Int,
    )

    /** Ein gespeicherter Benachrichtigungs-Eintrag. */
    data class Item(val pkg: String, val app: String, val title: String, val text: String, val postedAt: Long)

    /**
     * Parst die Fragen aus dem JSON-Array. Defensiv: ungültige Einträge werden
     * ÜBERSPRUNGEN, der Rest bleibt beantwortbar.
     */
    fun parse(arr: JSONArray?): List<Query> {
        val n = arr?.length() ?: 0
        val out = mutableListOf<Query>()
        for (i in 0 until n) {
            // n is 0 when arr is null, so the loop body only runs with a non-null arr.
            val o = arr!!.optJSONObject(i) ?: continue
            val id = o.optString("id")
            // A missing id reads as "" and fails the pattern, as does uppercase hex.
            if (!ID.matches(id)) continue
            // A missing value gives 48 hours; zero or negative means the full 720 hours (30 days,
            // same as RETENTION_DAYS).
            val hours = o.optInt("hours", 48).let { if (it <= 0) 720 else it.coerceAtMost(720) }
            out += Query(
                id = id,
                q = o.optString("q").trim(),
                app = o.optString("app").trim(),
                hours = hours,
                limit = o.optInt("limit", 40).coerceIn(1, 100),
            )
        }
        return out
    }

    /** True, wenn der Eintrag zum App-Filter passt — gleiches Paket ODER Teil des App-Namens
     *  (leerer Filter passt alles). */
    fun appMatches(item: Item, app: String): Boolean =
        app.isBlank() || item.pkg.equals(app, ignoreCase = true) ||
            item.app.contains(app, ignoreCase = true)

    /** True, wenn JEDER Suchbegriff im Eintrag (App, Titel, Text) vorkommt. */
    fun textMatches(item: Item, q: String): Boolean {
        // A blank q leaves no tokens and matches every item.
        val tokens = q.lowercase().split(Regex("\\s+")).filter(String::isNotEmpty)
        if (tokens.isEmpty()) return true
        // Tokens contain no whitespace, so the newline separators stop a token from matching
        // across two fields.
        val hay = "${item.app}\n${item.title}\n${item.text}".lowercase()
        return tokens.all(hay::contains)
    }

    /**
     * Beantwortet EINE Frage gegen den zeitlich absteigend sortierten Stream.
     * Der Stream bricht an der Rückschau-Grenze der FRAGE ab, der
     * App-/Text-Filter und das Limit greifen danach.
     */
    fun search(items: Sequence<Item>, query: Query, now: Long): List<Item> {
        // hours reaches 720, and 720 × 3,600,000 = 2,592,000,000 overflows Int, so the Long
        // literal keeps the product in Long. For 48 hours the window is 172,800,000 ms.
        val cutoff = now - query.hours * 3_600_000L
        // takeWhile stops at the first older item, so this relies on the stream being sorted
        // newest first; anything after that point is never checked.
        return items.takeWhile { it.postedAt >= cutoff }
            .filter { appMatches(it, query.app) && textMatches(it, query.q) }
            .take(query.limit)
            .toList()
    }

    /** Baut die Antwort eines Treffer-Sets (Objekt ohne `id`). */
    fun answer(items: List<Item>, zone: ZoneId): JSONObject {
        val arr = JSONArray()
        items.forEach { it ->
            arr.put(JSONObject().put("app", it.app).put("title", it.title.take(TITLE_CAP))
                .put("text", it.text.take(TEXT_CAP)).put("at", iso(it.postedAt, zone)))
        }
        return JSONObject().put("items", arr)
    }

    /** Antwort ohne Treffer mit `error: "disabled"`. */
    fun disabled(): JSONObject = JSONObject().put("items", JSONArray()).put("error", "disabled")

    /** Untergrenze nach der Aufbewahrungsdauer von [RETENTION_DAYS] Tagen. */
    fun cutoff(now: Long): Long = now - RETENTION_DAYS * 86_400_000L

    /**
     * Truncating to whole seconds keeps fractional seconds out of the string.
     */
    fun iso(ms: Long, zone: ZoneId): String =
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
            Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).atZone(zone))
}
