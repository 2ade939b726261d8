package app.veltario.jarvis

import android.os.Handler
import org.json.JSONObject
import java.util.concurrent.ExecutorService

/**
 * Agent runs in the chat: run state, polling and parsing, kept UI-free.
 * The polling runs in an executor; the callbacks come on the main thread,
 * and alive() guards late results.
 */
object AgentChat {

    // Terminal run statuses.
    val ENDED = setOf("done", "error", "locked", "stopped")

    data class Run(
        val status: String,
        val result: String = "",
        val error: String = "",
        val steps: Int = 0,
        val choices: List<String> = emptyList(),
        val files: List<String> = emptyList(),
    ) {
        // A status outside ENDED, including the "queued" default, keeps the polling going.
        val ended: Boolean get() = status in ENDED
    }

    /** JSON null → ""; optString would otherwise produce the string "null". */
    private fun optText(t: JSONObject, key: String): String =
        if (t.isNull(key)) "" else t.optString(key)

    /** Parses a run status object; an empty status counts as "queued". */
    fun parseRun(t: JSONObject): Run {
        // optJSONArray: an absent key gives null, i.e. "no list".
        val cs = t.optJSONArray("choices")
        val fs = t.optJSONArray("files")
        // The !! below never meets null: a null array gives the empty range 0 until 0, so the
        // lambda never runs.
        return Run(
            status = optText(t, "status").ifEmpty { "queued" },
            result = optText(t, "result"),
            error = optText(t, "error"),
            steps = t.optInt("tools"),
            // Blank choices are dropped; at most 4 are kept.
            choices = (0 until (cs?.length() ?: 0))
                .map { cs!!.optString(it) }
                .filter { it.isNotBlank() }
                .take(4),
            // Entries without a name are skipped.
            files = (0 until (fs?.length() ?: 0))
                .mapNotNull { fs!!.optJSONObject(it)?.optString("name")?.takeIf(String::isNotBlank) },
        )
    }

    /** Own messages starting with "▶" are run progress lines. */
    fun isRunLine(m: WidgetData.Message): Boolean =
        m.mine && m.body.trimStart().startsWith("▶")

    /** Open choices = the options of the last agent message. */
    fun openChoices(messages: List<WidgetData.Message>): List<String> =
        (messages.lastOrNull()?.takeUnless { it.mine })?.choices ?: emptyList()

    /** "done · 23:41" — empty parts omitted. */
    fun headerInfo(status: String, whenText: String): String =
        listOf(status, whenText).filter { it.isNotBlank() }.joinToString(" · ")

    /**
     * Same key as the agent list uses, e.g. id 7 gives "agent-7".
     */
    fun thread(id: Long): String = Agents.thread(id)

    /**
     * Follows a run until its end (deadline 16 min).
     * [progress] fires on every non-terminal poll with the number of tool calls,
     * [end] fires on the first terminal status and stops polling,
     * [timeout] fires once the deadline has passed.
     */
    fun follow(
        executor: ExecutorService,
        main: Handler,
        alive: () -> Boolean,
        device: DeviceStore.Device,
        run: String,
        thread: String,
        progress: (Int) -> Unit,
        end: (Run, body: JSONObject?) -> Unit,
        timeout: () -> Unit,
    ) {
        executor.execute {
            // Poll every 2 s against a 16 min deadline; the end is detected
            // by the terminal status.
            val deadline = System.currentTimeMillis() + 16 * 60_000L
            // When alive() turns false, the loop ends without calling any callback.
            while (alive()) {
                // Interruption → end the loop silently.
                if (runCatching { Thread.sleep(2_000) }.isFailure) return@execute
                // Any exception from the call counts as a failed poll and is retried after the
                // next sleep, until the deadline.
                val body = runCatching { Api.run(device, run, thread) }.getOrNull()
                    ?: if (System.currentTimeMillis() - deadline > 0) {
                        main.post { if (alive()) timeout() }
                        return@execute
                    } else continue // Network hiccup — keep polling
                // From here on, run is the parsed state and shadows the run id parameter.
                val run = parseRun(body)
                if (run.ended) {
                    // alive() is checked again on the main thread, since the screen may be gone by
                    // the time the post runs.
                    main.post { if (alive()) end(run, body) }
                    return@execute
                }
                main.post { if (alive()) progress(run.steps) }
                // Checked after each non-terminal or failed poll; 16 min at 2 s per sleep is about
                // 480 polls.
                if (System.currentTimeMillis() - deadline > 0) {
                    main.post { if (alive()) timeout() }
                    return@execute
                }
            }
        }
    }
}
