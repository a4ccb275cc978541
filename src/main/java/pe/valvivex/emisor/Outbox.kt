package pe.valvivex.emisor

import android.util.Log
import java.io.DataOutputStream
import java.io.IOException

/**
 * Pending packets for one receiver, drained by the thread that calls [run], so posting never
 * blocks on the socket.
 *
 * Video policy: a queued backlog of more than [MAX_VIDEO_BYTES] OR older than [MAX_VIDEO_AGE_NS]
 * drops all pending video frames and waits for a keyframe.
 */
class Outbox(
    private val out: DataOutputStream,
    private val askKeyframe: () -> Unit,
    private val onLost: () -> Unit,
) {
    class Packet(
        val kind: Int, val pts: Long, val payload: ByteArray,
        val key: Boolean = false,
        val gen: Int = 0,
    ) {
        /**
         * Stamped when the packet is built, not when posted, so backlog age and the logged wait
         * include any delay before post().
         */
        val at: Long = System.nanoTime()

        // PCM and AAC pieces carry sound.
        val sound get() = kind == Protocol.KIND_AUDIO || kind == Protocol.KIND_AAC
    }

    private val lock = Object()
    private val queue = ArrayDeque<Packet>()
    private var open = true
    private var gen = 0          // last projection generation ever enqueued
    private var needKeyframe = false
    private var dropped = 0

    // Health counters for logcat only.
    private var sent = 0
    private var waitSum = 0L
    private var waitMax = 0L
    private var writeMax = 0L
    private var soundDropped = 0
    private var since = System.nanoTime()

    fun post(p: Packet) = synchronized(lock) {
        if (!open) return@synchronized
        when (p.kind) {
            Protocol.KIND_FRAME -> {
                // Video.
                if (p.gen < gen) return@synchronized            // survivor of a discarded generation
                // While a keyframe is owed, every delta frame is dropped and asks for a keyframe
                // again.
                if (needKeyframe && !p.key) { dropped++; askKeyframe(); return@synchronized }
                needKeyframe = false
                val oldest = queue.firstOrNull { it.kind == Protocol.KIND_FRAME }
                val pendingBytes = queue.sumOf { if (it.kind == Protocol.KIND_FRAME) it.payload.size else 0 }
                // The new frame's own bytes are not counted. Example: oldest queued video stamped
                // at 0 ms and this frame at 151 ms triggers a flush even with few bytes; over 2
                // MiB pending triggers it at any age.
                if (oldest != null && (p.at - oldest.at > MAX_VIDEO_AGE_NS || pendingBytes > MAX_VIDEO_BYTES)) {
                    dropped += queue.count { it.kind == Protocol.KIND_FRAME }
                    queue.removeAll { it.kind == Protocol.KIND_FRAME }
                    // A keyframe survives the flush and is queued; a delta frame has lost its
                    // references, so it goes too.
                    if (!p.key) { dropped++; needKeyframe = true; askKeyframe(); return@synchronized }
                }
            }
            // At 25 pending sound pieces the oldest is removed before this one is added, so the
            // count never exceeds 25.
            Protocol.KIND_AUDIO, Protocol.KIND_AAC -> {
                // Keep a bounded sound backlog: a stalled socket must not retain unbounded sound.
                if (queue.count { it.sound } >= MAX_AUDIO) {
                    queue.firstOrNull { it.sound }?.let { queue.remove(it) }
                    soundDropped++
                }
            }
            Protocol.KIND_CONFIG -> {
                // An equal or lower generation is queued without touching pending video; later
                // video below the new generation is rejected on arrival.
                if (p.gen > gen) {
                    // New projection: nothing still queued may precede this frame either.
                    gen = p.gen
                    dropped += queue.count { it.kind == Protocol.KIND_FRAME }
                    queue.removeAll { it.kind == Protocol.KIND_FRAME }
                    needKeyframe = false
                }
            }
        }
        queue.addLast(p)
        lock.notifyAll()
    }

    /** Writer loop; returns when socket breaks or close() was called. */
    fun run(alive: () -> Boolean) {
        var lastWrite = System.nanoTime()
        try {
            while (true) {
                // The 200 ms timeout lets a change in alive(), which sends no notify, be seen
                // within that time. Non-sound packets keep posting order.
                val p = synchronized(lock) {
                    while (open && queue.isEmpty() && alive() &&
                        System.nanoTime() - lastWrite < ALIVE_NS) {
                        lock.wait(200)      // after ALIVE_NS of silence an idle keep-alive packet goes out
                    }
                    // Returns from run() itself; whatever is queued stays unsent.
                    if (!open || !alive()) return
                    // Sound jumps ahead of everything else.
                    val a = queue.firstOrNull { it.sound }
                    if (a != null) { queue.remove(a); a } else queue.removeFirstOrNull() ?: Packet(Protocol.KIND_ALIVE, 0, NOTHING)
                }
                val wrote = System.nanoTime()
                // Length covers the 1-byte kind, the 8-byte pts and the payload.
                out.writeInt(p.payload.size + 9)
                out.writeByte(p.kind)
                out.writeLong(p.pts)
                out.write(p.payload)
                out.flush()
                lastWrite = System.nanoTime()
                if (p.kind == Protocol.KIND_FRAME) counted(wrote - p.at, System.nanoTime() - wrote)
            }
        } catch (e: IOException) {
            // Only report a loss that nobody asked for.
            if (synchronized(lock) { open } && alive()) onLost()
        } catch (e: InterruptedException) {
        }
    }

    /**
     * After this, post() ignores everything and the writer wakes and returns.
     */
    fun close() = synchronized(lock) {
        open = false
        queue.clear()
        lock.notifyAll()
    }

    /**
     * waited = enqueue→write start (socket backpressure).
     * write  = socket write duration. One log line every 5 s.
     */
    private fun counted(waitedNs: Long, writeNs: Long) {
        val line = synchronized(lock) {
            sent++
            waitSum += waitedNs
            if (waitedNs > waitMax) waitMax = waitedNs
            if (writeNs > writeMax) writeMax = writeNs
            val now = System.nanoTime()
            // Returns from counted() without logging until 5 s have passed since the last report;
            // counters keep accumulating.
            if (now - since < 5_000_000_000L) return
            // sent is at least 1 here. Example: 1.5 s of total waiting over 30 frames reports an
            // average of 50 ms.
            val report = "video out: $sent sent, $dropped dropped in ${(now - since) / 1_000_000} ms, " +
                "waited avg ${waitSum / sent / 1_000_000} ms max ${waitMax / 1_000_000} ms" +
                ", write max ${writeMax / 1_000_000} ms" +
                if (soundDropped > 0) "; $soundDropped sound pieces dropped" else ""
            since = now
            sent = 0; dropped = 0; soundDropped = 0; waitSum = 0; waitMax = 0; writeMax = 0
            report
        }
        // Logged outside the lock so post() is not held up by logcat.
        Log.i(TAG, line)
    }

    companion object {
        private val NOTHING = ByteArray(0)
        /** Longest idle time before a keep-alive packet is written. */
        const val ALIVE_NS = 2_000_000_000L
        // Defensive bounds on the pending video backlog.
        const val MAX_VIDEO_AGE_NS = 150_000_000L
        const val MAX_VIDEO_BYTES = 2_097_152
        /** Most sound pieces kept pending; beyond it the oldest is dropped. */
        const val MAX_AUDIO = 25

        /** Annex-B IDR slice type check. */
        fun hasIdr(au: ByteArray): Boolean {
            var i = 0
            // i + 3 < size keeps the byte after 00 00 01 inside the array. A 4-byte start code is
            // found one byte later. Type 5 in the low five bits is an IDR slice.
            while (i + 3 < au.size) {
                if (au[i].toInt() == 0 && au[i + 1].toInt() == 0 && au[i + 2].toInt() == 1) {
                    if (au[i + 3].toInt() and 0x1F == 5) return true
                    i += 3
                } else i++
            }
            return false
        }

        private const val TAG = "EduShareEmisor"
    }
}
