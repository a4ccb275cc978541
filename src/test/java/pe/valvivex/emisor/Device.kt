package pe.valvivex.emisor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import java.io.FileInputStream
import java.lang.reflect.Proxy
import org.robolectric.util.ReflectionHelpers.ClassParameter

// The phone's hardware that Robolectric lacks, played by the tests: the screen capture, its
// virtual display, the encoder's surface input, the playback capture of the sound, an NFC tag and
// the PDF renderer.

/** The screen capture that the consent hands over. */
@Implements(MediaProjection::class)
class ShadowProjection {
    @Implementation
    fun __constructor__(context: Context, impl: IMediaProjection?) {}

    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {}

    @Implementation
    fun createVirtualDisplay(name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
                             callback: VirtualDisplay.Callback?, handler: Handler?): VirtualDisplay =
        ReflectionHelpers.callConstructor(VirtualDisplay::class.java,
            ClassParameter.from(Class.forName("android.hardware.display.DisplayManagerGlobal"), null),
            ClassParameter.from(android.view.Display::class.java, null),
            ClassParameter.from(Class.forName("android.hardware.display.IVirtualDisplayCallback"), null),
            ClassParameter.from(Surface::class.java, surface))
            .also { display = it; size = width to height }

    @Implementation
    fun stop() { stopped = true }

    /** The system's side of the consent: it allows sound and video. */
    @Implementation
    fun getProjection(): IMediaProjection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader,
        arrayOf(IMediaProjection::class.java)) { _, method, _ -> method.returnType == java.lang.Boolean.TYPE } as IMediaProjection

    companion object {
        @Volatile var display: VirtualDisplay? = null
        @Volatile var size = 0 to 0
        @Volatile var stopped = false
    }
}

@Implements(VirtualDisplay::class)
class ShadowVirtualDisplay {
    @Implementation
    fun setSurface(surface: Surface?) {}

    @Implementation
    fun resize(width: Int, height: Int, dpi: Int) { ShadowProjection.size = width to height }

    @Implementation
    fun release() {}
}

/** The H.264 encoder with its surface input: what the screen shows, the test queues as input. */
@Implements(MediaCodec::class)
class ShadowScreenEncoder : ShadowMediaCodec() {
    @RealObject
    lateinit var codec: MediaCodec

    @Implementation
    fun createInputSurface(): Surface = Surface().also { encoders += codec }

    @Implementation
    fun setParameters(params: Bundle) {
        if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncAsked++
        if (params.containsKey(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE)) rate = params.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE)
    }

    companion object {
        /** Each encoder that took a surface, the newest last. */
        val encoders = java.util.concurrent.CopyOnWriteArrayList<MediaCodec>()
        @Volatile var syncAsked = 0
        @Volatile var rate = 0
    }
}

/** Playback capture: the phone's sound, here a plain recorder that Robolectric feeds. */
@Implements(AudioRecord.Builder::class)
class ShadowSoundCapture {
    @Implementation
    fun buildAudioPlaybackCaptureRecord(): AudioRecord = AudioRecord(MediaRecorder.AudioSource.DEFAULT,
        Protocol.AUDIO_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, 16_384)
}

/** The NFC tag held to the phone: an NDEF chip with what the test puts on it. */
@Implements(Ndef::class)
class ShadowTagChip : ShadowTagConnection() {
    @Implementation
    fun __constructor__(tag: Tag) {}

    @Implementation
    fun isWritable() = writable

    @Implementation
    fun getMaxSize() = 256

    @Implementation
    fun getNdefMessage() = message

    @Implementation
    fun writeNdefMessage(written: NdefMessage) { message = written }

    companion object {
        @Volatile var writable = true
        @Volatile var message: NdefMessage? = null
    }
}

@Implements(className = "android.nfc.tech.BasicTagTechnology")
open class ShadowTagConnection {
    @Implementation
    fun connect() {}

    @Implementation
    fun close() {}
}

/** The PDF renderer, which Robolectric lacks: it counts the file's pages and draws them blank. */
@Implements(PdfRenderer::class)
class ShadowPdfPages {
    @RealObject
    lateinit var renderer: PdfRenderer
    private var pages = 0

    @Implementation
    fun __constructor__(file: ParcelFileDescriptor) {
        pages = Regex("/Type\\s*/Page\\b").findAll(FileInputStream(file.fileDescriptor).readBytes().decodeToString()).count()
    }

    @Implementation
    fun getPageCount() = pages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until pages) { "no page $index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.java, index))
    }

    @Implementation
    fun close() {}
}

/** A letter-sized page (at 72 dpi). */
@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {}

    @Implementation
    fun getWidth() = 612

    @Implementation
    fun getHeight() = 792

    @Implementation
    fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {}

    @Implementation
    fun close() {}
}
