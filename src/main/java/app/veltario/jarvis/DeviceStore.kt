package app.veltario.jarvis

import android.content.Context

/** The pairing this phone holds with the server, kept in the app's private preferences. */
class DeviceStore(context: Context) {
    private val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)

    class Device(val id: String, val secret: String)

    /** The saved device, or null while the phone is not paired. */
    fun load(): Device? {
        val id = prefs.getString("id", null) ?: return null
        val secret = prefs.getString("secret", null) ?: return null
        return Device(id, secret)
    }

    fun save(id: String, secret: String) {
        prefs.edit().putString("id", id).putString("secret", secret).apply()
    }

    fun forget() {
        prefs.edit().clear().apply()
    }
}
