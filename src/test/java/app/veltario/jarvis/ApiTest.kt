/*
 * Exercises Api against the rule's server: pairing and storing a device, how failures become
 * Api.Failure with a status, message and code, the update gate on appVersion, and replies that
 * come back as results instead of being thrown. Tests reroute single paths on the server to force
 * a reply. They also reset the shared Api fields they change.
 */
package app.veltario.jarvis

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val stand = StandInRule()

    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test fun pairingGivesTheDeviceThatTheStoreThenLoads() {
        val store = DeviceStore(context)
        assertNull(store.load())
        // Pairing takes the server's login, password and pair code; the store keeps the id and
        // secret from the reply.
        val r = Api.pair(stand.server.login, stand.server.password, stand.server.pairCode, "Pixel")
        store.save(r.getString("device_id"), r.getString("device_secret"))
        val device = store.load()!!
        assertEquals(r.getString("device_id"), device.id)
        // The stored device is what the server now knows: it mints a ticket and answers calls.
        assertTrue(Api.ticket(device, root = false).isNotEmpty())
        assertTrue(Api.summary(device).getJSONArray("servers").length() >= 1)
        // After forget, load finds nothing.
        store.forget()
        assertNull(store.load())
    }

    @Test fun failuresCarryErrorElseDetailAndCode() {
        val device = stand.pair()
        try {
            // A wrong password is refused with 401, and the server's error text becomes the
            // message.
            Api.pair(stand.server.login, "wrong", stand.server.pairCode, "Pixel"); fail()
        } catch (e: Api.Failure) {
            assertEquals(401, e.status); assertEquals("wrong login or password", e.message)
        }
        try {
            // The right id with a wrong secret is refused with 401 as well.
            Api.ticket(DeviceStore.Device(device.id, "not-the-secret"), false); fail()
        } catch (e: Api.Failure) {
            assertEquals(401, e.status)
        }
        // A 200 reply with ok false still throws. With no error field, the message comes from
        // detail, and code is carried along.
        stand.server.route("GET", "/summary") { StandIn.Reply(200, JSONObject().put("ok", false).put("detail", "busy").put("code", "later")) }
        try {
            Api.summary(device); fail()
        } catch (e: Api.Failure) {
            assertEquals(200, e.status); assertEquals("busy", e.message); assertEquals("later", e.code)
        }
        // A bare 502 with no body falls back to "HTTP" plus the status as the message.
        stand.server.route("GET", "/summary") { StandIn.Reply(502) }
        try {
            Api.summary(device); fail()
        } catch (e: Api.Failure) {
            assertEquals("HTTP 502", e.message)
        }
    }

    @Test fun updateRequiredTellsTheMinimumOnAnyCall() {
        val device = stand.pair()
        // The server demands version 40 while the app reports 39, so any call must be refused.
        stand.server.minVersion = 40
        var told = -1L
        // onUpdateRequired is shared state, so the finally block clears it for the tests that
        // follow.
        Api.onUpdateRequired = { told = it }
        Api.appVersion = 39
        try {
            Api.summary(device); fail()
        } catch (e: Api.UpdateRequired) {
            assertEquals(40L, e.minCode); assertEquals(40L, told)
        } finally {
            Api.onUpdateRequired = null
        }
        // At exactly the minimum the call goes through, so only a lower version is refused.
        // appVersion is then set to 0.
        Api.appVersion = 40
        Api.summary(device)
        Api.appVersion = 0
    }

    @Test fun unlockHintsAndAnsweredRepliesComeBackAsResults() {
        val device = stand.pair()
        // A command that needs root comes back as a result flagged needs_unlock, with no reply,
        // rather than as a failure.
        val locked = Api.ask(device, "sudo reboot", "widget-chat")
        assertTrue(locked.optBoolean("needs_unlock"))
        assertFalse(locked.has("reply"))
        // An ok-false reply with an error stays a result here: sessionAction returns the body, and
        // the test reads its error.
        stand.server.route("POST", "/monitor/action") { StandIn.Reply(200, JSONObject().put("ok", false).put("error", "no such session")) }
        val r = Api.sessionAction(device, "k", "", JSONObject(), root = false)
        assertEquals("no such session", r.getString("error"))
    }
}
