/*
 * Feeds fixed JSON replies through SessionChat and SessionParity and checks what the sessions
 * panel builds from them. SessionChat.Log takes transcript events through apply, pairs each tool
 * result with its call and yields display rows from shown. Its send, apply and settle methods move
 * outgoing messages through the outbox. The other checks are pure functions of their arguments:
 * which slash commands and chips are offered, how on-screen prompts become request bodies, and how
 * the tabs' pages, diffs, hold button and counts are computed.
 */
package app.veltario.jarvis

import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the sessions panel rests on: reading a transcript into rows, what may be sent, the
 *  one-tap layer, and the pager and diff arithmetic of the tabs' sheets. */
class SessionRulesTest {
    private fun ev(s: String) = JSONObject(s)

    @Test fun aTranscriptBecomesStepsTextAndOwnRows() {
        val t = SessionChat.parseTranscript(JSONObject("""{"ok":true,"next":7,"status":"idle","cwd":"/home/o/p","events":[
            {"type":"user","text":"look \u001B[1mhere\u001B[0m\n\n[Files from Tomo, on this server]\n- /srv/up/photo (1).jpg (upload)\n- /srv/up/notes.txt"},
            {"type":"tool","name":"Bash","tool_id":"a","args":{"command":"ls -la\nwc -l x"}},
            {"type":"tool","name":"MultiEdit","tool_id":"b","args":{"file_path":"/home/o/p/src/app.kt","edits":[
              {"old_string":"one\n","new_string":"uno\n"},{"old_string":"","new_string":"dos\ntres\n"}]}},
            {"type":"tool_result","tool_id":"a","text":"total 0","truncated":120},
            {"type":"tool","name":"mcp__github__create_issue","tool_id":"c","args":{}},
            {"type":"tool","name":"TodoWrite","input":"{\"todos\":[{\"content\":\"Fix \\\"it\\\"\",\"status\":\"completed\"},{\"content\":\"Ship\",\"status\":\"pending\"}"},
            {"type":"tool_result","tool_id":"b","text":"ok","is_error":true},
            {"type":"text","text":"All done."},
            {"type":"compact","trigger":"auto","tokens":12400},
            {"type":"turn_end","duration_ms":65000}]}"""))
        assertTrue(t.ok); assertEquals(7L, t.next); assertEquals("/home/o/p", t.cwd)
        // The ten events fill rows 0 to 7, so each tool_result folds into its call's step instead
        // of taking a row of its own.
        val log = SessionChat.Log().apply { apply(t.events) }
        val rows = log.shown()
        val owner = rows[0] as SessionChat.Owner
        // The escape codes are stripped and the files block leaves the text. Each listed path is
        // cut to its file name, and a trailing note such as (upload) is dropped.
        assertEquals("look here", owner.text)
        assertEquals(listOf("photo (1).jpg", "notes.txt"), owner.files)
        val ran = rows[1] as SessionChat.Step
        // Only the command's first line becomes the target, marked with an ellipsis. A result
        // reported as truncated gets an ellipsis line after its text.
        assertEquals(SessionChat.Verb.RAN, ran.verb); assertEquals("ls -la…", ran.target)
        // Results pair by the call's id, not by order.
        assertEquals("total 0\n…", ran.output); assertTrue(ran.done)
        val edit = rows[2] as SessionChat.Step
        // The file name is the target and its folder is the sub, with /home/o folded to ~, so
        // /home/o/p/src/ becomes ~/p/src/.
        assertEquals(SessionChat.Verb.EDITED, edit.verb); assertEquals("app.kt", edit.target); assertEquals("~/p/src/", edit.sub)
        // Three lines are added (uno, dos, tres) and one is removed (one); the empty old_string
        // removes none. The is_error flag on the paired result marks the step bad.
        assertEquals(3, edit.plus); assertEquals(1, edit.minus); assertTrue(edit.bad)
        // The input shows each edit as - and + lines, with a blank line between edits.
        assertTrue(edit.input.endsWith("- one\n+ uno\n\n+ dos\n+ tres"))
        val mcp = rows[3] as SessionChat.Step
        // The name splits at double underscores. The last part, with underscores turned to spaces,
        // is the target, and the middle part is the sub.
        assertEquals(SessionChat.Verb.MCP, mcp.verb); assertEquals("create issue", mcp.target); assertEquals("github", mcp.sub)
        val todo = rows[4] as SessionChat.Step
        assertEquals("1/2", todo.target); assertEquals(listOf("Fix \"it\"" to "completed", "Ship" to "pending"), todo.todos)
        assertEquals("All done.", (rows[5] as SessionChat.Text).text)
        // The 12400 tokens show as 12k after the trigger.
        assertEquals("auto · 12k tokens", (rows[6] as SessionChat.Note).text)
        // 65000 ms is 65 s, shown as 1m 5s.
        assertEquals("1m 5s", (rows[7] as SessionChat.Note).text)
        // toolKind maps other tool names to kinds.
        assertEquals("ask", SessionChat.toolKind("AskUserQuestion"))
        assertEquals("term", SessionChat.toolKind("run_command"))
        // A reply with ok false still parses and reports ok false.
        assertFalse(SessionChat.parseTranscript(JSONObject("""{"ok":false,"error":"x"}""")).ok)
    }

