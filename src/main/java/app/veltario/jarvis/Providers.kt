package app.veltario.jarvis

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

// Run [work] off the main thread, keeping the broadcast alive until it finishes; errors are ignored.
internal fun AppWidgetProvider.background(context: Context, work: (Context) -> Unit) {
    // Keeps the broadcast alive past onReceive until finish is called.
    val pending = goAsync()
    Thread {
        // Swallowing errors guarantees finish always runs.
        try { work(context.applicationContext) } catch (_: Throwable) {}
        pending.finish()
    }.start()
}

// Push the widget layouts, then refresh list data if the widget has a list.
internal fun render(context: Context, manager: AppWidgetManager, ids: IntArray, cls: Class<*>) {
    Widgets.push(manager, ids, Widgets.layouts(context, cls))
    // Only widgets with a list need their collection data refreshed.
    Widgets.listId(cls)?.let { manager.notifyAppWidgetViewDataChanged(ids, it) }
}
