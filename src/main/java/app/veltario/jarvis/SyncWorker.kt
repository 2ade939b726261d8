package app.veltario.jarvis

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The periodic background sync while paired: the server summary for the server widgets, the
 * sessions and agents for theirs, and the reminders' alarms.
 */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val context = applicationContext
        // Unpaired there is nothing to fetch; the work stays scheduled for after pairing.
        val device = DeviceStore(context).load() ?: return Result.success()
        // The summary carries the brief session list. The full list is fetched only when the brief
        // one may be trimmed, or when no summary came at all.
        val brief = refreshServer(context)?.optJSONArray("sessions")
        if (brief == null || Widgets.briefSessions(context, brief)) SessionsWidget.refresh(context)
        AgentsWidget.refresh(context)
        Reminders.sync(context, device)
        // A failed fetch keeps what the widgets show; the next period tries again.
        return Result.success()
    }

    companion object {
        private const val WORK = "jarvis-sync"

        /** Schedules the sync every 15 minutes (WorkManager's shortest period) while online. Called
         *  often (pairing, every widget update): an already scheduled sync is kept. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        /** Fetches the summary and shows it on the server widgets. Returns it, or null without a
         *  device or when the fetch fails; a failure keeps the last data and says why in the note. */
        fun refreshServer(context: Context): JSONObject? {
            val device = DeviceStore(context).load() ?: return null
            val note = try {
                return Api.summary(device).also { Widgets.showServer(context, it) }
            } catch (e: Api.UpdateRequired) {
                context.getString(R.string.server_note_update)
            } catch (e: Api.Failure) {
                // 401: the server no longer knows this phone.
                if (e.status == 401) context.getString(R.string.server_note_repair)
                else context.getString(R.string.server_note_failed, e.message)
            } catch (e: Exception) {
                context.getString(R.string.server_note_offline)
            }
            Widgets.showServer(context, null, note)
            return null
        }
    }
}
