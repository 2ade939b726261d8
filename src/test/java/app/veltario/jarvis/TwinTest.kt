/*
 * Unit-tests Twin's pure rules with no Android runtime. The tests cover how a stored thread merges
 * with a fresh page from the host, and how loose host JSON is read into decisions, state and
 * messages. They also cover how decisions are classed into cards, notifications and undo, and how
 * sends and failures are judged. Each test builds inputs by hand and asserts exact results.
 */
package app.veltario.jarvis

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the twin's screen and notifications rest on: merging the thread, reading the host, its reasons. */
class TwinTest {
    /**
     * Owner role and not pending by default; the tests give messages the host has not saved yet
     * negative ids.
     */
    private fun m(id: Long, at: Long, text: String, role: String = "owner", pending: Boolean = false) =
        Twin.Msg(id = id, at = at, role = role, text = text, pending = pending)

    @Test fun mergeKeepsFreshCopiesAndDropsAPendingMessageOnceTheHostHasIt() {
        val old = listOf(m(1, 100, "a"), m(2, 200, "b", "jarvis"), m(-1, 300_000, " hi "), m(-2, 300_000, "hey"))
        val fresh = listOf(m(2, 200, "b, edited", "jarvis"), m(3, 301_000, "hi"), m(4, 100_000, "hey"))
        // Trace: 2 takes its fresh, edited copy, and 3 and 4 join. Local " hi " matches 3 "hi"
        // after trimming, so -1 goes. Local "hey" is not matched by 4, which is 200 s earlier, so
        // -2 stays. Saved messages come in time order (100, 200, 100000, 301000) and the pending
        // one after them.
        val merged = Twin.merge(old, fresh)
        // "hi" came back saved; the saved "hey" is more than two minutes older than the pending one.
        assertEquals(listOf(1L, 2L, 4L, 3L, -2L), merged.map { it.id })
        assertEquals("b, edited", merged.first { it.id == 2L }.text)

        // With a pending message among saved ones the result is one below its id (7 gives 6);
        // otherwise it is the highest saved id, negative ids are skipped, and none saved gives
        // null.
        assertEquals(6L, Twin.lastId(listOf(m(5, 1, "x"), m(7, 2, "y", pending = true), m(9, 3, "z"))))
        assertEquals(9L, Twin.lastId(listOf(m(5, 1, "x"), m(9, 3, "z"), m(-1, 4, "p"))))
        assertNull(Twin.lastId(listOf(m(-1, 4, "p"))))
    }

    @Test fun hostRepliesAreReadTolerantly() {
        // A decision with no id is not read at all.
        assertNull(Twin.decision(JSONObject().put("question", "no id")))
        // created_at in seconds becomes milliseconds. Options without n are numbered by position
        // from 1, so the list reads 1, 3, 3 and choice 3 picks Drop, the first with that number.
        // text serves as the label when label is missing, and the refused field disables the third
        // option.
        val d = Twin.decision(JSONObject("""{"id":"d-abcd","created_at":1700000000,"choice":3,"session":"web-fix",
            "prompt":{"question":"Which?","options":[{"label":"Keep (Recommended)"},{"n":3,"text":"Drop"},{"label":"Ask","refused":"no"}]}}"""))!!
        assertEquals("Which?", d.question)
        assertEquals(listOf(1, 3, 3), d.options.map { it.n })
        assertEquals("Keep (Recommended)", d.recommended?.label)
        assertEquals("Drop", d.chosen?.label)
        assertTrue(d.options[2].disabled)
        assertEquals(1_700_000_000_000L, d.createdAt)
        assertEquals("web-fix", d.session?.name)
        assertEquals(1_700_000_000_000L, Twin.time("2023-11-14T22:13:20Z"))

        // Trace: orders_open 0 is ignored and the one working order of the two listed gives
        // running 1; needs_you 5 beats the single listed ask.
        val st = Twin.state(JSONObject()
            .put("halted", true).put("halt", JSONObject().put("by", "phone"))
            .put("main", JSONObject().put("id", 1))
            .put("counts", JSONObject().put("orders_open", 0).put("needs_you", 5))
            .put("orders", JSONArray().put(JSONObject().put("id", "o-1234").put("state", "working")).put(JSONObject().put("state", "queued")))
            .put("asks", JSONArray().put(JSONObject().put("id", "d-1234"))))
        assertTrue(st.halted)
        assertEquals("phone", st.haltBy)
        // A main given only a numeric id is named jarvis-main.
        assertEquals("jarvis-main", st.main?.name)
        // A host zero falls back to what is listed; a host count wins over the list.
        assertEquals(1, st.running)
        assertEquals(5, st.needsYou)

        val msgs = Twin.messages(JSONObject().put("messages", JSONArray()
            .put(JSONObject().put("id", 2).put("role", "owner").put("status", "failed").put("at", 20))
            .put(JSONObject().put("text", "no id"))
            .put(JSONObject().put("id", 1).put("at", 10).put("status", "failed"))))
        // The entry with no id is dropped and the rest are ordered by at, so id 1 (at 10) leads. A
        // message with no role reads as a reply, whose failure is cleared, while the owner's
        // failure is kept.
        assertEquals(listOf(1L, 2L), msgs.map { it.id })
        assertEquals("reply", msgs[0].kind)
        assertEquals("", msgs[0].failed)
        assertEquals("failed", msgs[1].failed)
    }

