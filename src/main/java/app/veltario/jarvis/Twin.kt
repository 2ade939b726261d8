package app.veltario.jarvis

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * JARVIS twin: pure model and view logic.
 *
 * Parses what the host sends (state, decisions, orders, messages, digests),
 * classifies it into cards and notifications, and builds the request bodies
 * the screen sends. No Android context, so it can be tested on its own.
 */
object Twin {

    // ---- DTOs ----------------------------------------------------------

    /** A session reference as the host names it. */
    data class Ref(val id: Long?, val name: String, val machine: String)

    data class Option(
        val n: Int,
        val label: String,
        val recommended: Boolean = false,
        val irreversible: Boolean = false,
        val disabled: Boolean = false,
        val refused: String = "",
    )

    data class Decision(
        val id: String,
        val session: Ref? = null,
        val kind: String = "question",
        val question: String = "",
        val options: List<Option> = emptyList(),
        val choice: Int? = null,
        val picks: List<Int> = emptyList(),
        val confidence: Double? = null,
        val reason: String = "",
        val rules: List<String> = emptyList(),
        val route: String = "",
        val state: String = "",
        val askUntil: Long? = null,
        val holdUntil: Long? = null,
        val deliveredAt: Long? = null,
        val createdAt: Long? = null,
        val ownerNote: String = "",
        val undoOrder: String = "",
        val client: String = "",
        val size: String = "",
        val undoableFlag: Boolean? = null,
        val pullOnly: Boolean = false,
        val dismissedAt: Long? = null,
        val pecFlag: Boolean = false,
        val replyText: String = "",
        val intent: String = "",
        val monitorKey: String = "",
        val host: String = "",
        val closed: String = "",
    ) {
        val dismissed: Boolean get() = dismissedAt != null

        /**
         * The choice is matched against the option number, not its list position.
         */
        val chosen: Option? get() = choice?.let { c -> options.firstOrNull { it.n == c } }
        /**
         * A disabled option is never the recommended one.
         */
        val recommended: Option? get() = options.firstOrNull { it.recommended && !it.disabled }

        /**
         * Any one of the three marks the decision as PEC. Both comparisons ignore case.
         */
        val pec: Boolean get() =
            pecFlag ||
                client.equals("pec", true) ||
                rules.any { it.equals("D6", true) }

        val refusal: Boolean get() = kind == "refusal"
    }

    data class Order(
        val id: String,
        val plan: String = "",
        val kind: String = "work",
        val text: String = "",
        val target: Ref? = null,
        val spawn: String = "",
        val client: String = "",
        val state: String = "",
        val createdAt: Long? = null,
        val deliveredAt: Long? = null,
        val report: String = "",
        val reportAt: Long? = null,
        val failures: Int = 0,
        val behind: String = "",
        val resource: String = "",
        val reroutedTo: String = "",
        val ageS: Long? = null,
        val at: Long? = null,
        val dismissedAt: Long? = null,
    ) {
        val dismissed: Boolean get() = dismissedAt != null

        /**
         * Without createdAt, the start is rebuilt from the age in seconds. For example, ageS 90
         * gives now − 90_000.
         */
        fun since(now: Long): Long? = createdAt ?: ageS?.let { now - it * 1000 }
    }

    data class Session(
        val id: Long?,
        val machine: String,
        val name: String,
        val login: String,
        val cwd: String,
        val state: String,
        val stale: Boolean,
        val seenS: Long?,
        val role: String,
    )

    /**
     * One line of the conversation. Messages the host has not saved yet
     * carry an id <= 0.
     */
    data class Msg(
        val id: Long,
        val at: Long? = null,
        val role: String = "jarvis",
        val kind: String = "text",
        val text: String = "",
        val title: String = "",
        val ringkas: String = "",
        val via: String = "",
        val orders: List<String> = emptyList(),
        val order: String = "",
        val decision: Decision? = null,
        val pending: Boolean = false,
        val failed: String = "",
        val replyTo: Long? = null,
        val files: List<FileRef> = emptyList(),
    )

    /** A file attached to a message: the host's file id plus name, type and size. */
    data class FileRef(val id: String, val name: String, val mime: String = "", val size: Long = 0)

    /** Age after which the main session counts as stale. */
    const val STALE_MS = 600_000L

    /**
     * A main session that has never been seen is never stale.
     */
    data class Main(
        val id: Long?,
        val name: String,
        val machine: String,
        val state: String,
        val listening: Boolean = false,
        val lastSeen: Long? = null,
    ) {
        /** True when the main session was last seen more than [STALE_MS] ago. */
        fun stale(now: Long): Boolean = lastSeen?.let { now - it > STALE_MS } == true
    }

    data class Counts(val orders: Int, val decided: Int, val needsYou: Int)

    /** A digest parsed from a dashboard payload. */
    data class Digest(
        val slot: String,
        val at: Long?,
        val ringkas: String,
        val sections: List<Pair<String, List<String>>>,
    )

