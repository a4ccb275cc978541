package pe.valvivex.emisor

import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.net.InetAddress

// What the tests share to cast from MainActivity as a person would: the address typed in, the
// consent given, the service that MainActivity started run by Robolectric, and the screen's
// encoder fed as the phone's screen would feed it.

/** The device's codecs: each copies its input, so what the screen gives is what the panel gets. */
fun codecs() {
    val copy = ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) }
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy)
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy)
    // The phone plays sound in real time: 20 ms a read.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(20)
            return size
        }
    })
    ShadowScreenEncoder.encoders.clear()
}

/** Idles the main thread until [done], for at most eight seconds. */
fun until(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 8_000
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Types [address] in the manual row and taps connect. */
fun typeAddress(activity: Activity, address: String) {
    activity.findViewById<View>(R.id.manual_toggle).performClick()
    activity.findViewById<EditText>(R.id.manual_host).setText(address)
    activity.findViewById<View>(R.id.manual_go).performClick()
}

/** Answers the screen capture consent with [ok], then runs the service MainActivity started, if any. */
fun consent(activity: Activity, ok: Boolean = true): ServiceController<CastService>? {
    val ask = shadowOf(activity).nextStartedActivityForResult ?: return null
    val data = Intent().putExtras(Bundle().apply {
        putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder())
    })
    shadowOf(activity).receiveResult(ask.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        ?: return null
    return Robolectric.buildService(CastService::class.java, start).create().startCommand(0, 1)
}

/** NSD, played by Robolectric's daemon: a service found and resolved to the stand-in. */
fun announce(name: String, port: Int): NsdServiceInfo {
    val nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))
    val info = NsdServiceInfo().apply { serviceName = "svc-$name"; serviceType = Protocol.SERVICE_TYPE }
    nsd.getDiscoveryListeners(Protocol.SERVICE_TYPE)!!.single().onServiceFound(info)
    nsd.getResolveListeners(info)!!.single().onServiceResolved(NsdServiceInfo().apply {
        serviceName = info.serviceName; host = InetAddress.getByName("127.0.0.2"); this.port = port; setAttribute("n", name)
    })
    return info
}

/** The screen shows [bytes]: the encoder gives them out as a frame (or codec config). */
fun screen(bytes: ByteArray, flags: Int = 0) {
    val codec = ShadowScreenEncoder.encoders.last()
    val index = codec.dequeueInputBuffer(1_000_000)
    codec.getInputBuffer(index)!!.put(bytes)
    codec.queueInputBuffer(index, 0, bytes.size, System.nanoTime() / 1000, flags)
}

val SPS_PPS = byteArrayOf(0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3)
val IDR = byteArrayOf(0, 0, 0, 1, 0x65, 9, 9, 9)
val DELTA = byteArrayOf(0, 0, 0, 1, 0x41, 7, 7)
