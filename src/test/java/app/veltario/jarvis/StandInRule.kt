package app.veltario.jarvis

import androidx.work.impl.WorkManagerImpl
import org.junit.rules.ExternalResource
import stubs.StandIn

/**
 * Starts the stand-in server for a test and points Api at it; pairs a device when asked.
 * WorkManager is one per process, but every test has a new application: each test starts without
 * one and leaves none behind, so work runs in that test's own application.
 */
class StandInRule : ExternalResource() {
    lateinit var server: StandIn

    override fun before() {
        forgetWorkManager()
        server = StandIn().start()
        System.setProperty("jarvis.base", server.base)
    }

    override fun after() {
        server.stop()
        System.clearProperty("jarvis.base")
        forgetWorkManager()
    }

    private fun forgetWorkManager() {
        for (f in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    }

    /** Pairs through the app's own Api, as PairActivity does. */
    fun pair(): DeviceStore.Device {
        val r = Api.pair(server.login, server.password, server.pairCode, "Test phone")
        return DeviceStore.Device(r.getString("device_id"), r.getString("device_secret"))
    }
}
