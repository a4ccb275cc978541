package pe.valvivex.emisor

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * Codificador AAC-LC de audio: convierte bloques de PCM en tramas AAC.
 *
 * Una sola instancia por captura: el codec trabaja por su cuenta y el llamador
 * recibe lo producido tras cada alimentación. [release] es obligatorio.
 */
class AacEncoder {

    // Si configurar o arrancar falla, se libera el codec antes de propagar el error.
    private val codec: MediaCodec = MediaCodec.createEncoderByType(MIME).also { encoder ->
        try {
            // The whole PCM block must fit in one input buffer, because put throws if pcm is
            // larger than the space left in it.
            val format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNELS).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
            }
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
        } catch (e: Exception) {
            encoder.release()
            throw e
        }
    }
    private val info = MediaCodec.BufferInfo()

    /** Alimenta un bloque de PCM (16 bits, [SAMPLE_RATE], [CHANNELS]) con su [ptsUs]. */
    fun encode(pcm: ByteArray, ptsUs: Long): List<Pair<Long, ByteArray>> {
        val produced = mutableListOf<Pair<Long, ByteArray>>()
        var index = codec.dequeueInputBuffer(DEQUEUE_US)
        var tries = 0
        while (index < 0) {
            // Sin buffer de entrada libre: vaciar la salida deja sitio en el codec.
            drain(produced)
            // The encoder waits at most three times, DEQUEUE_US each (about 30 ms), with a drain
            // between waits, before it gives up.
            if (++tries > TRIES) throw IllegalStateException("AAC encoder takes no input")
            index = codec.dequeueInputBuffer(DEQUEUE_US)
        }
        val inputBuffer = codec.getInputBuffer(index)!!
        inputBuffer.clear()
        inputBuffer.put(pcm)
        codec.queueInputBuffer(index, 0, pcm.size, ptsUs, 0)
        drain(produced)
        return produced
    }

    private fun drain(out: MutableList<Pair<Long, ByteArray>>) {
        while (true) {
            val index = codec.dequeueOutputBuffer(info, 0)
            if (index < 0) return // INFO_TRY_AGAIN_LATER o cualquier estado sin datos
            // Codec-config buffers and empty buffers are released but not returned. Timestamps
            // come from the codec, so one call may return frames from earlier blocks, or none.
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                val frame = ByteArray(info.size)
                val buffer = codec.getOutputBuffer(index)!!
                buffer.position(info.offset)
                buffer.get(frame)
                out += info.presentationTimeUs to frame
            }
            // Every dequeued buffer must be released, including skipped ones, or the codec runs
            // out of output buffers.
            codec.releaseOutputBuffer(index, false)
        }
    }

    fun release() {
        // If stop throws, release still runs.
        runCatching { codec.stop() }
        codec.release()
    }

    private companion object {
        const val MIME = MediaFormat.MIMETYPE_AUDIO_AAC

        // Estéreo a 48 kHz.
        const val SAMPLE_RATE = 48_000
        const val CHANNELS = 2

        const val BIT_RATE = 128_000

        const val DEQUEUE_US = 10_000L
        const val TRIES = 2
    }
}
