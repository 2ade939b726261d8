package app.veltario.jarvis

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Приём «Поделиться» из любого приложения: intent перекладывается в
 *  `ChatActivity`, а без сохранённого устройства открывается настройка. */
class ShareActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Новый intent для ChatActivity с тем же action, type и extras.
        val to = Intent(this, ChatActivity::class.java)
            .setAction(intent.action)
            .setType(intent.type)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // When the incoming intent has no extras, nothing is copied.
        intent.extras?.let(to::putExtras)

        // clipData несёт URI, на которые передаётся право чтения.
        intent.clipData?.let { to.clipData = it }

        // In the setup branch, the shared content is not forwarded; only the "chat" target is.
        if (DeviceStore(this).load() == null) {
            // Нет сохранённого устройства — экран настройки с переходом в чат.
            startActivity(OpenActivity.intent(this, "chat"))
        } else {
            startActivity(to)
        }
        // This screen closes in both branches, so it never stays in the back stack.
        finish()
    }
}
