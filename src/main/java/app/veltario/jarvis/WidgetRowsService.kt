package app.veltario.jarvis

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/** Feeds the homescreen widget's list rows (RemoteViewsFactory) for one section, chosen by
 *  [EXTRA_KIND]. */
class WidgetRowsService : RemoteViewsService() {

    /**
     * Intent equality ignores extras, so the host would reuse one factory for all kinds without
     * the per-kind data URI. A missing kind falls back to SERVERS.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        Factory(applicationContext, intent.getStringExtra(EXTRA_KIND) ?: SERVERS)

    private class Factory(private val context: Context, private val kind: String) : RemoteViewsFactory {
        private var rows: List<Pair<Long, RemoteViews>> = emptyList()

        override fun onCreate() {}

        // Re-query the rows on every (re)bind/notify; if that throws, the list is left empty.
        override fun onDataSetChanged() {
            // Throwable is caught so a failing query leaves an empty list instead of breaking the
            // widget.
            rows = try { Widgets.rows(context, kind) } catch (t: Throwable) { emptyList() }
        }

        override fun onDestroy() {}

        override fun getCount() = rows.size

        // An out-of-range position returns null.
        override fun getViewAt(position: Int): RemoteViews? = rows.getOrNull(position)?.second

        // Placeholder row for the servers list while loading.
        override fun getLoadingView(): RemoteViews? =
            if (kind == SERVERS) RemoteViews(context.packageName, R.layout.w_server_item_loading) else null

        // This must be at least the number of distinct row layouts that Widgets.rows returns.
        override fun getViewTypeCount() = 2

        // Ids come from the row pair; the position is only a fallback.
        override fun getItemId(position: Int) = rows.getOrNull(position)?.first ?: position.toLong()

        override fun hasStableIds() = true
    }

    companion object {
        private const val EXTRA_KIND = "kind"
        const val SERVERS = "servers"
        const val AGENTS_M = "agents-m"
        const val AGENTS_L = "agents-l"
        const val SESSIONS_M = "sessions-m"
        const val SESSIONS_L = "sessions-l"
        const val TALK = "talk"
        const val CHAT = "chat"

        /** Intent for a list section; the URI makes each kind a distinct intent. */
        fun intent(context: Context, kind: String) =
            Intent(context, WidgetRowsService::class.java)
                .putExtra(EXTRA_KIND, kind)
                .setData(Uri.parse("jarvis://widget-rows/$kind"))
    }
}
