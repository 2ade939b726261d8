package app.veltario.jarvis

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** The talk tile: a large target that opens the talk panel, with the last spoken exchange. */
class TalkWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // The held exchange shows at once; the thread's last exchange follows from the network.
        render(context, manager, ids, TalkWidget::class.java)
        background(context) { refresh(it) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, manager: AppWidgetManager, id: Int, options: Bundle,
    ) {
        // A resize only picks another variant of the same data, without the network.
        render(context, manager, intArrayOf(id), TalkWidget::class.java)
    }

    companion object {
        /** Fetches the talk thread's last answer and the question before it, and shows them.
         *  Without a device, an answer or its question nothing changes. */
        fun refresh(context: Context) {
            val dev = DeviceStore(context).load() ?: return
            val history = runCatching { Api.history(dev, TalkActivity.THREAD) }.getOrNull() ?: return
            // A question still waiting for its answer leaves the exchange before it on the tile.
            val i = history.indexOfLast { it.first != "owner" }
            if (i < 0) return
            val question = history.subList(0, i).lastOrNull { it.first == "owner" }?.second ?: return
            Widgets.saveExchange(context, TalkActivity.THREAD, question, history[i].second)
        }
    }
}
