package app.veltario.jarvis

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle

/** Плитка «Сессии» — сводка сессий с хаба. */
class SessionsWidget : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        SyncWorker.schedule(context)
    }

    /**
     * onEnabled fires only for the first placed instance. Scheduling here too covers every later
     * update.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        SyncWorker.schedule(context)
        // Drawing from the stored data first puts something on the tile at once. The network
        // refresh follows in the background.
        render(context, manager, ids, SessionsWidget::class.java)
        background(context) { refresh(it) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, manager: AppWidgetManager, id: Int, options: Bundle,
    ) {
        // Перестроиться не меняя данных: при ресайзе мгновенно, без сети.
        render(context, manager, intArrayOf(id), SessionsWidget::class.java)
    }

    companion object {
        /** Забрать сводку с hub и отрисовать все экземпляры. Без устройства
         *  ничего не делает; при сбое старые данные остаются на экране. */
        fun refresh(context: Context) {
            val dev = DeviceStore(context).load() ?: return
            // An empty "sessions" array is not null, so it still redraws the tile, as an empty
            // list.
            val sessions = runCatching { Api.monitor(dev).optJSONArray("sessions") }.getOrNull()
                ?: return   // нет ответа или нет списка: показанное не трогаем
            Widgets.showSessions(context, sessions)
        }

        /** Поставлен ли хоть один экземпляр плитки. */
        fun placed(context: Context): Boolean =
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, SessionsWidget::class.java))
                .isNotEmpty()
    }
}
