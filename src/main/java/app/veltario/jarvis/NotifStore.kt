package app.veltario.jarvis

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The notification history kept on the phone: one SQLite table in the app's private storage,
 * written by the notification listener and read by the history screen and the server's questions.
 * Nothing leaves the phone except the answers to those questions.
 */
class NotifStore private constructor(private val app: Context) :
    SQLiteOpenHelper(app, "notif_history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE items (pkg TEXT NOT NULL, app TEXT NOT NULL, title TEXT NOT NULL, " +
            "text TEXT NOT NULL, posted_at INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX items_posted ON items (posted_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Keeps one item and drops whatever has passed the retention ([NotifQuery.cutoff]). */
    fun add(item: NotifQuery.Item, now: Long = System.currentTimeMillis()) {
        val db = writableDatabase
        db.insert("items", null, ContentValues().apply {
            put("pkg", item.pkg); put("app", item.app); put("title", item.title)
            put("text", item.text); put("posted_at", item.postedAt)
        })
        db.delete("items", "posted_at < ?", arrayOf(NotifQuery.cutoff(now).toString()))
    }

    /** Items posted at or after [since], newest first: NotifQuery.search stops at the first older one. */
    fun items(since: Long): Sequence<NotifQuery.Item> {
        val out = ArrayList<NotifQuery.Item>()
        readableDatabase.query("items", arrayOf("pkg", "app", "title", "text", "posted_at"),
            "posted_at >= ?", arrayOf(since.toString()), null, null, "posted_at DESC").use { c ->
            while (c.moveToNext()) {
                out += NotifQuery.Item(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4))
            }
        }
        return out.asSequence()
    }

    /** Deletes the whole history (the history settings' clear). */
    fun clear() {
        writableDatabase.delete("items", null, null)
    }

    companion object {
        private var store: NotifStore? = null

        /**
         * One helper per application, so the listener's writes and the screen's reads share one
         * connection; a new Application object (a test's) gets its own.
         */
        @Synchronized
        fun get(context: Context): NotifStore {
            val app = context.applicationContext
            return store?.takeIf { it.app === app } ?: NotifStore(app).also { store?.close(); store = it }
        }
    }
}
