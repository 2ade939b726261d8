package app.veltario.jarvis

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Fetches a newer APK in the background and hands it to the system installer when this app is allowed to
 * install packages.
 */
class UpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Attempts 0 to 2 retry. From the fourth attempt on, success ends the run so WorkManager
        // stops rescheduling it.
        val r = Updater.latest() ?: return if (runAttemptCount < 3) Result.retry() else Result.success()
        // Store the floor every time, including when we are already at it.
        Updater.setMinRequired(applicationContext, r.minCode)
        if (r.code <= Updater.installedCode(applicationContext)) {
            Updater.clearNag(applicationContext)
            return Result.success()
        }
        // Only a newer version is downloaded, and only installed if this app may install packages.
        return try {
            val apk = Updater.download(applicationContext, r) { }
            // Without the install permission the APK is still downloaded and the run still ends in
            // success.
            if (Updater.canInstall(applicationContext)) Updater.install(applicationContext, apk)
            Result.success()
        } catch (e: Exception) {
            Diag.report(applicationContext, "info", "auto update ${r.name} failed: $e")
            if (runAttemptCount < 3) Result.retry() else Result.success()
        }
    }

    companion object {
        private const val WORK = "jarvis-update"

        /**
         * Queues a network-bound update run, unless the same [code] was already queued within [AGAIN_AFTER_MS].
         */
        fun enqueue(context: Context, code: Long = 0) {
            val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // -1 never equals a requested code, so the first call is always due.
            val seen = prefs.getLong("auto_code", -1)
            if (!due(code, seen, prefs.getLong("auto_at", 0), now)) return
            // The timestamp is stored before enqueueing, so repeat calls within the window return
            // early.
            prefs.edit().putLong("auto_code", code).putLong("auto_at", now).apply()
            val request = OneTimeWorkRequestBuilder<UpdateWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP drops this request while a run with the same name is pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, request)
        }

        /** Worth asking again rather than trusting what was last heard? */
        fun due(code: Long, lastCode: Long, lastAt: Long, now: Long): Boolean =
            code != lastCode || now - lastAt >= AGAIN_AFTER_MS

        private const val AGAIN_AFTER_MS = 30 * 60 * 1000L
    }
}
