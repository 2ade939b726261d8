package app.veltario.jarvis

import android.app.Application
import androidx.work.Configuration

/**
 * Runs first on every start, whichever part of the app starts (a screen, a widget, a service, a
 * worker): it sets what Api stamps on every call, and what a 426 on any call leads to.
 */
class JarvisApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        Api.appVersion = Updater.installedCode(this)
        Api.lang = Lang.current(this)
        Api.voiceLang = Lang.voice(this)
        // Below the server's floor: every screen now opens the forced update, and the update
        // is fetched in the background meanwhile.
        Api.onUpdateRequired = { min ->
            Updater.setMinRequired(this, min)
            UpdateWorker.enqueue(this, min)
        }
    }

    /** WorkManager starts when first asked for, with its defaults. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