    data class State(
        val halted: Boolean = false,
        val haltAt: Long? = null,
        val haltBy: String = "",
        val haltReason: String = "",
        val main: Main? = null,
        val counts: Counts = Counts(0, 0, 0),
        val orders: List<Order> = emptyList(),
        val decisions: List<Decision> = emptyList(),
        val asks: List<Decision> = emptyList(),
        val roster: List<Session> = emptyList(),
        /** Open orders that got stuck. */
        val blockers: List<Order> = emptyList(),
        val quietNow: Boolean = false,
    ) {
        val openOrders: List<Order> get() = orders.filter { isOpen(it.state) }
        /**
         * A zero count from the host falls back to the local count, so a host zero is never shown
         * over local data.
         */
        val running: Int get() = if (counts.orders > 0) counts.orders else openOrders.size
        val needsYou: Int get() = if (counts.needsYou > 0) counts.needsYou else asks.size
        val decidedToday: Int get() =
            if (counts.decided > 0) counts.decided
            else decisions.count { it.route == "auto" || it.state == "timed_out" }

        /** Open asks plus open orders. */
        val inFlight: Int get() = needsYou + openOrders.size
    }

    // ---- timeline --------------------------------------------------------

    /**
     * The conversation in chronological order: saved messages plus open
     * decisions and blockers dated no earlier than the first saved message,
     * minus dismissed and hidden ones. Unsaved messages come last.
     */
    fun timeline(messages: List<Msg>, st: State?, hidden: Set<String> = emptySet()): List<Item> {
        val saved = messages.filter { it.id > 0 }
        val pending = messages.filter { it.id <= 0 }
        val floor = saved.mapNotNull { it.at }.minOrNull()
        // `distinctBy` keeps the first copy, so an ask wins over a decision with the same id.
        val open = (st?.asks.orEmpty() + st?.decisions.orEmpty())
            .distinctBy { it.id }
            .filter { !it.dismissed && !hidden.contains(hideKey(it)) }
            .map { Item.D(it) }
        val blockers = (st?.blockers.orEmpty())
            .filter { !it.dismissed && !hidden.contains(hideKey(it)) }
            .map { Item.B(it) }
        val anchors = (open + blockers)
            .filter { it.at != null && (floor == null || it.at!! >= floor) }
        // Nulls sort first here, so saved messages without a time lead the list. Anchors are never
        // null because of the filter above. The key breaks ties between items with equal times.
        return (saved.map { Item.M(it) } + anchors)
            .sortedWith(compareBy<Item> { it.at }.thenBy { it.key }) +
            pending.map { Item.M(it) }
    }

    /** Decisions and blockers that wait for the owner, oldest first. */
    fun needs(st: State?, hidden: Set<String>, now: Long): List<Need> {
        val s = st ?: return emptyList()
        // As in [timeline], the ask copy wins over a decision with the same id.
        val ds = (s.asks + s.decisions).distinctBy { it.id }
            .filter { !it.dismissed && !hidden.contains(hideKey(it)) && card(it, now) in NEEDS }
            .map { Need.D(it) }
        val bs = s.blockers.filter { !it.dismissed && !hidden.contains(hideKey(it)) }.map { Need.B(it) }
        // Need times ignore deliveredAt, unlike [Item]. Entries with no time sort first.
        return (ds + bs).sortedBy { it.at }
    }

    sealed class Item(val at: Long?, val key: String) {
        /**
         * The prefixes keep keys unique across the three kinds and fix the tie order for equal
         * times.
         */
        class M(val msg: Msg) : Item(msg.at, "m${msg.id}")
        class D(val decision: Decision) :
            Item(decision.createdAt ?: decision.deliveredAt, "d${decision.id}")
        class B(val order: Order) :
            Item(order.at ?: order.reportAt ?: order.deliveredAt ?: order.createdAt, "b${order.id}")
    }

    // ---- foreground ------------------------------------------------------

    /** Something the owner still has to act on. */
    sealed class Need(val at: Long?, val key: String) {
        class D(val decision: Decision) : Need(decision.createdAt, "d${decision.id}")
        class B(val order: Order) :
            Need(order.at ?: order.reportAt ?: order.createdAt, "b${order.id}")
    }

    /**
     * Like [timeline], but the anchors are exactly what [needs] reports,
     * whatever their date.
     */
    fun stream(messages: List<Msg>, st: State?, hidden: Set<String>, now: Long): List<Item> {
        val saved = messages.filter { it.id > 0 }.map { Item.M(it) }
        val anchors = needs(st, hidden, now).map {
            when (it) {
                is Need.D -> Item.D(it.decision)
                is Need.B -> Item.B(it.order)
            }
        }
        // Items with no time sort after every dated item, then by time, then by key. Unsaved
        // messages always come after the sorted part.
        return (saved + anchors).sortedWith(compareBy<Item> { it.at == null }.thenBy { it.at }.thenBy { it.key }) +
            messages.filter { it.id <= 0 }.map { Item.M(it) }
    }

    /** Age as a short string: "5 s" / "3 min" / "2 h" / "1 d"; empty when unknown. */
    fun age(from: Long?, now: Long): String {
        if (from == null) return ""
        // Times in the future show as "0 s". Units truncate, so 125_000 ms gives "2 min".
        val sec = ((now - from) / 1000).coerceAtLeast(0)
        return when {
            sec < 60 -> "${sec} s"
            sec < 3600 -> "${sec / 60} min"
            sec < 86_400 -> "${sec / 3600} h"
            else -> "${sec / 86_400} d"
        }
    }

