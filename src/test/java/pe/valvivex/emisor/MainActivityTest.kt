/*
 * Opens MainActivity once with no intent data and checks the first screen: the version label, the
 * idle status, the empty view with no panel rows, the touch card in its off state, and no stop
 * button or update card.
 */
package pe.valvivex.emisor

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensTheMainScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("EduShare Emisor 0.13.4", text(R.id.version))
        assertEquals(activity.getString(R.string.status_idle), text(R.id.status))
        assertTrue(activity.findViewById<View>(R.id.empty).isShown)
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.panels).childCount)
        // No accessibility service is enabled in a fresh Robolectric environment, so the touch
        // card offers to turn touch on.
        assertEquals(activity.getString(R.string.tile_touch_off), text(R.id.touch_tile_text))
        assertEquals(activity.getString(R.string.touch_off), text(R.id.touch_status))
        assertTrue(activity.findViewById<View>(R.id.touch_card).isShown)
        assertFalse(activity.findViewById<View>(R.id.stop).isShown)
        assertFalse(activity.findViewById<View>(R.id.update_card).isShown)
    }
}
