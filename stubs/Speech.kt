/* Stand-in server: text to speech (see StandIn.kt). It has no voice: it answers a WAV of one
 * short tone per word, pitched by the language, so its length follows what was sent. */
package stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import stubs.StandIn.Companion.fail

class Speech(s: StandIn) {
    init {
        s.route("POST", "/tts") { c ->
            val words = c.body.optString("text").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            val lang = c.body.optString("lang")
            when {
                words.isEmpty() -> fail(400, "nothing to say")
                else -> StandIn.Reply(200, bytes = wav(words.size, if (lang == "id") 330.0 else 220.0), type = "audio/wav")
            }
        }
    }

    /** 16-bit mono PCM at 8 kHz: per word 250 ms of tone, then 50 ms of silence. */
    private fun wav(words: Int, hz: Double): ByteArray {
        val rate = 8000
        val pcm = ByteBuffer.allocate(words * rate * 3 / 10 * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(words) {
            for (i in 0 until rate / 4) pcm.putShort((sin(2 * PI * hz * i / rate) * 8000).toInt().toShort())
            repeat(rate / 20) { pcm.putShort(0) }
        }
        val data = pcm.array()
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        return ByteArrayOutputStream().apply { write(head.array()); write(data) }.toByteArray()
    }
}
