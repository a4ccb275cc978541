package pe.valvivex.emisor

import android.Manifest
import android.media.AudioManager
import android.media.MediaCodec
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.Panel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CastTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var panel: Panel
    private var service: ServiceController<CastService>? = null
    private val app = RuntimeEnvironment.getApplication()
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val status get() = activity.findViewById<TextView>(R.id.status).text.toString()

    @Before
    fun setUp() {
        codecs()
        // -Dpanel.out=DIR keeps what the stand-in records.
        panel = Panel("127.0.0.2", System.getProperty("panel.out")?.let(::File) ?: folder.root)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        service?.destroy()
        panel.close()
    }

    private fun cast(address: String = "127.0.0.2") {
        typeAddress(activity, address)
        service = consent(activity)
    }

    @Test
    fun castsScreenAndSoundToThePanel() {
        val seen = mutableListOf<CastService.State>()
        val draw = activity.let { CastService.listener!! }
        CastService.listener = { seen += it; draw(it) }
        panel.answer = Panel.Answer.WAIT
        panel.takes = "PV"
        panel.cap = 4_000_000
        cast()
        until("waiting") { seen.lastOrNull() is CastService.State.Waiting }
        panel.accept()
        until("sending") { status == activity.getString(R.string.status_sending, "127.0.0.2") }
        assertEquals(listOf(CastService.State.Connecting("127.0.0.2"), CastService.State.Waiting("127.0.0.2")), seen.take(2))
        assertTrue(activity.findViewById<View>(R.id.live).isShown)
        assertEquals("EDUSHARE 1 robolectric", panel.hellos.single())

        screen(SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        screen(IDR, MediaCodec.BUFFER_FLAG_KEY_FRAME)
        screen(DELTA)
        until("video") { panel.counts[Panel.FRAME] == 2 }
        assertEquals(1, panel.counts[Panel.CONFIG])
        assertEquals(1, panel.keyframes)
        assertEquals(SPS_PPS.size + IDR.size + DELTA.size.toLong(), File(panel.dir, "video.h264").length())
        until("pcm") { (panel.counts[Panel.AUDIO] ?: 0) > 0 }

        panel.say('A')
        until("aac") { (panel.counts[Panel.AAC] ?: 0) > 0 }
        val asked = ShadowScreenEncoder.syncAsked
        panel.say('K')
        until("keyframe asked") { ShadowScreenEncoder.syncAsked > asked }
        screen(IDR, MediaCodec.BUFFER_FLAG_KEY_FRAME)
        until("keyframe") { panel.keyframes == 2 }
        assertEquals(4_000_000, ShadowScreenEncoder.rate)
        assertEquals(1, panel.counts[Protocol.KIND_BITRATE])

        // A turn of the phone: a new encoder of the next generation, the display resized.
        RuntimeEnvironment.setQualifiers("w470dp-h320dp")
        service!!.get().onConfigurationChanged(app.resources.configuration)
        until("new encoder") { ShadowScreenEncoder.encoders.size == 2 }
        assertEquals(470 to 320, ShadowProjection.size)
        screen(SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        until("new config") { panel.counts[Panel.CONFIG] == 2 }
    }

    @Test
    fun stopButtonEndsTheCast() {
        panel.takes = ""
        cast()
        until("sending") { CastService.state is CastService.State.Sending }
        // A panel that takes no pictures gets no picture button.
        assertFalse(activity.findViewById<View>(R.id.show_picture).isShown)
        // The notification's action sends the same STOP.
        val action = shadowOf(service!!.get()).lastForegroundNotification.actions.single()
        assertEquals(CastService.STOP, shadowOf(action.actionIntent).savedIntent.action)
        val audio = app.getSystemService(AudioManager::class.java)
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        activity.findViewById<View>(R.id.stop).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(CastService.STOP, stop.action)
        service!!.withIntent(stop).startCommand(0, 2)
        until("idle") { status == activity.getString(R.string.status_idle) }
        assertFalse(activity.findViewById<View>(R.id.stop).isShown)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertNull(CastService.target)
        assertTrue(ShadowProjection.stopped)
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun emptyAddressStartsNothing() {
        typeAddress(activity, "  ")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun failuresAreShown() {
        for ((answer, text) in listOf(Panel.Answer.BUSY to R.string.failed_busy,
                Panel.Answer.FULL to R.string.failed_full, Panel.Answer.NO to R.string.failed_rejected)) {
            panel.answer = answer
            cast()
            until("$answer") { status == activity.getString(text) }
        }
        cast("127.0.0.3")
        until("unreachable") { status == activity.getString(R.string.failed_unreachable) }

        panel.answer = Panel.Answer.OK
        cast()
        until("sending") { CastService.state is CastService.State.Sending }
        panel.drop()
        until("lost") { status == activity.getString(R.string.failed_lost) }
        cast()
        until("sending") { CastService.state is CastService.State.Sending }
        panel.say('B')
        until("closed") { status == activity.getString(R.string.failed_closed) }

        typeAddress(activity, "127.0.0.2")
        consent(activity, ok = false)
        assertEquals(activity.getString(R.string.capture_denied), status)
    }

    @Test
    fun permissionsAreAskedOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        typeAddress(activity, "127.0.0.2")
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions.single())
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(-1))
        service = consent(activity)
        until("sending") { CastService.state is CastService.State.Sending }
        typeAddress(activity, "127.0.0.2")
        assertSame(ask, shadowOf(activity).lastRequestedPermission)
        assertTrue(shadowOf(activity).nextStartedActivityForResult != null)
    }
}