    @Test fun sentMessagesSettleOnTheirEchoOrAfterTheirTime() {
        val log = SessionChat.Log()
        // send puts each message in the outbox. Both are marked sent at 1000 ms so that settle can
        // time them.
        val a = log.send("fix  the\nbuild", emptyList()).apply { state = SessionChat.Outgoing.State.SENT; sentAt = 1000 }
        log.send("deploy", emptyList()).apply { state = SessionChat.Outgoing.State.SENT; sentAt = 1000 }
        // The echo matches with its whitespace folded.
        log.apply(ev("""{"type":"user","text":"fix the build"}"""))
        // The echo takes its own message out of the outbox, and the unechoed one stays.
        assertFalse(a in log.outbox); assertEquals(1, log.outbox.size)
        // With sentAt at 1000, settle at 40 000 keeps the message and settle at 50 000 drops it.
        // The wait therefore ends after 39 s and no later than 49 s from sending.
        log.settle(40_000); assertEquals(1, log.outbox.size)
        log.settle(50_000); assertTrue(log.outbox.isEmpty())
        // A message that times out without an echo is not lost: it ends up as the last owner row.
        assertEquals("deploy", (log.rows.last() as SessionChat.Owner).text)
    }

    @Test fun whatTheComposerSendsAndOffers() {
        // Only a command at the start counts, even after leading spaces. /compact passes, while
        // /login and /Resume are refused. A path such as /tmp/out.log, or a slash later in the
        // text, is not treated as a command.
        assertFalse(SessionChat.slashRefused("/compact keep the plan"))
        assertTrue(SessionChat.slashRefused("/login"))
        assertTrue(SessionChat.slashRefused("  /Resume 3"))
        assertFalse(SessionChat.slashRefused("/tmp/out.log is empty"))
        assertFalse(SessionChat.slashRefused("hello /login"))
        // noInput goes by the session kind. The first two kinds get their own no-input reason, and
        // the tmux kind takes input, shown by null.
        assertEquals(SessionChat.NoInput.AGY, SessionChat.noInput("agy", ""))
        assertEquals(SessionChat.NoInput.TERM, SessionChat.noInput("claude-term", ""))
        assertNull(SessionChat.noInput("claude-tmux", ""))
        // subtitle joins the kind's display label, the owner and the state with middle dots, and
        // leaves out the empty third argument.
        assertEquals("Claude job · owner · Waiting", SessionChat.subtitle("claude-job", "owner", "", "Waiting"))
        // A plain yes answers only a yes/no question with no alternatives.
        val reply = SessionChat.Prompt("reply")
        // The bold marks are ignored, and the closing question, which has no alternative in it,
        // gets the yes chip.
        assertTrue(SessionChat.chips("waiting", "claude-job", "", null, "Tests pass. **Shall I commit?**").yes)
        assertFalse(SessionChat.yesNo(reply, "Shall I commit or push?"))
        assertFalse(SessionChat.yesNo(null, "I changed three files."))
        // A prompt with numbered options is answered by picking one, so no plain yes is offered.
        assertFalse(SessionChat.yesNo(SessionChat.Prompt("permission", "Run it?", options = listOf(SessionChat.Option(1, "Yes"))), ""))
        // A running session offers only interrupt, and one at its limit offers continue and stop.
        // Every other chip keeps its default.
        assertEquals(SessionChat.Chips(interrupt = true), SessionChat.chips("running", "claude-tmux", "", null, ""))
        assertEquals(SessionChat.Chips(cont = true, stop = true), SessionChat.chips("limit", "claude-job", "", null, ""))
    }

