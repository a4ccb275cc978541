/*
 * Checks Outbox's send order and dropping rules by posting packets, running its writer into an
 * in-memory stream and decoding what came out. The constructor's second and third callbacks are
 * counted in asked and lost; the tests use them as keyframe requests and socket loss. Sound goes
 * first and is capped, aged or oversized video backlogs are flushed up to a keyframe, a new
 * generation drops older video, and a broken stream is reported once unless the outbox is closed.
 */
package pe.valvivex.emisor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream

class OutboxTest {
    private var asked = 0
    private var lost = 0

    /** Posts [packets], then lets the writer send all of them and returns kind and payload size of each. */
    private fun sent(vararg packets: () -> Outbox.Packet): List<Pair<Int, Int>> {
        val bytes = ByteArrayOutputStream()
        val outbox = Outbox(DataOutputStream(bytes), { asked++ }, { lost++ })
        // Packets arrive as builders, so each is made just before it is posted; only one built
        // earlier, like old in the backlog test, carries any age.
        for (p in packets) outbox.post(p())
        // The writer goes on while each look finds something new written.
        var seen = -1
        outbox.run { (bytes.size() != seen).also { seen = bytes.size() } }
        val input = DataInputStream(bytes.toByteArray().inputStream())
        // Alive packets the writer adds on its own are filtered out, so only posted kinds are
        // compared.
        return generateSequence {
            // Each record is a length, a kind byte, a long and the payload; the length counts
            // those nine bytes plus the payload, so a 10-byte frame has length 19.
            if (input.available() == 0) null
            else input.readInt().let { length -> input.readByte().toInt().also { input.readLong(); input.skipBytes(length - 9) } to length - 9 }
        }.filter { it.first != Protocol.KIND_ALIVE }.toList()
    }

    private fun video(key: Boolean, gen: Int = 0, size: Int = 10) = { Outbox.Packet(Protocol.KIND_FRAME, 0, ByteArray(size), key, gen) }
    private fun config(gen: Int) = { Outbox.Packet(Protocol.KIND_CONFIG, 0, ByteArray(3), gen = gen) }
    private fun sound(size: Int) = { Outbox.Packet(Protocol.KIND_AUDIO, 0, ByteArray(size)) }

    @Test
    fun soundGoesFirstAndStaysBounded() {
        val packets = arrayOf(video(true)) + (1..30).map { sound(it) }
        val out = sent(*packets)
        // Of 30 sounds only the newest 25 remain, sizes 6 to 30, and all of them go ahead of the
        // keyframe that was posted first.
        assertEquals((6..30).map { Protocol.KIND_AUDIO to it } + (Protocol.KIND_FRAME to 10), out)
    }

    @Test
    fun backlogDropsVideoUntilAKeyframe() {
        val old = Outbox.Packet(Protocol.KIND_FRAME, 0, ByteArray(10), true)
        Thread.sleep(Outbox.MAX_VIDEO_AGE_NS / 1_000_000 + 10)
        // The stale frame goes with the flush; the delta after it has no reference and asks for a keyframe.
        assertEquals(listOf(Protocol.KIND_FRAME to 7), sent({ old }, video(false), video(false), video(true, size = 7)))
        assertEquals(2, asked)
        // Too many bytes pending flush too, at any age; a keyframe survives.
        assertEquals(listOf(Protocol.KIND_FRAME to 5), sent(video(false, size = Outbox.MAX_VIDEO_BYTES + 1), video(false), video(true, size = 5)))
    }

    @Test
    fun aNewGenerationDropsTheOldVideo() {
        // The generation 1 config drops both generation 0 frames, the keyframe included.
        val out = sent(video(true, 0), config(1), video(false, 0), video(true, 1))
        assertEquals(listOf(Protocol.KIND_CONFIG to 3, Protocol.KIND_FRAME to 10), out)
    }

    @Test
    fun aBrokenSocketIsLostUnlessClosed() {
        val broken = object : OutputStream() { override fun write(b: Int) = throw IOException("gone") }
        val outbox = Outbox(DataOutputStream(broken), {}, { lost++ })
        outbox.post(video(true)())
        // run returns even though the condition is always true, because the write fails.
        outbox.run { true }
        assertEquals(1, lost)
        outbox.close()
        // Once the outbox is closed, a further failure is not counted as a loss.
        outbox.run { true }
        assertEquals(1, lost)
    }

    @Test
    fun findsIdrSlices() {
        assertTrue(Outbox.hasIdr(IDR))
        // A start code plus one header byte is enough; the start code alone is not.
        assertTrue(Outbox.hasIdr(byteArrayOf(0, 0, 1, 0x25)))
        assertFalse(Outbox.hasIdr(DELTA))
        assertFalse(Outbox.hasIdr(byteArrayOf(0, 0, 1)))
    }
}