    // ---- ids and actions ---------------------------------------------------

    const val ACTION_DISMISS = "app.veltario.jarvis.TWIN_DISMISS"
    const val ACTION_SWIPED = "app.veltario.jarvis.TWIN_SWIPED"

    private val DECISION_ID = Regex("^d-[0-9a-f]{4,32}$")
    /**
     * An order id may carry a suffix of one or two digits, for example "o-1a2b#3".
     */
    private val ORDER_ID = Regex("^o-[0-9a-f]{4,8}(#[0-9]{1,2})?$")

    fun validDecisionId(id: String?): Boolean = id != null && DECISION_ID.matches(id)
    fun validOrderId(id: String?): Boolean = id != null && ORDER_ID.matches(id)

    /**
     * Id of a dismiss or swipe action, or null unless the action is one of
     * those two and the id is a well-formed decision or order id.
     */
    fun dismissTarget(action: String?, id: String?): String? {
        // The id must pass one of the two id patterns. A mismatch on either the action or the id
        // gives null.
        if ((action != ACTION_DISMISS && action != ACTION_SWIPED) ||
            (!validDecisionId(id) && !validOrderId(id))) return null
        return id
    }

    /** Key under which a decision is hidden. */
    fun hideKey(d: Decision): String = "d:${d.id}"

    /** Key under which a blocker is hidden: its id plus its time. */
    fun hideKey(o: Order): String = "b:${o.id}@${o.at ?: o.reportAt ?: o.createdAt ?: 0L}"

    /** Asks that are neither dismissed nor hidden. */
    fun visibleAsks(st: State?, hidden: Set<String>): List<Decision> =
        st?.asks.orEmpty().filter { !it.dismissed && !hidden.contains(hideKey(it)) }

    /** Options the owner can pick, by number. */
    fun askOptions(d: Decision): List<Option> = d.options.filter { !it.disabled }.sortedBy { it.n }

    // ---- classification ----------------------------------------------------

    enum class Card {
        PICKED, TIMED_OUT, HOLDING, ASK, PEC, OWNER_HOLD, REFUSAL,
        LEFT, UNDONE, ANSWERED, FAILED, SUGGESTED, REPLIED, ASK_TEXT,
    }

    /** Card class of a decision; the first matching rule wins. */
    fun card(d: Decision, now: Long): Card = when {
        d.state == "undone" -> Card.UNDONE
        d.state == "owner_answered" -> Card.ANSWERED
        d.state == "failed" -> Card.FAILED
        d.refusal -> Card.REFUSAL
        d.pullOnly && d.route != "owner_hold" && !d.pec -> Card.SUGGESTED
        d.route == "owner_hold" -> Card.OWNER_HOLD
        d.route == "left_waiting" -> Card.LEFT
        holding(d, now) -> Card.HOLDING
        d.kind == "reply" && d.replyText.isNotBlank() && d.state in setOf("delivered", "timed_out")
        -> Card.REPLIED
        d.state == "timed_out" -> Card.TIMED_OUT
        // Any state other than "asked" on a route other than "ask" lands here. This includes
        // states the host may add later.
        d.state != "asked" && d.route != "ask" -> Card.PICKED
        d.pec -> Card.PEC
        askOptions(d).isEmpty() -> Card.ASK_TEXT
        else -> Card.ASK
    }

    /** True while the decision is still inside its hold window. */
    fun holding(d: Decision, now: Long): Boolean =
        d.holdUntil?.let { now < it } == true && d.state in HOLD_STATES

    /**
     * A non-empty undoOrder means an undo already exists. The host's `undoable` flag, when sent,
     * overrides the state-based fallback.
     */
    fun undoable(d: Decision, now: Long): Boolean =
        !d.refusal && !d.pullOnly && d.undoOrder.isEmpty() &&
            d.state != "undone" &&
            (d.undoableFlag ?: (d.state == "delivered" || d.state == "timed_out" || holding(d, now)))

    /** Whether the owner can still answer the decision. */
    fun answerable(d: Decision): Boolean =
        !d.refusal && !d.pullOnly &&
            (d.state == "asked" || d.route == "left_waiting" || d.state == "deciding") &&
            d.route != "owner_hold"

    /** Whether the decision points at a monitor that can be opened. */
    fun openable(d: Decision): Boolean = d.monitorKey.isNotBlank()

    /** Host of the decision's session; "local" when none is given. */
    fun sessionHost(d: Decision): String = d.host.ifBlank { "local" }

    // ---- language --------------------------------------------------------

    fun secondsLeft(until: Long?, now: Long): Long? =
        until?.let { ((it - now + 999) / 1000).coerceAtLeast(0) }

    /** "7 min" / "45 s"; null without a deadline. */
    fun left(until: Long?, now: Long): String? {
        val s = secondsLeft(until, now) ?: return null
        // Minutes round up. For example, 61 s gives "2 min" and 60 s gives "1 min".
        return if (s >= 60) "${(s + 59) / 60} min" else "$s s"
    }

