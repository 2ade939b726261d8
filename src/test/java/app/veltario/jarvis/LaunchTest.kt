/*
 * Starts the app's entry points the way the system would. A Host opens intents, types into fields
 * and taps labels, while the rule's server records devices and the tickets it mints. Tests that
 * need a paired device call stand.paired() first. Each test then checks which activity the host
 * ends on, what address it handed to the browser and what the server holds. The last test calls
 * OpenActivity's path rules directly.
 */
package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher, pairing and share, started as the home screen and other apps start them. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val stand = StandInRule()

    /**
     * A getter, so each use reads the current Robolectric application rather than one captured
     * when the test object was built.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val host = Host()
    private fun s(id: Int) = context.getString(id)
    /** The web app's address the launch handed to the browser. */
    private fun web(): Uri = host.away!!.data!!

    /**
     * There are three tries: first a code other than the server's pair code, then the right code
     * with a wrong password, then success. The login keeps its surrounding spaces throughout, so
     * padding must not stop pairing.
     */
    @Test fun theFirstLaunchPairsAndOpensSetup() {
        assertTrue(host.open(host.launcher()) is PairActivity)
        host.type(R.id.login, " Owner ")
        host.type(R.id.password, "jarvis")
        host.type(R.id.code, "12345")
        host.tap(s(R.string.pair_button))
        assertTrue(s(R.string.pair_fill) in host.texts())

        host.type(R.id.code, stand.server.pairCode)
        host.type(R.id.password, "wrong")
        host.tap(s(R.string.pair_button))
        assertTrue("Failed: wrong login or password" in host.texts())

        host.type(R.id.password, "jarvis")
        // Success lands on SetupActivity, registers the saved device id on the server and starts
        // ApprovalService as the next service.
        assertTrue(host.tap(s(R.string.pair_button)) is SetupActivity)
        assertTrue(stand.server.devices.containsKey(DeviceStore(context).load()!!.id))
        assertEquals(ApprovalService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component?.className)
    }

    @Test fun forgettingReturnsToPairing() {
        stand.paired()
        host.open(Intent(context, PairActivity::class.java))
        host.tap(s(R.string.pair_forget))
        assertTrue(s(R.string.pair_forgotten) in host.texts())
        assertNull(DeviceStore(context).load())
        // Forgetting also sends this stop action to a service.
        assertEquals("app.veltario.jarvis.LIVE_STOP", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
        assertTrue(host.open(host.launcher()) is PairActivity)
    }

    @Test fun aPairedLaunchOpensTheWebAppWithATicket() {
        stand.paired()
        host.open(host.launcher())
        // No screen stays open: the host records only the granted notification permission, and the
        // address is handed away.
        assertNull(host.screen)
        assertEquals(listOf("allowed android.permission.POST_NOTIFICATIONS"), host.events)
        assertEquals("https://app.example/app/device/enter", web().buildUpon().clearQuery().build().toString())
        // t names a ticket the server minted. Its second value is false here and true only for the
        // server target below.
        assertEquals(false, stand.server.tickets.getValue(web().getQueryParameter("t")!!).second)
        assertEquals("/app?src=twa", web().getQueryParameter("next"))

        // A re-entry link keeps an in-app next and drops any other.
        host.open(Intent(Intent.ACTION_VIEW, Uri.parse("jarvis://reenter?next=%2Fapp%2Fsessions%3Fk%3D1")))
        // The decoded next is an in-app path that already has a query, so the flag is joined with
        // &.
        assertEquals("/app/sessions?k=1&src=twa", web().getQueryParameter("next"))
        // Two leading slashes name another host, so the default next is used instead.
        host.open(Intent(Intent.ACTION_VIEW, Uri.parse("jarvis://reenter?next=%2F%2Fevil.example%2Fapp")))
        assertEquals("/app?src=twa", web().getQueryParameter("next"))
    }

    @Test fun theServerTargetNeedsThePhonesLockAndMintsARootTicket() {
        stand.paired()
        host.lock()
        host.allow = false
        host.open(OpenActivity.intent(context, "server"))
        assertNull(host.away)
        assertTrue(stand.server.tickets.isEmpty())

        host.allow = true
        host.open(OpenActivity.intent(context, "server"))
        assertEquals("/app/god?src=twa", web().getQueryParameter("next"))
        assertEquals(true, stand.server.tickets.getValue(web().getQueryParameter("t")!!).second)
    }

    @Test fun anUnknownDeviceIsForgottenAndAnOldAppIsSentToTheUpdate() {
        DeviceStore(context).save("gone", "secret")
        assertTrue(host.open(host.launcher()) is PairActivity)
        // The server does not know the saved id, so the device is dropped and a toast says why.
        assertNull(DeviceStore(context).load())
        assertTrue("toast: " + s(R.string.open_untrusted) in host.events)

        stand.paired()
        // A minimum one above the installed code sends the launch to the forced update screen.
        stand.server.minVersion = Updater.installedCode(context) + 1
        assertTrue(host.open(host.launcher()) is UpdateActivity)
        assertTrue(s(R.string.update_forced_title) in host.texts())
    }

    @Test fun sharingATextOpensTheChatPanelWithItAsTheDraft() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello Jarvis")
        // Unpaired, the share leads to pairing.
        assertTrue(host.open(Intent(share)) is PairActivity)
        stand.paired()
        // Each open takes its own copy of the share. Once paired, the shared text becomes the chat
        // panel's draft.
        val chat = host.open(Intent(share)) as ChatActivity
        assertEquals("Hello Jarvis", chat.findViewById<EditText>(R.id.input).text.toString())
    }

    @Test fun nextPathsAndTheTwaFlag() {
        // Accepted: /app itself, paths below it, or a query or fragment on it. Rejected:
        // look-alike prefixes, full and scheme-relative addresses, doubled slashes, a backslash, a
        // space and a control character.
        assertTrue(listOf("/app", "/app/x", "/app?q=1", "/app#top").all(OpenActivity::safeNext))
        assertFalse(listOf("/apple", "/app.evil", "https://x/app", "//x/app", "/app//x", "/app/a\\b", "/app/a b", "/app/\u0007")
            .any(OpenActivity::safeNext))
        // Only voice and server have paths of their own; chat and twin both open /app.
        assertEquals(listOf("/app/voice?persona=pribadi", "/app/god", "/app", "/app"),
            listOf("voice", "server", "chat", "twin").map(OpenActivity::pathFor))
        // src=twa goes after any query and before any fragment. An existing src=web stays, and a
        // src inside the fragment does not count.
        assertEquals(listOf("/app?src=twa", "/app?x=1&src=twa", "/app?src=twa#top", "/app?src=web", "/app?src=twa#src=x"),
            listOf("/app", "/app?x=1", "/app#top", "/app?src=web", "/app#src=x").map(OpenActivity::withTwaFlag))
    }
}