    @Test fun decisionsAreClassedForCardsUndoAndNotifications() {
        val now = 1_000_000L
        val opts = listOf(Twin.Option(1, "Yes", recommended = true), Twin.Option(2, "No", irreversible = true))
        val ask = Twin.Decision("d-0001", route = "ask", state = "asked", options = opts)
        assertEquals(Twin.Card.ASK, Twin.card(ask, now))
        assertTrue(Twin.answerable(ask))
        // notifyOptions drops the irreversible option, leaving only 1.
        assertEquals(listOf(1), Twin.notifyOptions(ask).map { it.n })
        // With no options an ask becomes a text card; a PEC client or the d6 rule makes it PEC.
        assertEquals(Twin.Card.ASK_TEXT, Twin.card(ask.copy(options = emptyList()), now))
        assertEquals(Twin.Card.PEC, Twin.card(ask.copy(client = "PEC"), now))
        assertEquals(Twin.Notify.PEC, Twin.notifyKind(ask.copy(rules = listOf("d6")), now))

        // holdUntil one ms past now keeps it holding and undoable.
        val held = Twin.Decision("d-0002", route = "auto", state = "holding", choice = 1, options = opts, holdUntil = now + 1)
        assertEquals(Twin.Card.HOLDING, Twin.card(held, now))
        assertTrue(Twin.undoable(held, now))
        val picked = held.copy(state = "delivered")
        assertEquals(Twin.Card.PICKED, Twin.card(picked, now))
        assertEquals(Twin.Notify.DONE, Twin.notifyKind(picked, now))
        assertFalse(Twin.undoable(picked.copy(state = "undone"), now))
        // A dismissed decision raises no notification.
        assertNull(Twin.notifyKind(picked.copy(dismissedAt = now), now))

        // d- and o- ids pass through unchanged for a swipe or a dismiss; an x- id or an unknown
        // action gives null.
        assertEquals("d-0002", Twin.dismissTarget(Twin.ACTION_SWIPED, "d-0002"))
        assertEquals("o-12ab#3", Twin.dismissTarget(Twin.ACTION_DISMISS, "o-12ab#3"))
        assertNull(Twin.dismissTarget(Twin.ACTION_DISMISS, "x-0002"))
        assertNull(Twin.dismissTarget("other", "d-0002"))
    }

    @Test fun sendingAndFailingFollowTheTwinsOwnRules() {
        // The text is trimmed and via is set to phone; 10 of the 12 files are kept, text is cut to
        // 8000 chars, and with no files there is no files key.
        val body = Twin.messageBody("  hello  ", (1..12).map { "f$it" })
        assertEquals("hello", body.getString("text"))
        assertEquals("phone", body.getString("via"))
        assertEquals(10, body.getJSONArray("files").length())
        assertFalse(Twin.messageBody("x".repeat(9000)).has("files"))
        assertEquals(8000, Twin.messageBody("x".repeat(9000)).getString("text").length)

        val up = Twin.Attachment(1, "a.txt")
        // An attachment with no id is still uploading (WAIT); a failed one blocks the send even
        // with text, and blank text with nothing attached is NOTHING.
        assertEquals(Twin.Ready.NOTHING, Twin.ready("  ", emptyList()))
        assertEquals(Twin.Ready.WAIT, Twin.ready("", listOf(up)))
        assertEquals(Twin.Ready.FIX, Twin.ready("hi", listOf(up, up.copy(key = 2, failed = "too big"))))
        assertEquals(Twin.Ready.SEND, Twin.ready("", listOf(up.copy(id = "u1"))))

        // 423 with no code is HALTED but with a code is OTHER. A bare 404 is OLD_SERVER, while 404
        // not_found and 409 not_undoable are GONE. Status 0 is OFFLINE.
        assertEquals(Twin.Why.HALTED, Twin.why(423, ""))
        assertEquals(Twin.Why.OTHER, Twin.why(423, "busy"))
        assertEquals(Twin.Why.OLD_SERVER, Twin.why(404, ""))
        assertEquals(Twin.Why.GONE, Twin.why(404, "not_found"))
        assertEquals(Twin.Why.GONE, Twin.why(409, "not_undoable"))
        assertEquals(Twin.Why.RATE, Twin.why(429, ""))
        assertEquals(Twin.Why.OFFLINE, Twin.why(0, ""))
    }
}