    /** Decision states in which a hold still applies. */
    private val HOLD_STATES = setOf("deciding", "holding", "")

    /**
     * `Locale.ROOT` keeps the decimal point a dot, for example 0.8 gives "0.80".
     */
    fun confidence(c: Double?): String = c?.let { "%.2f".format(Locale.ROOT, it) } ?: ""

    // ---- notifications -----------------------------------------------------

    /** Night hours in WIB: from 23:00 until 06:00. */
    fun quiet(now: Long): Boolean {
        // The hour is taken in Jakarta time whatever the device zone is, so 23:00 through 05:59 is
        // quiet.
        val h = Instant.ofEpochMilli(now).atZone(WIB).hour
        return h >= 23 || h < 6
    }

    fun critical(d: Decision): Boolean =
        (d.refusal && d.size != "small") ||
            d.pec ||
            d.route == "owner_hold"

    /** Kind of notification a decision gets, or null for none. */
    fun notifyKind(d: Decision, now: Long): Notify? {
        // A dismissed decision never notifies, whatever its card.
        if (d.dismissed) return null
        return when (card(d, now)) {
            // Done cards notify only while they can still be undone.
            Card.PICKED, Card.TIMED_OUT, Card.HOLDING, Card.REPLIED ->
                if (undoable(d, now)) Notify.DONE else null
            Card.ASK, Card.ASK_TEXT -> Notify.ASK
            Card.PEC -> Notify.PEC
            Card.OWNER_HOLD -> Notify.HOLD
            // Small refusals stay silent. Every other refusal notifies.
            Card.REFUSAL -> if (d.size == "small") null else Notify.REFUSAL
            Card.SUGGESTED -> Notify.ASK
            Card.LEFT, Card.UNDONE, Card.ANSWERED, Card.FAILED -> null
        }
    }

    enum class Notify { DONE, ASK, PEC, HOLD, REFUSAL }

    /** Stable notification key, used for dedup across polls. */
    fun notifyKey(d: Decision, kind: Notify): String = "${d.id}:${kind.name.lowercase(Locale.ROOT)}"

    /** Up to two reversible options for notification actions. */
    fun notifyOptions(d: Decision): List<Option> = askOptions(d).filter { !it.irreversible }.take(2)

    // ---- time --------------------------------------------------------------

    val WIB: ZoneId = ZoneId.of("Asia/Jakarta")