    @Test fun promptsAreAnsweredByKeysWordsOrPicks() {
        val p = SessionChat.screenPrompt(JSONObject("""{"kind":"permission","question":"Run it?","options":[
            {"n":1,"label":"Yes"},{"n":3,"label":"No, and tell Claude what to do differently"},{"n":4,"label":" "}]}"""))!!
        // Options keep their own numbers, 1 and 3, and the option with a blank label is dropped.
        assertEquals(listOf(1, 3), p.options.map { it.n })
        // The same waiting prompt can no longer be acted on once the third argument is true.
        assertTrue(SessionChat.canAct(p, "waiting", false)); assertFalse(SessionChat.canAct(p, "waiting", true))
        // Only the option that asks to say what to do differently needs typed words. A plain Yes
        // is sent as it is.
        assertFalse(SessionChat.wantsWords(p, p.options[0])); assertTrue(SessionChat.wantsWords(p, p.options[1]))
        val body = SessionChat.chooseBody(p, p.options[0])
        // The body carries the option number, with its label under expect.
        assertEquals(1, body.getInt("option")); assertEquals("Yes", body.getString("expect"))
        val multi = SessionChat.parsePrompt(JSONObject("""{"question":"Which?","multi":true,"answer":"keys","options":[
            {"n":1,"label":"A","checked":true},{"n":2,"label":"B","checked":false},{"n":3,"label":"Type something","checked":false,"other":true}]}"""))!!
        // multiStart seeds the picks from the options marked checked and starts with empty text.
        val m = SessionChat.multiStart(multi)
        assertEquals(setOf(1), m.picks); assertEquals("", m.text)
        m.picks.add(3)
        // The free-text box counts only once something is typed.
        assertEquals("[1]", SessionChat.answerBody(multi, m).getJSONArray("picks").toString())
        m.text = "C"
        // Once text is typed, the free-text option joins the picks in order.
        assertEquals("[1,3]", SessionChat.answerBody(multi, m).getJSONArray("picks").toString())
        val zone = ZoneOffset.UTC
        val now = Instant.parse("2025-03-03T10:00:00Z")
        // 16200 s is 4 h 30 min and stays on the same day, so only the time shows. 82800 s is 23
        // h, landing at 09:00 the next day, so the weekday is added.
        assertEquals("14:30", SessionChat.resetTime(now.epochSecond + 16200, zone, now, Locale.ENGLISH))
        assertEquals("Tue 09:00", SessionChat.resetTime(now.epochSecond + 82800, zone, now, Locale.ENGLISH))
    }

    @Test fun pagesJoinAcrossTheirCutsAndDiffsNumberNewLines() {
        val pager = SessionParity.Pager()
        // The first page ends mid-line at offset 6. The pager holds the partial tw until the next
        // page supplies o.
        pager.absorb(SessionParity.parsePage(JSONObject("""{"ok":true,"text":"one\ntw","offset":0,"next":6,"size":12}""")))
        pager.absorb(SessionParity.parsePage(JSONObject("""{"ok":true,"text":"o\nthree\n","offset":6,"next":12,"size":12}""")))
        // next reaching size, 12 of 12, sets eof, and total counts the joined lines.
        assertEquals(listOf("one", "two", "three"), pager.lines); assertTrue(pager.eof); assertEquals(3L, pager.total)
        val gone = SessionParity.parsePage(JSONObject("""{"ok":false,"gone":true}"""))
        // A gone reply parses with ok false and gone true.
        assertTrue(gone.gone && !gone.ok)
        val d = SessionParity.parseDiff(JSONObject("""{"ok":true,"adds":2,"dels":1,"edits":[{"at":1700000000}],
            "hunks":[{"old_start":3,"old_lines":2,"new_start":3,"new_lines":3,"lines":[" a","-b","+c","+d","\\ No newline at end of file"]}]}"""))
        // first is the edit's at value in seconds, multiplied by 1000.
        assertEquals(1700000000000L, d.first)
        val rows = SessionParity.diffRows(d.hunks)
        assertEquals(listOf(null, 3, null, 4, 5), rows.map { it.num })
        // The header puts a true minus sign before the old range.
        assertEquals("@@ −3,2 +3,3 @@", rows[0].text)
        val hold = SessionParity.HoldProgress(1500)
        // With 1500 ms asked, up at 700 ms, before completion, returns true.
        hold.down(0); assertTrue(hold.up(700))
        // After down at 1000, complete is false at 2000 (1000 ms held) and true at 2500 (1500 ms
        // held). up after completion returns false.
        hold.down(1000); assertFalse(hold.complete(2000)); assertTrue(hold.complete(2500)); assertFalse(hold.up(2600))
        val panel = SessionParity.parsePanel(JSONObject("""{"ok":true,"etag":"r3","tasks":[
            {"id":"s1","kind":"bash","label":"tail","status":"running","stoppable":true},{"id":"s2","kind":"bash","status":"stopped"},
            {"id":"c1","kind":"cron","status":"scheduled"}],"changes":{"files":[{"path":"/p/a.kt","adds":2}]}}"""))
        // counts gives one string per tab, empty where nothing is counted. Tasks shows 1, matching
        // the one running task of the three listed, and files shows 1 for one changed file.
        assertEquals(mapOf(SessionParity.Tab.TASKS to "1", SessionParity.Tab.ARTIFACTS to "", SessionParity.Tab.FILES to "1",
            SessionParity.Tab.PLAN to ""), SessionParity.counts(panel))
        // canStop follows stoppable, and running holds only the running task.
        assertTrue(panel.running.single().canStop); assertFalse(panel.tasks[1].canStop)
        // A reply that only confirms the etag parses as unchanged.
        assertTrue(SessionParity.parsePanel(JSONObject("""{"ok":true,"unchanged":true,"etag":"r3"}""")).unchanged)
    }
}
