package app.veltario.jarvis

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** The agents tile: who works, who waits for approval; a row opens its agent, its arrow runs it. */
class AgentsWidget : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        SyncWorker.schedule(context)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // The sync keeps the list fresh between updates; scheduling again keeps an existing one.
        SyncWorker.schedule(context)
        render(context, manager, ids, AgentsWidget::class.java)
        background(context) { refresh(it) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, manager: AppWidgetManager, id: Int, options: Bundle,
    ) {
        render(context, manager, intArrayOf(id), AgentsWidget::class.java)
    }

    companion object {
        /** Fetches the full agent list and shows it. Without a device or an answer the shown list
         *  stays. */
        fun refresh(context: Context) {
            val dev = DeviceStore(context).load() ?: return
            val agents = runCatching { Api.agents(dev).optJSONArray("agents") }.getOrNull() ?: return
            Widgets.showAgents(context, agents)
        }
    }
}
