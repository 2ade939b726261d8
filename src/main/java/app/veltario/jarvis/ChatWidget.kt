package app.veltario.jarvis

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** The chat tile: the last messages of the chat panel's thread; every tap opens the chat. */
class ChatWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // The held messages show at once; the thread's history follows from the network.
        render(context, manager, ids, ChatWidget::class.java)
        background(context) { refresh(it) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, manager: AppWidgetManager, id: Int, options: Bundle,
    ) {
        render(context, manager, intArrayOf(id), ChatWidget::class.java)
    }

    companion object {
        /** Fetches the chat thread's history and shows it. Without a device or an answer the held
         *  messages stay. */
        fun refresh(context: Context) {
            val dev = DeviceStore(context).load() ?: return
            val messages = runCatching { Api.historyMessages(dev, "widget-chat") }.getOrNull() ?: return
            Widgets.saveChatHistory(context, messages)
        }
    }
}
