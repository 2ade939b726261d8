package app.veltario.jarvis

import org.junit.rules.ExternalResource
import stubs.StandIn

/** Starts the stand-in server for a test and points Api at it; pairs a device when asked. */
class StandInRule : ExternalResource() {
    lateinit var server: StandIn

    override fun before() {
        server = StandIn().start()
        System.setProperty("jarvis.base", server.base)
    }

    override fun after() {
        server.stop()
        System.clearProperty("jarvis.base")
    }

    /** Pairs through the app's own Api, as PairActivity does. */
    fun pair(): DeviceStore.Device {
        val r = Api.pair(server.login, server.password, server.pairCode, "Test phone")
        return DeviceStore.Device(r.getString("device_id"), r.getString("device_secret"))
    }
}
