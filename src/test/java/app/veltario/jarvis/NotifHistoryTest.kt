/*
 * Feeds notifications to a created NotifListener by calling onNotificationPosted directly.
 * NotifHistory settings decide whether they are kept in NotifStore and from which packages. The
 * listener may handle posts after the call returns, so each posting test ends with drain; the
 * marker appearing in the store shows the earlier posts were handled. The first test opens
 * NotifHistoryActivity behind the phone's lock and searches it. The others use stand.listening()
 * to receive trigger rules and questions from the rule's server, then check what the phone sent
 * back.
 */
package app.veltario.jarvis

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.os.Process
import android.service.notification.StatusBarNotification
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class NotifHistoryTest {
    @get:Rule val stand = StandInRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a minimal notification on channel c and wraps it with id 1 and the current time. It
     * is handed straight to the listener, with no notification manager involved.
     */
    private fun post(listener: NotifListener, pkg: String, title: String, text: String) {
        val n = Notification.Builder(context, "c").setSmallIcon(1).setContentTitle(title).setContentText(text).build()
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()))
    }

    /** The screen's texts, but for what is typed in its search field. */
    private fun texts(a: Activity) = views(a.window.decorView).filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }

    /** Posts a marker kept in the history and waits for it: the listener handles posts in order. */
    private fun drain(listener: NotifListener) {
        // Turning history on and choosing the marker's package makes sure the marker is kept,
        // whatever the test set before. These settings stay in force for the rest of the test.
        NotifHistory.setEnabled(context, true)
        NotifHistory.setApps(context, setOf("com.whatsapp"))
        post(listener, "com.whatsapp", "Marker", "marker")
        waitFor("the marker") { NotifStore.get(context).items(0).any { it.title == "Marker" } }
    }

    @Test fun aPostedNotificationIsKeptAndFoundBySearchOnlyFromChosenAppsWithHistoryOn() {
        // Installs the chosen package with a label, which the history then shows beside its count.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.whatsapp"
            applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp"; nonLocalizedLabel = "WhatsApp" }
        })
        NotifHistory.setApps(context, setOf("com.whatsapp"))
        val listener = Robolectric.buildService(NotifListener::class.java).create().get()
        // Posted while history is still off, so it is not kept.
        post(listener, "com.whatsapp", "Ana", "Dinner at eight?")
        NotifHistory.setEnabled(context, true)
        post(listener, "com.whatsapp", "Ana", "Dinner at eight?")
        // Comes from a package that is not chosen, so it is not kept, though its text also holds
        // dinner.
        post(listener, "com.google.android.gm", "Shop", "Dinner deals inside")
        drain(listener)

        // Without a screen lock the history stays locked and says why.
        val lock = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        // With authentication unavailable, the screen shows the lock message instead of the
        // history.
        lock.setCanAuthenticate(false)
        val activity = Robolectric.buildActivity(NotifHistoryActivity::class.java).setup().get()
        assertTrue("Set a screen lock on this phone to open the history." in texts(activity))
        lock.setCanAuthenticate(true)
        views(activity.window.decorView).filterIsInstance<Button>().single { it.text == "Unlock" }.performClick()
        // runCatching makes a failing lookup count as no prompt yet.
        waitFor("the biometric prompt") { runCatching { ShadowBiometricPrompt.getCurrentPrompt() }.getOrNull() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Two items are kept: the post made after history was turned on, and drain's marker.
        waitFor("the history") { "2 found" in texts(activity) }
        views(activity.window.decorView).filterIsInstance<EditText>().single().setText("dinner")
        val shown = texts(activity)
        // The search ignores case and leaves one item, while the package's label still carries the
        // count of both kept items.
        assertTrue(shown.toString(), "1 found" in shown && "Dinner at eight?" in shown && "WhatsApp · 2" in shown)
    }

    /**
     * The rule names the app by a short name, and its keyword's case differs from the posts.
     */
    @Test fun aNotificationMatchingATriggerRuleIsReportedOnceInTheDebounceWindow() {
        stand.server.notif.rules = JSONArray().put(JSONObject().put("id", 7).put("name", "Boss")
            .put("apps", JSONArray().put("whatsapp")).put("keywords", JSONArray().put("Urgent")))
        // The background events hand the rules on.
        stand.listening()
        // Rules reach PhoneQueue only through the listening events, so posting before they arrive
        // would match nothing.
        waitFor("the rules") { PhoneQueue.rules(context).isNotEmpty() }
        val listener = Robolectric.buildService(NotifListener::class.java).create().get()
        post(listener, "com.google.android.gm", "Boss", "urgent: the report")
        post(listener, "com.whatsapp", "Boss", "URGENT call me")
        post(listener, "com.whatsapp", "Boss", "still urgent")
        drain(listener)
        val sent = stand.server.notif.triggers.map { it.body.toString() }
        // Only one report is sent. The first post's package is outside the rule, the second
        // matches, and the third falls inside the debounce window; drain's marker has no keyword.
        // The keyword is sent in lower case, and the sender is the title.
        assertEquals(listOf("""{"agent_id":7,"app":"whatsapp","sender":"Boss","keyword":"urgent"}"""), sent)
    }

    @Test fun aQuestionFromTheServerIsAnsweredWithTheMatchingItems() {
        val device = stand.listening()
        val notif = stand.server.notif
        val now = System.currentTimeMillis()
        NotifHistory.setEnabled(context, true)
        val store = NotifStore.get(context)
        // Times are offsets from now, so they fall inside the default window and have a clear
        // newest-first order.
        store.add(NotifQuery.Item("com.google.android.gm", "Gmail", "Invoice 12", "Your invoice is due", now - 60_000))
        store.add(NotifQuery.Item("com.google.android.gm", "Gmail", "Newsletter", "Weekly news", now - 30_000))
        store.add(NotifQuery.Item("com.google.android.gm", "Gmail", "Invoice 13", "Another invoice", now - 10_000))
        store.add(NotifQuery.Item("com.whatsapp", "WhatsApp", "Ana", "the invoice came", now - 20_000))
        // app = "gmail" matches by label, so the other package's item is left out even though it
        // mentions invoice.
        val id = notif.ask(device.id, "invoice", app = "gmail")
        // The background events hand the question on.
        waitFor("the answer") { notif.answers.containsKey(id) }
        val items = notif.answers.getValue(id).getJSONArray("items")
        // Of the two matches, the one from ten seconds ago comes before the one from a minute ago;
        // the newsletter lacks the word.
        assertEquals(listOf("Invoice 13", "Invoice 12"), (0 until items.length()).map { items.getJSONObject(it).getString("title") })

        NotifHistory.setEnabled(context, false)
        val off = notif.ask(device.id, "invoice")
        waitFor("the refusal") { notif.answers.containsKey(off) }
        // With history off, the question gets an error instead of items.
        assertEquals("disabled", notif.answers.getValue(off).getString("error"))
    }
}
