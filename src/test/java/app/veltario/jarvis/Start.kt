package app.veltario.jarvis

import android.content.Intent
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIn

/**
 * The app started by hand (the README's start command), with Robolectric as the phone: Api goes
 * to the stand-in at jarvis.base (started here when none answers there), and each step's screen
 * is printed: the activity and the texts it shows, or the intent handed to another app (the web
 * app's, for the browser). Not a test: surefire runs it only when named.
 *
 * -Dsteps=, comma-separated (default launch,pair,launch):
 *   launch[=target]  the app's icon, or a shortcut's target (voice, server, history, setup, twin)
 *   pair[=code]      on the pairing screen: the stand-in's login, password and code, then Pair
 *   forget           opens the pairing screen and taps its Forget
 *   share=text       another app shares a text with Jarvis
 * -Dcode=, -Dlogin=, -Dpassword= give what a stand-in started apart printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app get() = RuntimeEnvironment.getApplication()
    private val host = Host()

    @Test fun start() {
        host.lock()
        val base = System.getProperty("jarvis.base") ?: "http://127.0.0.1:8765"
        val uri = URI(base)
        val own = if (answers(uri)) null else StandIn(uri.port).start()
        System.setProperty("jarvis.base", own?.base ?: base)
        println(if (own != null) "Started a stand-in on ${own.base}" else "Using the server at $base")
        try {
            for (step in (System.getProperty("steps") ?: "launch,pair,launch").split(',')) {
                val (name, arg) = (step.trim().split('=', limit = 2) + "").take(2)
                println("\n== $step")
                run(name, arg, own)
            }
        } finally {
            own?.stop()
        }
    }

    private fun run(name: String, arg: String, own: StandIn?) {
        val seen = host.events.size
        val away = host.away
        when (name) {
            "launch" -> host.open(if (arg.isEmpty()) host.launcher() else OpenActivity.intent(app, arg))
            "pair" -> {
                if (host.screen !is PairActivity) return println("not on the pairing screen")
                val code = arg.ifEmpty { System.getProperty("code") ?: own?.pairCode }
                    ?: return println("give -Dcode= the pairing code the stand-in printed")
                host.type(R.id.login, System.getProperty("login") ?: own?.login ?: "owner")
                host.type(R.id.password, System.getProperty("password") ?: own?.password ?: "jarvis")
                host.type(R.id.code, code)
                host.tap(app.getString(R.string.pair_button))
            }
            "forget" -> {
                if (host.screen !is PairActivity) host.open(Intent(app, PairActivity::class.java))
                host.tap(app.getString(R.string.pair_forget))
            }
            "share" -> host.open(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else -> return println("unknown step: $name")
        }
        host.events.drop(seen).forEach { println("  ($it)") }
        host.screen?.let { screen ->
            println("screen: ${screen.javaClass.simpleName}")
            host.texts().forEach { println("  $it") }
        } ?: println("no screen of the app's is shown")
        host.away?.takeIf { it !== away }?.let { println("opened outside the app: ${it.action} ${it.data}") }
    }

    private fun answers(uri: URI) = runCatching {
        Socket().use { it.connect(InetSocketAddress(uri.host, uri.port), 1000) }
    }.isSuccess
}
