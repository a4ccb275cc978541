/*
 * Checks TouchService, which turns panel touches into gestures and takes volume keys while
 * casting, together with the touch card on the main screen. setUp enables the service in secure
 * settings and connects it by calling onServiceConnected directly. casting() then starts a cast to
 * the stub panel and waits until CastService holds a volume key. Tests read the dispatched
 * gestures from the service's shadow and answer their callbacks by hand.
 */
package pe.valvivex.emisor

import android.Manifest
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.RectF
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.Panel

@RunWith(RobolectricTestRunner::class)
class TouchTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var panel: Panel
    private var cast: ServiceController<CastService>? = null
    private lateinit var touch: TouchService
    private val gestures get() = shadowOf(touch).gesturesDispatched

    @Before
    fun setUp() {
        codecs()
        panel = Panel("127.0.0.2", folder.root)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Turned on in the phone's settings, then connected as the system would.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${TouchService::class.java.name}")
        touch = Robolectric.buildService(TouchService::class.java).create().get()
        // Lets the shadow accept dispatched gestures.
        shadowOf(touch).setCanDispatchGestures(true)
        // onServiceConnected is not public, hence the reflective call.
        ReflectionHelpers.callInstanceMethod<Unit>(touch, "onServiceConnected")
    }

    @After
    fun tearDown() {
        cast?.destroy()
        // The service was built without a lifecycle teardown, so onDestroy is called directly.
        touch.onDestroy()
        panel.close()
    }

    private fun casting(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        typeAddress(activity, "127.0.0.2")
        cast = consent(activity)
        // A volume key on CastService is the sign used here that casting has begun.
        until("volume taken") { CastService.volumeKey != null }
        return activity
    }

    /**
     * Exact bounds of the stroke's path, used to read where a tap landed.
     */
    private fun bounds(stroke: GestureDescription.StrokeDescription) = RectF().also { stroke.path.computeBounds(it, true) }

    @Test
    fun panelTouchesBecomeGestures() {
        casting()
        panel.touch('T', 0, 0, 0.5f, 0.25f)
        panel.touch('T', 2, 0, 0.5f, 0.25f)
        // Two T reports at one point make a single gesture.
        until("tap") { gestures.size == 1 }
        val tap = gestures[0].description()
        assertEquals(1, tap.strokeCount)
        val at = bounds(tap.getStroke(0))
        // Fractions become pixels: 0.5 across is about 159.5 and 0.25 down about 117.25, each
        // within one pixel.
        assertEquals(0.5f * 319, at.left, 1f)
        assertEquals(0.25f * 469, at.top, 1f)
        // Robolectric does not finish gestures on its own, so the test reports completion.
        gestures[0].callback().onCompleted(tap)

        // Two fingers down together are one gesture of two strokes.
        panel.touch('F', 0, 1, 0.2f, 0.5f)
        panel.touch('F', 0, 2, 0.8f, 0.5f)
        until("pinch") { gestures.size == 2 }
        assertEquals(2, gestures[1].description().strokeCount)
        // A cancelled gesture drops the fingers: their moves are not played.
        gestures[1].callback().onCancelled(gestures[1].description())
        panel.touch('F', 1, 1, 0.3f, 0.5f)
        panel.touch('F', 1, 2, 0.7f, 0.5f)
        panel.touch('F', 2, 1, 0.3f, 0.5f)
        // A real pause and idle() give any late gesture time to show up before the count.
        Thread.sleep(300)
        idle()
        assertEquals(2, gestures.size)
    }

    /**
     * Returns whether the service consumed a volume-up event with the given action.
     */
    private fun key(action: Int) = ReflectionHelpers.callInstanceMethod<Boolean>(touch, "onKeyEvent",
        ClassParameter.from(KeyEvent::class.java, KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP)))

    @Test
    fun volumeKeysGoToThePanelWhileCasting() {
        // With no cast running, the key is left to the system.
        assertFalse(key(KeyEvent.ACTION_DOWN))
        casting()
        assertTrue(key(KeyEvent.ACTION_DOWN))
        assertTrue(key(KeyEvent.ACTION_UP))
        until("volume") { panel.volumes.isNotEmpty() }
        Thread.sleep(100)
        // Down and up together give one report, true; the pause makes sure no second report
        // follows.
        assertEquals(listOf(true), panel.volumes)
    }

    @Test
    fun touchCardFollowsTheService() {
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setUp enabled the service, so the card reads on and is hidden.
        assertEquals(activity.getString(R.string.touch_on), activity.findViewById<TextView>(R.id.touch_status).text)
        assertFalse(activity.findViewById<View>(R.id.touch_card).isShown)

        // An empty setting turns the service off for the next activity.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.touch_off), activity.findViewById<TextView>(R.id.touch_status).text)
        activity.findViewById<View>(R.id.touch_card).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle() lets the dialog's action run before the started activity is checked.
        idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
