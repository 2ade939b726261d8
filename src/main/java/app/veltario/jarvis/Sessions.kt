package app.veltario.jarvis

import org.json.JSONArray
import org.json.JSONObject

/** Сессии, как их отдаёт hub: разбор, порядок и подписи для виджета «Сессии». */
object Sessions {

    data class Session(
        val key: String,
        val host: String = "",
        val label: String,
        val status: String,
        val statusText: String = "",
        val detail: String = "",
        val kind: String = "",
        val login: String = "",
        val updated: String = "",
        val waitingFor: String = "",
    )

    /** Сессия из JSON-объекта: JSON null не становится строкой «null»,
     *  запись без ключа отбрасывается. */
    fun parse(o: JSONObject?): Session? {
        if (o == null) return null
        /**
         * Absent fields also come back as "", because optString defaults to an empty string.
         */
        fun s(name: String) = if (o.isNull(name)) "" else o.optString(name)
        /**
         * A whitespace-only key also drops the record. The return inside ifBlank leaves parse
         * itself.
         */
        val key = s("key").ifBlank { return null }
        return Session(
            key = key,
            host = s("host"),
            label = s("label").ifEmpty { key },
            status = s("status"),
            statusText = s("status_text"),
            detail = s("detail"),
            kind = s("kind"),
            login = s("login"),
            updated = s("updated"),
            waitingFor = s("waiting_for"),
        )
    }

    /**
     * A null array gives an empty list. Elements that are not objects, or have no key, are
     * skipped.
     */
    fun parseList(arr: JSONArray?): List<Session> =
        (0 until (arr?.length() ?: 0)).mapNotNull { parse(arr?.optJSONObject(it)) }

    /** Ждущие/сбойные — сверху. */
    fun ordered(list: List<Session>): List<Session> {
        // "limit" and "waiting" share rank 0. Statuses not listed here ("done", "idle", "stopped",
        // "") get rank 4 and sink to the bottom.
        val rank = mapOf("limit" to 0, "waiting" to 0, "error" to 1, "running" to 2, "gone" to 3)
        // sortedBy is stable, so sessions with the same rank keep the hub's order. For example,
        // [running A, error B, waiting C] becomes [C, B, A].
        return list.sortedBy { rank[it.status] ?: 4 }
    }

    /** Тон статуса сессии. */
    enum class Tone { RUNNING, ATTENTION, ERROR, DONE, IDLE }

    /**
     * "gone" counts as an error, while "stopped" and unknown statuses fall through to IDLE.
     */
    fun tone(status: String): Tone = when (status) {
        "running" -> Tone.RUNNING
        "waiting", "limit" -> Tone.ATTENTION
        "error", "gone" -> Tone.ERROR
        "done" -> Tone.DONE
        else -> Tone.IDLE
    }

    /** Сырой статус хаба → строка id; для неизвестного статуса null. */
    fun statusRes(status: String): Int? = when (status) {
        "running" -> R.string.session_running
        "waiting" -> R.string.session_waiting
        "limit" -> R.string.session_limit
        "error" -> R.string.session_error
        "done" -> R.string.session_done
        "idle" -> R.string.session_idle
        "gone" -> R.string.session_gone
        "stopped" -> R.string.session_stopped
        else -> null
    }

    /** Статус для показа: status_text из хаба, иначе переведённый статус,
     *  иначе сырой статус. */
    fun statusLabel(s: Session, text: (Int) -> String): String =
        s.statusText.ifBlank {
            // text is called only when a string id exists. An unknown status is shown raw, and an
            // empty status gives an empty label.
            statusRes(s.status)?.let(text) ?: s.status
        }

    /** Имя для показа: «сервер · название», если хост задан и не «local»,
     *  иначе только название. */
    fun displayLabel(s: Session): String =
        if (s.host.isBlank() || s.host == "local") s.label else "${s.host} · ${s.label}"

    /** Название сессии для голоса: разобранное `TwinWords` на слова (или
     *  исходное, если разбор пуст), с сервером, если хост задан и не «local». */
    fun plainLabel(s: Session): String {
        val name = TwinWords.humanize(s.label).ifEmpty { s.label }
        return if (s.host.isBlank() || s.host == "local") name else "$name (server ${s.host})"
    }

    /** Тип, логин и статус через « · »; пустые части пропускаются. */
    fun info(s: Session, text: (Int) -> String): String =
        listOf(
            when (s.kind) {
                "claude-tmux" -> "Claude tmux"
                "claude-job" -> "Claude job"
                "agy" -> "Antigravity"
                else -> s.kind
            },
            s.login,
            statusLabel(s, text),
        ).filter { it.isNotBlank() }.joinToString(" · ")
}
