/*
 * Checks how AgentChat turns a run's JSON into a Run, and how follow polls a run until it ends.
 * The parse test passes raw objects straight to parseRun. The follow test routes GET /run/{id} on
 * the rule's server to a scripted series of replies. It runs follow on a single-thread executor
 * that hands callbacks to a main-looper Handler. Before checking the collected lists, it shuts the
 * executor down and idles the looper, so every posted callback has already run.
 */
package app.veltario.jarvis

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class AgentChatTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own rule and server routes.
     */
    @get:Rule val stand = StandInRule()

    @Test fun parseRunReadsNullsAsEmptyAndTrimsChoicesAndFiles() {
        // There are six choices, one of them blank. The blank is dropped and only the first four
        // of the rest are kept, so "E" goes. Of the four files, only the object with a non-empty
        // name counts: an empty name, an object with no name and a bare string are all skipped.
        val r = AgentChat.parseRun(JSONObject(
            """{"status":"done","result":null,"tools":3,"choices":["A"," ","B","C","D","E"],
               "files":[{"name":"a.txt"},{"name":""},{},"x"]}"""
        ))
        assertEquals("", r.result)
        // The reply's tools count is read into steps.
        assertEquals(3, r.steps)
        assertEquals(listOf("A", "B", "C", "D"), r.choices)
        assertEquals(listOf("a.txt"), r.files)
        assertTrue(r.ended)
        // No status is a queued run, and a queued or running run keeps the polling going.
        val q = AgentChat.parseRun(JSONObject())
        assertEquals("queued", q.status)
        assertFalse(q.ended)
        assertFalse(AgentChat.parseRun(JSONObject().put("status", "running")).ended)
        // Every finished status ends the run, not only "done".
        assertEquals(listOf(true, true, true), listOf("error", "locked", "stopped").map { AgentChat.parseRun(JSONObject().put("status", it)).ended })
    }

    @Test fun followRetriesAFailedPollReportsProgressAndEndsOnce() {
        val device = stand.pair()
        val polls = AtomicInteger()
        stand.server.route("GET", "/run/{id}") { c ->
            assertEquals("widget-chat", c.query["thread"])
            // Poll 1 fails with 502 and must be retried rather than ending the run. Poll 2 reports
            // progress. Poll 3 ends the run with a body that carries the error.
            when (polls.incrementAndGet()) {
                1 -> StandIn.fail(502, "hiccup")
                2 -> StandIn.ok(JSONObject().put("status", "running").put("tools", 2))
                else -> StandIn.ok(JSONObject().put("status", "locked").put("error", "root expired"))
            }
        }
        val progress = mutableListOf<Int>()
        val ends = mutableListOf<Pair<AgentChat.Run, JSONObject?>>()
        // A single background thread, so the polls run one after another.
        val net = Executors.newSingleThreadExecutor()
        AgentChat.follow(net, Handler(Looper.getMainLooper()), { true }, device, "r1", "widget-chat",
            { progress += it }, { r, body -> ends += r to body }, { error("no timeout expected") })
        // Polling happens off the main thread, so this turns the looper until the end callback has
        // been posted and run.
        waitFor("the run's end") { ends.isNotEmpty() }
        // Shutting down and awaiting termination makes sure no poll is still running; the idle
        // that follows delivers anything it posted, so the counts below are final.
        net.shutdown()
        assertTrue(net.awaitTermination(5, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        // Only the running reply reports progress; the failed poll and the final locked reply add
        // nothing.
        assertEquals(listOf(2), progress)
        assertEquals(1, ends.size)
        assertEquals("locked", ends[0].first.status)
        assertEquals("root expired", ends[0].second!!.getString("error"))
        // Three polls in all: the retry costs one, and nothing is polled after the run ends.
        assertEquals(3, polls.get())

        // A screen that is gone stops the polling before any call and any callback.
        val gone = Executors.newSingleThreadExecutor()
        // The { false } check says the screen is gone.
        AgentChat.follow(gone, Handler(Looper.getMainLooper()), { false }, device, "r1", "widget-chat",
            { progress += it }, { r, body -> ends += r to body }, { error("no timeout expected") })
        gone.shutdown()
        assertTrue(gone.awaitTermination(5, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        // The count is still 3 from the first follow, so this follow made no request.
        assertEquals(3, polls.get())
        assertEquals(1, ends.size)
    }
}
