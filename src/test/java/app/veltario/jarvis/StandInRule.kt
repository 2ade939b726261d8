package app.veltario.jarvis

import androidx.work.impl.WorkManagerImpl
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import stubs.StandIn

/**
 * Starts the stand-in server for a test and points Api at it; pairs a device when asked.
 * WorkManager is one per process, but every test has a new application: each test starts without
 * one and leaves none behind, so work runs in that test's own application.
 */
class StandInRule : ExternalResource() {
    lateinit var server: StandIn
    private var service: ServiceController<ApprovalService>? = null

    override fun before() {
        forgetWorkManager()
        server = StandIn().start()
        System.setProperty("jarvis.base", server.base)
    }

    override fun after() {
        service?.destroy()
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

    /** Pairs and keeps the device, as PairActivity does. */
    fun paired(): DeviceStore.Device = pair().also { DeviceStore(RuntimeEnvironment.getApplication()).save(it.id, it.secret) }

    /** A paired phone whose background events run: PairActivity starts ApprovalService after pairing. */
    fun listening(): DeviceStore.Device = paired().also {
        service = Robolectric.buildService(ApprovalService::class.java).create().startCommand(0, 1)
    }
}
