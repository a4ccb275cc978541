package pe.valvivex.emisor

import android.media.MediaFormat
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import stubs.Panel
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ViewTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var panel: Panel
    /**
     * The codec callback fills this from another thread while until polls it, so the list must be
     * safe to share across threads.
     */
    private val decoded = CopyOnWriteArrayList<ByteArray>()

    @Before
    fun setUp() {
        panel = Panel("127.0.0.2", folder.root)
        // Robolectric's codec stands in for the hardware decoder; it keeps what it is given.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, _ ->
            decoded += ByteArray(input.remaining()).also { input.get(it) }
        })
    }

    @After
    fun tearDown() = panel.close()

    /** Opens the view of the stand-in from its row's view button, with the surface ready. */
    private fun view(): ViewActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        announce("Aula 1", panel.port)
        main.findViewById<LinearLayout>(R.id.panels).getChildAt(0).findViewById<View>(R.id.panel_view).performClick()
        val activity = Robolectric.buildActivity(ViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The window's surface, which Robolectric's holder lacks.
        val holder = Proxy.newProxyInstance(SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "getSurface") Surface() else null
        } as SurfaceHolder
        // The proxy stands in for the holder in every callback the activity registered on the
        // shadow holder.
        for (callback in shadowOf(surface(activity)).fakeSurfaceHolder.callbacks) callback.surfaceCreated(holder)
        return activity
    }

    /**
     * This relies on the layout order: content's first child is a group, and that group's first
     * child is the SurfaceView.
     */
    private fun surface(activity: ViewActivity) =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView

    private fun title(activity: ViewActivity) = activity.findViewById<TextView>(R.id.status_title).text.toString()

    @Test
    fun showsThePanelsScreenAndSendsTouches() {
        // The panel relays CONFIG and then FRAME from last to each new viewer, so decoded[0] is
        // expected to be SPS_PPS and decoded[1] to be IDR.
        panel.last[Panel.CONFIG] = SPS_PPS
        panel.last[Panel.FRAME] = IDR
        val activity = view()
        until("decoded") { decoded.size == 2 }
        assertArrayEquals(SPS_PPS, decoded[0])
        assertArrayEquals(IDR, decoded[1])
        until("shown") { !activity.findViewById<View>(R.id.status_title).isShown }

        val surface = surface(activity)
        until("laid out") { surface.width == 320 }
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160f, surface.height / 4f, 0))
        until("touch") { panel.viewTouches.isNotEmpty() }
        // The touch is at x 160 of width 320, which gives 0.5 × 65535 = 32767 (0x7FFF), and at a
        // quarter of the height, which gives 16383 (0x3FFF), after the 'F' byte, action 0 and
        // finger 0.
        assertArrayEquals(byteArrayOf('F'.code.toByte(), 0, 0, 0x7F, -1, 0x3F, -1), panel.viewTouches[0])
        // A second finger holds while the first lifts: the panel gets the first one's release.
        val fingers = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val at = Array(2) { MotionEvent.PointerCoords().apply { x = 160f; y = surface.height / 4f } }
        // The action carries no pointer index bits, so pointer 0 is the one lifting, and the
        // second byte of the panel's message should be action 2.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0))
        until("release") { panel.viewTouches.size == 2 }
        assertEquals(2, panel.viewTouches[1][1].toInt())

        // Closes the viewer socket without a bye, so only the lost connection tells the screen.
        panel.drop()
        until("lost") { title(activity) == activity.getString(R.string.view_lost_title) }
    }

    @Test
    fun refusalsShowTheirScreen() {
        panel.viewAnswer = "BUSY"
        val activity = view()
        until("busy") { title(activity) == activity.getString(R.string.view_busy_title) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.status_retry).visibility)
        // Both a plain NO and an empty answer count as REFUSED.
        val answers = mapOf("NO CANCELLED" to ViewProblem.CANCELLED, "BUSY" to ViewProblem.BUSY,
            "NO EXPIRED" to ViewProblem.EXPIRED, "NO UNSHOWN" to ViewProblem.UNSHOWN,
            "NO CAPTURE" to ViewProblem.CAPTURE, "NO" to ViewProblem.REFUSED, "" to ViewProblem.REFUSED)
        for ((answer, problem) in answers) assertEquals(answer, problem, ViewAnswer.problem(answer))
    }
}
