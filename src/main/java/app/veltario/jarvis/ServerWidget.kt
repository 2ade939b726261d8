package app.veltario.jarvis

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

/** The server tile: the health of the watched servers with their meters. A tap refreshes, the
 *  arrows page through the servers on the small sizes. */
class ServerWidget : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        SyncWorker.schedule(context)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        SyncWorker.schedule(context)
        render(context, manager, ids, ServerWidget::class.java)
        background(context) { SyncWorker.refreshServer(it) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, manager: AppWidgetManager, id: Int, options: Bundle,
    ) {
        render(context, manager, intArrayOf(id), ServerWidget::class.java)
    }

    /** The tile's own broadcasts (see Widgets.server); the rest are the provider's. */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "app.veltario.jarvis.SERVER_REFRESH" -> {
                // The note shows at once that the tap was taken; the answer replaces it.
                Widgets.showServer(context, null, context.getString(R.string.server_note_loading))
                background(context) { SyncWorker.refreshServer(it) }
            }
            "app.veltario.jarvis.SERVER_PREV" -> Widgets.pageServer(context, -1)
            "app.veltario.jarvis.SERVER_NEXT" -> Widgets.pageServer(context, 1)
            else -> super.onReceive(context, intent)
        }
    }
}