    /** Wall clock time "HH:mm" in the given zone; empty when unknown. */
    fun hm(ms: Long?, zone: ZoneId): String =
        ms?.let { DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(it).atZone(zone)) } ?: ""

    // ---- errors ------------------------------------------------------------

    /** Maps an HTTP status and error code to the reason shown to the owner. */
    fun why(status: Int, code: String): Why = when {
        // `&&` binds tighter than `||`, so a 423 means HALTED only when it has no code. Code
        // checks come before status checks where they share a result.
        code == "halted" || status == 423 && code.isEmpty() -> Why.HALTED
        code == "locked" || code == "needs_unlock" -> Why.LOCKED
        status == 429 || code == "rate_limited" -> Why.RATE
        code == "no_main" || code == "not_main" -> Why.NO_MAIN
        code == "twin_off" -> Why.OFF
        status == 502 || code == "host_error" -> Why.HOST
        // A 404 without an error code comes from a host that lacks the endpoint.
        status == 404 && code.isEmpty() -> Why.OLD_SERVER
        // This catches the 404s that carry a code. A 404 with no code has already become
        // OLD_SERVER above.
        status == 404 || status == 410 || code == "gone" ||
            code == "not_found" || code == "not_open" ||
            code == "not_undoable" || code == "not_reroutable" -> Why.GONE
        // Status 0 reaches here only when no known code matched first.
        status == 0 -> Why.OFFLINE
        else -> Why.OTHER
    }

    enum class Why { HALTED, LOCKED, RATE, NO_MAIN, OLD_SERVER, OFF, HOST, OFFLINE, GONE, OTHER }

    // ---- attachments -------------------------------------------------------

    /** Most files per message. */
    const val MAX_FILES = 10

    /** File size limit: 100 MiB. */
    const val MAX_BYTES = 100L shl 20

    /**
     * A file picked in the composer. `id` is null until the host has
     * accepted the upload; a non-empty `failed` holds the reason it failed.
     */
    data class Attachment(
        val key: Long,
        val name: String,
        val mime: String = "",
        val size: Long = -1,
        val sent: Long = 0,
        val id: String? = null,
        val failed: String = "",
    ) {
        val uploading: Boolean get() = id == null && failed.isEmpty()

        /** Upload progress 0..1; null when the size is unknown. */
        val fraction: Float?
            get() = if (size > 0) (sent.toFloat() / size).coerceIn(0f, 1f) else null

        /**
         * Null until the host has given an id. An unknown size (-1) is sent as 0.
         */
        fun ref(): FileRef? = id?.let { FileRef(it, name, mime, size.coerceAtLeast(0)) }
    }

    /** How many of the added files still fit under [MAX_FILES]. */
    fun room(current: Int, adding: Int): Int = adding.coerceAtMost((MAX_FILES - current).coerceAtLeast(0))

    /** Whether the composer can send. */
    enum class Ready { SEND, WAIT, FIX, NOTHING }

    /**
     * A failed file blocks sending before an upload in progress does. A blank text with files
     * still counts as something to send.
     */
    fun ready(typed: String, atts: List<Attachment>): Ready = when {
        typed.isBlank() && atts.isEmpty() -> Ready.NOTHING
        atts.any { it.failed.isNotEmpty() } -> Ready.FIX
        atts.any { it.uploading } -> Ready.WAIT
        else -> Ready.SEND
    }

    /**
     * Text to send: the trimmed typed text; without one, for a legacy server
     * a text naming the files, else "". Null when there is nothing to send.
     */
    fun sendText(typed: String, files: List<FileRef>, format: (String) -> String, legacy: Boolean = false): String? {
        val t = typed.trim()
        // Text is capped at 8000 characters, as in [messageBody].
        if (t.isNotEmpty()) return t.take(8000)
        if (files.isEmpty()) return null
        return if (legacy) {
            // Files with a blank name are listed as "file".
            format(files.joinToString(", ") { it.name.ifBlank { "file" } }).take(8000)
        } else ""
    }

    /** True when the server rejected the message over its text field. */
    fun needsLegacyText(status: Int, code: String, detail: String): Boolean =
        status == 422 && code == "invalid" && detail.contains("text", ignoreCase = true)

    /** File ids the server did not know. */
    fun unknownFiles(status: Int, code: String, body: JSONObject?): List<String> =
        if (status == 422 && code == "files_unknown") strings(body?.optJSONArray("files")) else emptyList()

    /**
     * Card classes that put a decision in [needs].
     */
    val NEEDS = setOf(Card.ASK, Card.ASK_TEXT, Card.PEC, Card.OWNER_HOLD, Card.REFUSAL, Card.LEFT, Card.HOLDING, Card.SUGGESTED)

    // ---- orders and sessions -----------------------------------------------

    private val OPEN = setOf("queued", "delivered", "working", "blocked")

    fun isOpen(state: String): Boolean = state in OPEN

    fun cancellable(o: Order): Boolean = isOpen(o.state)

    /** Failed, blocked or expired orders, and orders queued longer than [STALE_MS]. */
    fun reroutable(o: Order, now: Long): Boolean =
        o.state in setOf("failed", "blocked", "expired") ||
            (o.state == "queued" && o.since(now)?.let { now - it > STALE_MS } == true)

    fun orderTone(state: String): Tone = when (state) {
        "done" -> Tone.OK
        "delivered", "working" -> Tone.RUN
        "queued" -> Tone.WAIT
        "failed", "blocked" -> Tone.ALERT
        else -> Tone.MUTE
    }

    /**
     * A stale session is muted whatever its state.
     */
    fun sessionTone(state: String, stale: Boolean): Tone = when {
        stale -> Tone.MUTE
        state == "listening" -> Tone.OK
        state == "working" || state == "active" -> Tone.RUN
        state == "waiting" -> Tone.WAIT
        state == "blocked" -> Tone.ALERT
        else -> Tone.MUTE
    }

    enum class Tone { OK, RUN, WAIT, ALERT, MUTE }

    // ---- parsing — tolerant of missing and null fields ---------------------

    private fun str(o: JSONObject, k: String): String = if (o.isNull(k)) "" else o.optString(k, "")
    /**
     * A present value that cannot be read as a number becomes 0, not null.
     */
    private fun intOrNull(o: JSONObject, k: String): Int? =
        if (o.has(k) && !o.isNull(k)) o.optInt(k) else null
    private fun lng(o: JSONObject, k: String): Long? =
        if (o.has(k) && !o.isNull(k)) o.optLong(k) else null

    /** Epoch seconds or milliseconds, or an ISO-8601 string, as epoch ms. */
    fun time(v: Any?): Long? = when (v) {
        // A JSON null reads as no time, the same as a missing key.
        null, JSONObject.NULL -> null
        is Number -> {
            val n = v.toLong()
            // Numbers below 100 billion are read as epoch seconds and anything larger as
            // milliseconds. For example, 1_700_000_000 becomes 1_700_000_000_000, while
            // 1_700_000_000_000 is kept as it is.
            if (n < 100_000_000_000L) n * 1000 else n // seconds → ms
        }
        is String -> {
            // With offset, as instant, or as local time read as UTC.
            if (v.isBlank()) null
            else runCatching { OffsetDateTime.parse(v).toInstant().toEpochMilli() }
                .recoverCatching { Instant.parse(v).toEpochMilli() }
                .recoverCatching { LocalDateTime.parse(v).toInstant(ZoneOffset.UTC).toEpochMilli() }
                .getOrNull()
        }
        else -> null
    }

    private fun moment(o: JSONObject, k: String): Long? =
        if (o.has(k)) time(o.opt(k)) else null

    /**
     * JSON nulls and blank entries are dropped. Non-string entries keep their string form.
     */
    private fun strings(a: JSONArray?): List<String> =
        (0 until (a?.length() ?: 0)).mapNotNull { a!!.opt(it)?.takeIf { v -> v != JSONObject.NULL }?.toString() }
            .filter { it.isNotBlank() }

    /**
     * Entries that are not objects are skipped.
     */
    private fun objects(a: JSONArray?): List<JSONObject> =
        (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }

    /** A ref from an object, a plain name or a bare id. */
    fun ref(v: Any?): Ref? = when (v) {
        is JSONObject -> Ref(lng(v, "id"), str(v, "name").ifEmpty { str(v, "label") }, str(v, "machine"))
        is String -> if (v.isBlank()) null else Ref(null, v, "")
        is Number -> Ref(v.toLong(), "", "")
        else -> null
    }

    fun option(o: JSONObject, i: Int): Option {
        val label = str(o, "label").ifEmpty { str(o, "text") }
        // Options without `n` are numbered by position from 1. Only `label`, not the `text`
        // fallback, is checked for the tag. A non-blank `refused` also disables the option.
        return Option(
            n = intOrNull(o, "n") ?: (i + 1),
            label = label,
            // Either the flag or a "(Recommended)" tag in the label marks it.
            recommended = o.optBoolean("recommended") || str(o, "label").contains("(Recommended)", ignoreCase = true),
            irreversible = o.optBoolean("irreversible"),
            disabled = o.optBoolean("disabled") ||
                (o.has("refused") && !o.isNull("refused") && o.optString("refused").isNotBlank()),
            refused = if (o.isNull("refused")) "" else o.optString("refused"),
        )
    }

    fun decision(o: JSONObject?): Decision? {
        if (o == null) return null
        val id = str(o, "id")
        // A decision without an id is dropped from every list.
        if (id.isEmpty()) return null
        // Options and question may sit at the top level or inside `prompt`.
        val prompt = o.optJSONObject("prompt")
        // Top-level options win over those inside `prompt`.
        val opts = o.optJSONArray("options") ?: prompt?.optJSONArray("options")
        // A missing `closed` is read from `delivery.closed`. Non-numeric picks read as 0.
        return Decision(
            id = id,
            session = ref(o.opt("session")) ?: ref(o.opt("session_name")),
            kind = str(o, "kind").ifEmpty { "question" },
            question = str(o, "question").ifEmpty { prompt?.let { str(it, "question") } ?: "" },
            options = objects(opts).mapIndexed { i, x -> option(x, i) },
            choice = intOrNull(o, "choice"),
            picks = (0 until (o.optJSONArray("picks")?.length() ?: 0)).map { o.getJSONArray("picks").optInt(it) },
            confidence = if (o.has("confidence") && !o.isNull("confidence")) o.optDouble("confidence") else null,
            reason = str(o, "reason"),
            rules = strings(o.optJSONArray("rules")),
            route = str(o, "route"),
            state = str(o, "state"),
            askUntil = moment(o, "ask_until"),
            holdUntil = moment(o, "hold_until"),
            deliveredAt = moment(o, "delivered_at"),
            createdAt = moment(o, "created_at"),
            ownerNote = str(o, "owner_note"),
            undoOrder = str(o, "undo_order"),
            client = str(o, "client"),
            size = str(o, "size"),
            undoableFlag = if (o.has("undoable") && !o.isNull("undoable")) o.optBoolean("undoable") else null,
            pullOnly = o.optBoolean("pull_only"),
            dismissedAt = moment(o, "dismissed_at"),
            pecFlag = o.optBoolean("pec"),
            replyText = str(o, "reply_text"),
            intent = str(o, "intent"),
            monitorKey = str(o, "monitor_key"),
            host = str(o, "host"),
            closed = str(o, "closed").ifEmpty { o.optJSONObject("delivery")?.let { str(it, "closed") } ?: "" },
        )
    }

    fun order(o: JSONObject?): Order? {
        if (o == null) return null
        val id = str(o, "id")
        if (id.isEmpty()) return null
        val spawnObj = o.optJSONObject("spawn")
        val spawn = if (spawnObj != null)
            // For example, name "w1" with no machine gives "w1". Both present give "w1 · box".
            listOf(str(spawnObj, "name"), str(spawnObj, "machine")).filter { it.isNotEmpty() }
                .joinToString(" · ")
        else str(o, "spawn")
        return Order(
            id = id,
            plan = str(o, "plan"),
            kind = str(o, "kind").ifEmpty { "work" },
            text = str(o, "text"),
            target = ref(o.opt("target")),
            spawn = spawn,
            client = str(o, "client"),
            state = str(o, "state"),
            createdAt = moment(o, "created_at"),
            deliveredAt = moment(o, "delivered_at"),
            report = str(o, "report"),
            reportAt = moment(o, "report_at"),
            failures = o.optInt("failures"),
            behind = str(o, "behind"),
            resource = str(o, "resource"),
            reroutedTo = str(o, "rerouted_to"),
            ageS = lng(o, "age_s"),
            at = moment(o, "at"),
            dismissedAt = moment(o, "dismissed_at"),
        )
    }

    /** Trail entries, oldest first. */
    fun events(a: JSONArray?): List<Event> = objects(a).map { e ->
        // `detail` is either a string or an object.
        val detail = when (val d = e.opt("detail")) {
            is JSONObject -> str(d, "text").ifEmpty { str(d, "note") }.ifEmpty { str(d, "reason") }
                .ifEmpty {
                    // No prose field: list the remaining non-null keys and values.
                    d.keys().asSequence().filter { !d.isNull(it) }
                        .joinToString(" · ") { k -> "$k ${d.opt(k)}" }
                }
            // A missing or null detail gives an empty string. Entries without a time sort first.
            null, JSONObject.NULL -> ""
            else -> d.toString()
        }
        Event(
            at = moment(e, "at"),
            kind = str(e, "kind"),
            detail = detail,
        )
    }.sortedBy { it.at }

    data class Event(val at: Long?, val kind: String, val detail: String)

    const val FAILED = "failed"

    fun msg(o: JSONObject?): Msg? {
        if (o == null) return null
        // A message without a numeric id is dropped.
        val id = lng(o, "id") ?: return null
        val role = str(o, "role").ifEmpty { "jarvis" }
        val stateStr = str(o, "status")
        val serverAt = moment(o, "at")
        // The time falls back to created_at. The kind defaults to "text" for the owner and "reply"
        // otherwise. Pending and failed apply only to owner messages.
        return Msg(
            id = id,
            at = serverAt ?: moment(o, "created_at"),
            role = role,
            kind = str(o, "kind").ifEmpty { if (role == "owner") "text" else "reply" },
            text = str(o, "text"),
            title = str(o, "title"),
            ringkas = str(o, "ringkas"),
            via = str(o, "via"),
            orders = strings(o.optJSONArray("orders")),
            order = str(o, "order"),
            decision = decision(o.optJSONObject("decision")),
            pending = role == "owner" && stateStr == "pending",
            failed = if (role == "owner") {
                when (stateStr) {
                    // A failure with no detail still shows a non-empty reason.
                    FAILED -> str(o, "detail").ifEmpty { FAILED }
                    else -> ""
                }
            } else "",
            replyTo = lng(o, "reply_to"),
            files = fileRefs(o.optJSONArray("files")),
        )
    }

    fun messages(o: JSONObject?): List<Msg> =
        objects(o?.optJSONArray("messages")).mapNotNull { msg(it) }.sortedBy { it.at }

    // ---- state ------------------------------------------------------------

    fun session(o: JSONObject): Session = Session(
        id = lng(o, "id"),
        machine = str(o, "machine"),
        name = str(o, "name"),
        login = str(o, "login"),
        cwd = str(o, "cwd"),
        state = str(o, "state"),
        stale = o.optBoolean("stale"),
        seenS = lng(o, "seen_s"),
        role = str(o, "role"),
    )

    fun state(o: JSONObject?): State {
        if (o == null) return State()
        val h = o.optJSONObject("halt")
        val m = o.optJSONObject("main")
        val c = o.optJSONObject("counts")

        // First of the keys that is present; 0 when none is.
        fun count(counts: JSONObject?, vararg keys: String): Int =
            keys.firstNotNullOfOrNull { k -> counts?.takeIf { it.has(k) }?.optInt(k) } ?: 0

        return State(
            halted = o.optBoolean("halted"),
            haltAt = h?.let { moment(it, "at") },
            haltBy = h?.let { str(it, "by") } ?: "",
            haltReason = h?.let { str(it, "reason") } ?: "",
            main = m?.let {
                // An unnamed main session is shown as "jarvis-main".
                Main(
                    id = lng(it, "id"),
                    name = str(it, "name").ifEmpty { "jarvis-main" },
                    machine = str(it, "machine"),
                    state = str(it, "state"),
                    listening = it.optBoolean("listening"),
                    lastSeen = moment(it, "last_seen"),
                )
            },
            counts = Counts(
                orders = count(c, "orders_open", "orders"),
                decided = count(c, "decided_today", "decided"),
                needsYou = count(c, "needs_you"),
            ),
            orders = objects(o.optJSONArray("orders")).mapNotNull { order(it) },
            decisions = objects(o.optJSONArray("decisions")).mapNotNull { decision(it) },
            asks = objects(o.optJSONArray("asks")).mapNotNull { decision(it) },
            roster = objects(o.optJSONArray("roster")).map { session(it) },
            blockers = objects(o.optJSONArray("blockers")).mapNotNull { order(it) },
            quietNow = o.optBoolean("quiet"),
        )
    }

    /**
     * Newest first. Decisions without a time go last.
     */
    fun decisions(o: JSONObject?): List<Decision> =
        objects(o?.optJSONArray("decisions")).mapNotNull { decision(it) }.sortedByDescending { it.createdAt }

    fun orders(o: JSONObject?): List<Order> =
        objects(o?.optJSONArray("orders")).mapNotNull { order(it) }

    // ---- dashboard → digest card ------------------------------------------

    /** A digest from a payload with `ringkas` or `sections`; null otherwise. */
    fun digest(o: JSONObject?): Digest? {
        if (o == null) return null
        // An object without either key is not a digest, even if it has `at` or `slot`.
        if (!(o.has("ringkas") || o.has("sections"))) return null
        return Digest(
            slot = str(o, "slot"),
            at = moment(o, "at"),
            ringkas = str(o, "ringkas"),
            sections = objects(o.optJSONArray("sections")).map { s ->
                val title = str(s, "title")
                // A section without lines falls back to a single line from `text`. A section with
                // neither gets no lines.
                val lines = strings(s.optJSONArray("lines"))
                    .ifEmpty { listOf(str(s, "text")).filter { it.isNotEmpty() } }
                title to lines
            },
        )
    }

    // ---- merge ---------------------------------------------------------------

    /**
     * Merges a fresh batch into the known messages by id; fresh entries win.
     * Unsaved messages (id <= 0) stay at the end until an owner message with
     * the same text, no more than two minutes older, has arrived.
     */
    fun merge(old: List<Msg>, fresh: List<Msg>): List<Msg> {
        val saved = LinkedHashMap<Long, Msg>()
        old.filter { it.id > 0 }.forEach { saved[it.id] = it }
        // Fresh entries replace known ones with the same id.
        fresh.forEach { saved[it.id] = it }
        val list = saved.values.sortedBy { it.at }
        val orphans = old.filter { it.id <= 0 }
            .filterNot { p -> list.any { o -> o.role == "owner" && o.text.trim() == p.text.trim() && (o.at ?: Long.MAX_VALUE) >= (p.at ?: 0) - 120_000 } }
        return list + orphans
    }

    /**
     * Cursor for the next fetch: just below the smallest pending saved
     * message, otherwise the highest saved id.
     */
    fun lastId(list: List<Msg>): Long? {
        val saved = list.filter { it.id > 0 }
        // A saved message still flagged pending pulls the cursor to just below it, so the next
        // fetch returns it again. For example, ids 5, 7 (pending) and 9 give 6.
        saved.filter { it.pending }.map { it.id }.minOrNull()?.let { return it - 1 }
        return saved.maxOfOrNull { it.id }
    }

    // ---- local file map ------------------------------------------------------

    /**
     * Files attached to owner messages, kept locally by message id and
     * applied to messages that arrive without them.
     */
    object FileMap {
        const val FILE_MAP_CAP = 100

        /** Adds the files of a message, dropping the oldest ids beyond [FILE_MAP_CAP]. */
        fun put(map: Map<Long, List<FileRef>>, messageId: Long, files: List<FileRef>): Map<Long, List<FileRef>> {
            // Messages without files and unsaved messages (id <= 0) leave the map unchanged.
            if (files.isEmpty() || messageId <= 0) return map
            // The new map is built from a copy, and ids sort ascending, so the smallest message
            // ids go first. Each message keeps at most [MAX_FILES] files.
            return TreeMap(map).also {
                it[messageId] = files.take(MAX_FILES)
                while (it.size > FILE_MAP_CAP) it.remove(it.firstKey())
            }
        }

        fun encode(map: Map<Long, List<FileRef>>): String {
            val root = JSONObject()
            map.forEach { (id, files) ->
                root.put(id.toString(), JSONArray(files.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("mime", it.mime).put("size", it.size)
                }))
            }
            return root.toString()
        }

        fun decode(json: String?): Map<Long, List<FileRef>> {
            // A null or malformed string gives an empty map. Keys that are not numbers are
            // skipped.
            val o = runCatching { JSONObject(json ?: "{}") }.getOrNull() ?: return emptyMap()
            val map = TreeMap<Long, List<FileRef>>()
            o.keys().forEach { k ->
                k.toLongOrNull()?.let { id -> map[id] = fileRefs(o.optJSONArray(k)) }
            }
            return map
        }

        fun apply(msgs: List<Msg>, map: Map<Long, List<FileRef>>): List<Msg> =
            msgs.map { if (it.role == "owner" && it.files.isEmpty() && map[it.id] != null) it.copy(files = map.getValue(it.id)) else it }
    }

    /** Human-readable file size. */
    fun size(bytes: Long): String = when {
        bytes < 0 -> ""
        bytes < 1024 -> "$bytes B"
        // Units truncate. For example, 1536 gives "1 KB" and 1_572_864 gives "1.5 MB". A negative
        // size gives "".
        bytes < 1 shl 20 -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(Locale.ROOT, bytes / 1048576.0)
    }

    /** JSON body of a new message. */
    fun messageBody(text: String, files: List<String> = emptyList()): JSONObject {
        // The text is trimmed and capped at 8000 characters. Every message is marked as sent from
        // the phone.
        val b = JSONObject().put("text", text.trim().take(8000)).put("via", "phone")
        // Ids beyond [MAX_FILES] are not sent.
        if (files.isNotEmpty()) b.put("files", JSONArray(files.take(MAX_FILES)))
        return b
    }

    fun fileRefs(a: JSONArray?): List<FileRef> = objects(a).mapNotNull { o ->
        val id = str(o, "id")
        // File entries without an id are dropped.
        if (id.isEmpty()) null else FileRef(id, str(o, "name"), str(o, "mime"), o.optLong("size"))
    }
}
