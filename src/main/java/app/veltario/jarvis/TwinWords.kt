package app.veltario.jarvis

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Every word Jarvis shows the operator.
 *
 * Each sentence has an English and an Indonesian form; `id` picks the Indonesian
 * one.  When the order of words differs between languages, the whole sentence is
 * its own complete string.
 */
class TwinWords(val id: Boolean) {

    /**
     * Every two-language string goes through here; id true selects the Indonesian form.
     */
    private fun s(en: String, idn: String): String = if (id) idn else en

    companion object {
        /** Fixed line typed into a session to take back an auto-reply. */
        const val REPLY_UNDO_LINE = "Abaikan balasan Jarvis sebelumnya; tunggu instruksi Rudi."

        /** Identifiers that must never appear in something a human reads. */
        val TECHNICAL = Regex(
            "\\bd-[0-9a-f]{4,}" +
                "|\\bo-[0-9a-f]{4,}" +
                "|\\btt_" +
                "|\\b[A-M][0-9]{1,2}\\b" +
                "|\\b0\\.[0-9]{2}\\b" +
                "|left_waiting|owner_hold|owner_answered|timed_out|pull_only|\\bdeciding\\b"
        )

        /** "left_waiting" -> "left waiting".  Used to show a protocol state to a
         *  person as words instead of an identifier. */
        fun humanize(raw: String?): String =
            (raw ?: "")
                .replace(Regex("[\\[\\]()]"), " ")
                .replace(Regex("[-_./]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()

        /** Drops a "(Recommended)" / "(rekomendasi)" tag from an option label. */
        fun cleanOption(label: String): String =
            label.replace(Regex("\\s*\\((recommended|rekomendasi)\\)", RegexOption.IGNORE_CASE), "").trim()

        /** Trims to a sane display length without word soup. */
        fun clip(s: String, max: Int): String {
            // Runs of whitespace, including newlines, collapse before the length check, so each
            // run costs one character.
            val t = s.trim().replace(Regex("\\s+"), " ")
            // The cut keeps max - 1 characters plus an ellipsis, so the result is never longer
            // than max: clip("hello world", 8) is "hello w…". max must be at least 1, since take
            // rejects a negative count.
            return if (t.length <= max) t else t.take(max - 1).trimEnd() + "\u2026"
        }
    }

    /** Turns a raw session tag into readable words. */
    fun name(raw: String?): String {
        val n = humanize(raw)
        // A tag that humanizes to nothing, null included, is shown as a generic session.
        return if (n.isEmpty()) s("a session", "sebuah sesi") else n
    }

    fun who(d: Twin.Decision): String = name(d.session?.name)

    fun option(o: Twin.Option?): String = cleanOption(o?.label.orEmpty())

    /** The chosen / recommended answer, ready to drop into a sentence. */
    fun pick(d: Twin.Decision): String {
        val o = d.chosen ?: d.recommended
        val label = option(o)
        if (label.isNotEmpty()) return "“$label”"
        // Falls back to the option number, or "?" when there is none.
        val n = d.choice ?: o?.n ?: "?"
        return s("option $n", "opsi ${d.choice ?: o?.n ?: "?"}")
    }

    /** How many sessions are doing something right now.  Counts live non-main
     *  sessions first and falls back to distinct order targets when none are busy. */
    fun busySessions(st: Twin.State): Int {
        // Stale sessions and the main session never count as busy.
        val live = st.roster.count {
            !it.stale && it.role != "main" &&
                (it.state == "working" || it.state == "active")
        }
        if (live > 0) return live
        // Fallback for when no live session is busy. Working or delivered orders are counted by
        // target, so two orders to one target count once, while an order with no target counts by
        // its own id.
        return st.openOrders.filter { it.state == "working" || it.state == "delivered" }
            .map { it.target?.id ?: it.id }.distinct().size
    }

    /**
     * The Boolean is true only when something is reported as needing you or busy. A null state, a
     * halt, no main and a stale main are checked in that order and win over any counts.
     */
    fun status(st: Twin.State?, needsYou: Int, now: Long): Pair<String, Boolean> {
        if (st == null) return s("Connecting…", "Menghubungkan…") to false
        if (st.halted) return s("Everything is stopped", "Semua dihentikan") to false
        if (st.main == null) return s("Not set up yet", "Belum diatur") to false
        if (st.main?.stale(now) == true) {
            return s("jarvis-main isn't responding", "jarvis-main gak merespons") to false
        }
        val busy = busySessions(st)
        val parts = mutableListOf<String>()
        if (needsYou > 0) {
            // Indonesian has no plural form. English makes the verb agree: 1 gives "1 needs you",
            // 3 gives "3 need you".
            parts += if (id) {
                "$needsYou nunggu kamu"
            } else {
                "$needsYou need${if (needsYou == 1) "s" else ""} you"
            }
        }
        if (busy > 0) {
            parts += if (id) {
                if (busy == 1) "Lagi kerja di 1 sesi" else "Lagi kerja di $busy sesi"
            } else {
                if (busy == 1) "Working in 1 session" else "Working in $busy sessions"
            }
        }
        return if (parts.isEmpty()) s("All quiet", "Santai") to false
        else parts.joinToString(" · ") to true
    }

    // ---- Home blocks -------------------------------------------------------

    /** The label prefix + the "bold bit": who is waiting. */
    fun needWho(d: Twin.Decision): String = s("Needs you · ", "Butuh kamu · ") + who(d)

    fun needWho(o: Twin.Order): String = s("Needs you · ", "Butuh kamu · ") + orderWho(o)

    /** The body line of a needs-you block: the question, or a plain fallback
     *  when there is none. */
    fun needQuestion(d: Twin.Decision, now: Long): String {
        val q = clip(d.question, 220)
        return when (Twin.card(d, now)) {
            Twin.Card.HOLDING -> s(
                "Jarvis will pick ${pick(d)} in ${left(d.holdUntil, now)}",
                "Jarvis bakal pilih ${pick(d)} dalam ${left(d.holdUntil, now)}",
            )
            Twin.Card.REFUSAL ->
                s("Claude refused: ", "Claude nolak: ") +
                    (q.ifBlank { clip(d.reason, 220) })
            Twin.Card.OWNER_HOLD ->
                if (q.isNotBlank()) q
                else s("Wants to run a root install", "Mau jalanin instalasi root")
            Twin.Card.LEFT -> if (q.isNotBlank()) q
                else s("This session is waiting for you", "Sesi ini nunggu kamu")
            else -> if (q.isNotBlank()) q
                else s("Needs your answer", "Butuh jawabanmu")
        }
    }

    /** Why this card is asking instead of answering itself, or null when there
     *  is nothing to add. */
    fun needHint(d: Twin.Decision, now: Long): String? = when (Twin.card(d, now)) {
        // The HOLDING body line shows the pending pick instead of the question, so the hint
        // carries the question. It is null when the question is empty.
        Twin.Card.HOLDING -> clip(d.question, 160).takeIf { it.isNotEmpty() }
        Twin.Card.REFUSAL ->
            s("Decide in your terminal. It goes nowhere else.",
                "Putuskan di terminal. Gak dikirim ke mana-mana.")
        Twin.Card.OWNER_HOLD ->
            s("Hold on your watch to allow it.", "Tahan di jam buat ngizinin.")
        Twin.Card.LEFT ->
            s("No rule lets Jarvis answer this.", "Gak ada aturan yang ngizinin Jarvis jawab.")
        Twin.Card.ASK -> askHint(d, now)
        Twin.Card.PEC ->
            s("Touches PEC data. Your fingerprint confirms.",
                "Nyentuh data PEC. Konfirmasi pakai sidik jari.")
        Twin.Card.SUGGESTED -> {
            val pick = option(d.recommended).takeIf { it.isNotEmpty() }
            // The suggestion is added only when the recommended option has a non-empty label.
            s("Jarvis can't type there: answer on that computer.",
                "Jarvis gak bisa ngetik di sana: jawab di komputer itu.") +
                (if (pick == null) "" else s(" Suggested: “$pick”.", " Saran: “$pick”."))
        }
        else -> null
    }

    /** The line under an Ask card's options: what happens if nobody answers. */
    fun askHint(d: Twin.Decision, now: Long): String? {
        // Null unless the card is ASK, time is left and a recommended option exists.
        if (Twin.card(d, now) != Twin.Card.ASK) return null
        val left = left(d.askUntil, now).takeIf { it.isNotEmpty() } ?: return null
        val pick = d.recommended ?: return null
        return s(
            "No answer in $left: Jarvis picks “${option(pick)}”.",
            "Gak dijawab dalam $left: Jarvis pilih “${option(pick)}”.",
        )
    }

    /** Sentence for a decision that needs the operator (plain text only). */
    fun needs(d: Twin.Decision, now: Long): String =
        when (Twin.card(d, now)) {
            // These two body lines do not open with the session name, so the name is appended
            // after " · " instead of leading.
            Twin.Card.HOLDING, Twin.Card.REFUSAL ->
                "${needQuestion(d, now)} · ${who(d)}"
            else ->
                s("${who(d)} needs you: ", "${who(d)} butuh kamu: ") + needQuestion(d, now)
        }

    /** Sentence for a blocked order. */
    fun blocked(o: Twin.Order): String =
        s("Stuck: ", "Tertahan: ") + clip(o.text, 120)

    /**
     * A missing or blank report gives "".
     */
    fun blockedWhy(o: Twin.Order): String =
        o.report?.takeIf { it.isNotBlank() }?.let { clip(it, 160) }.orEmpty()

    /** One note on a "Done" row saying how a decision closed, or null when the
     *  card is not one of these closed states. */
    fun did(d: Twin.Decision, now: Long): String? {
        val who = who(d)
        return when (Twin.card(d, now)) {
            Twin.Card.REPLIED ->
                s("Jarvis answered $who: “${clip(d.replyText, 160)}”",
                    "Jarvis jawab $who: “${clip(d.replyText, 160)}”")
            Twin.Card.PICKED ->
                s("Jarvis picked ${pick(d)} for $who",
                    "Jarvis pilih ${pick(d)} buat $who")
            // Nobody acted at all: the clock closed it.
            Twin.Card.TIMED_OUT ->
                s("No answer in 15 min, so Jarvis picked ${pick(d)} for $who",
                    "Gak dijawab 15 menit, Jarvis pilih ${pick(d)} buat $who")
            // The owner's note, if any, is clipped to 60 characters and quoted after the sentence.
            Twin.Card.UNDONE -> s("You undid Jarvis's answer for $who",
                "Kamu batalin jawaban Jarvis buat $who") +
                if (d.ownerNote.isBlank()) "" else " (“${clip(d.ownerNote, 60)}”)"
            Twin.Card.ANSWERED -> {
                val how = d.closed
                val opt = d.chosen?.let {
                    " ${s("with", "pakai")} “${option(it)}”"
                }.orEmpty()
                // "in_session" and "session_ended" get their own wording and no option. Any other
                // value is treated as the operator's answer, with the chosen option appended when
                // there is one.
                when (how) {
                    "in_session" -> s("Answered in the session ($who)",
                        "Dijawab di sesi ($who)")
                    "session_ended" -> s("Closed: the session ended ($who)",
                        "Ditutup: sesi sudah selesai ($who)")
                    else -> s("You answered $who", "Kamu jawab $who") + opt
                }
            }
            Twin.Card.FAILED ->
                s("Jarvis couldn't answer $who", "Jarvis gagal jawab $who")
            else -> null
        }
    }

    /** The undo sheet's title and body, one per situation. */
    fun undoTitle(d: Twin.Decision, now: Long): String = when {
        // The hold check comes first, so a held decision gets the hold wording whatever its kind.
        Twin.holding(d, now) -> s("Don't let Jarvis pick this?", "Jangan biarin Jarvis milih ini?")
        d.kind == "reply" -> s("Take back Jarvis's answer?", "Tarik jawaban Jarvis?")
        else -> s("Undo Jarvis's pick?", "Batalin pilihan Jarvis?")
    }

    fun undoBody(d: Twin.Decision, now: Long): String = when {
        Twin.holding(d, now) -> s(
            "Nothing is pressed. ${who(d)} keeps waiting for you.",
            "Gak ada yang ditekan. ${who(d)} tetap nunggu kamu.",
        )
        // A reply is taken back by typing the fixed undo line into the session.
        d.kind == "reply" -> s(
            "Jarvis types this into ${who(d)}: “$REPLY_UNDO_LINE”",
            "Jarvis ngetik ini ke ${who(d)}: “$REPLY_UNDO_LINE”",
        )
        else -> s(
            "Jarvis tells ${who(d)} to undo it and asks you more often about this for 30 days.",
            "Jarvis minta ${who(d)} membatalkannya, dan lebih sering nanya soal ini selama 30 hari.",
        )
    }

    // ---- Activity ----------------------------------------------------------

    fun orderState(state: String): String = when (state) {
        "queued" -> s("Waiting its turn", "Nunggu giliran")
        "delivered" -> s("Sent", "Terkirim")
        "working" -> s("Working", "Lagi dikerjain")
        "blocked" -> s("Stuck", "Tertahan")
        "done" -> s("Done", "Beres")
        "failed" -> s("Failed", "Gagal")
        "cancelled" -> s("Cancelled", "Dibatalin")
        "expired" -> s("Expired", "Kedaluwarsa")
        "rerouted" -> s("Moved", "Dipindah")
        else -> humanize(state).replaceFirstChar { it.uppercase() }
    }

    fun orderWho(o: Twin.Order): String {
        // Prefers the target's name, then the part of spawn before the first " · ", then the
        // unassigned text.
        o.target?.name?.let { return name(it) }
        val spawn = o.spawn.substringBefore(" · ").takeIf { it.isNotBlank() }
        if (spawn != null) return s("a new session: ", "sesi baru: ") + name(spawn)
        return s("not assigned yet", "belum ada sesinya")
    }

    /**
     * seenS is in seconds and is scaled to milliseconds for ago. A stale session shows how long it
     * has been unseen, whatever its state. With no seenS, ago gives "" and the text ends after the
     * prefix.
     */
    fun sessionState(session: Twin.Session, now: Long): String =
        if (session.stale) s("Not seen for ", "Gak kelihatan ") + ago(session.seenS?.let { now - it * 1000 }, now, suffix = false)
        else when (session.state) {
            "listening" -> s("Ready", "Siap")
            "working", "active" -> s("Working", "Lagi kerja")
            "waiting" -> s("Waiting for you", "Nunggu kamu")
            "blocked" -> s("Stuck", "Tertahan")
            "idle" -> s("Idle", "Diam")
            "ended" -> s("Ended", "Selesai")
            else -> humanize(session.state).replaceFirstChar { it.uppercase() }
        }

    /** Where a session runs, as "server <machine>", or "" when unknown. */
    fun where(session: Twin.Session): String =
        if (session.machine.isBlank()) "" else s("server ", "server ") + session.machine

    fun event(e: Twin.Event): String {
        val head = when (e.kind) {
            "queued", "created" -> s("Queued", "Masuk antrean")
            "delivered" -> s("Sent to the session", "Dikirim ke sesi")
            "blocked" -> s("Stuck", "Tertahan")
            "done" -> s("Done", "Beres")
            "failed" -> s("Failed", "Gagal")
            "cancelled", "cancel" -> s("Cancelled", "Dibatalin")
            "rerouted", "reroute" -> s("Moved", "Dipindah")
            "report" -> s("Report", "Laporan")
            "dismissed" -> s("Put away", "Disingkirin")
            "expired" -> s("Expired", "Kedaluwarsa")
            else -> humanize(e.kind).replaceFirstChar { it.uppercase() }
        }
        // A detail starting with "via " is dropped, and only the heading is shown.
        return if (e.detail.isBlank() || e.detail.startsWith("via ")) head
        else "$head: ${clip(e.detail, 160)}"
    }

    /** "Today" / "Yesterday" / "12 Nov" for a timestamp, or "" when there is none. */
    fun day(at: Long?, now: Long, zone: ZoneId): String {
        if (at == null) return ""
        // Both times become calendar dates in the given zone, so "Yesterday" means the previous
        // date, not the last 24 hours.
        val d = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return when (d) {
            today -> s("Today", "Hari ini")
            today.minusDays(1) -> s("Yesterday", "Kemarin")
            else -> DateTimeFormatter.ofPattern("d MMM", if (id) Locale("in", "ID") else Locale.ENGLISH)
                .format(d)
        }
    }

    fun ago(from: Long?, now: Long, suffix: Boolean = true): String {
        if (from == null) return ""
        // A negative span, from a timestamp ahead of now, is clamped to 0 and reads as "just now".
        // The later divisions floor, so 5400 s shows "1 h".
        val secs = ((now - from) / 1000).coerceAtLeast(0)
        if (secs < 60) return s("just now", "barusan")
        val span = when {
            secs < 3600 -> s("${secs / 60} min", "${secs / 60} menit")
            secs < 86400 -> s("${secs / 3600} h", "${secs / 3600} jam")
            else -> s("${secs / 86400} d", "${secs / 86400} hari")
        }
        return if (!suffix) span else span + s(" ago", " lalu")
    }

    fun left(until: Long?, now: Long): String {
        // Returns "" when secondsLeft gives null; askHint treats that "" as no deadline and shows
        // no hint.
        val secs = Twin.secondsLeft(until, now) ?: return ""
        return if (secs >= 60) {
            // Rounds up to whole minutes so the shown time never understates what is left: 60 s
            // gives 1 min, 61 s gives 2 min, 119 s gives 2 min.
            val m = (secs + 59) / 60
            s("$m min", "$m menit")
        } else {
            s("$secs s", "$secs dtk")
        }
    }
}
