/* Stand-in server: the app's own releases, for its self-update (see StandIn.kt). Tests and runs
 * add releases with their APK's bytes; the newest is the highest code, and the lowest version
 * still served is the stand-in's minVersion. Both calls answer whatever version asks, since an
 * install below that floor must still reach its update. */
package stubs

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import stubs.StandIn.Companion.fail
import stubs.StandIn.Companion.ok

class Releases(private val s: StandIn) {
    class Release(val code: Long, val name: String, val notes: String, val apk: ByteArray) {
        val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    }

    /** Published releases by version code. */
    val published = ConcurrentHashMap<Long, Release>()

    fun add(code: Long, name: String, notes: String, apk: ByteArray) = Release(code, name, notes, apk).also { published[code] = it }

    init {
        s.route("GET", "/release", open = true, anyVersion = true) {
            val r = published.values.maxByOrNull { it.code } ?: return@route fail(404, "no release published")
            ok(JSONObject().put("code", r.code).put("name", r.name).put("notes", r.notes).put("min_code", s.minVersion)
                .put("url", "/app/api/device/release/${r.code}.apk").put("sha256", r.sha256))
        }
        s.route("GET", "/release/{code}.apk", open = true, anyVersion = true) { c ->
            val r = published[c.match[0].toLongOrNull()] ?: return@route fail(404, "no such release")
            StandIn.Reply(200, bytes = r.apk, type = "application/vnd.android.package-archive")
        }
    }
}
