package pe.valvivex.emisor

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityEvent
import kotlin.math.hypot

/**
 * Plays the panel's touches on the phone through an accessibility service.
 *
 * A pinch is two simultaneous strokes, so strokes are continued with
 * [GestureDescription.StrokeDescription.continueStroke] until each finger is lifted, and all
 * fingers down at once go into the same gesture.
 */
class TouchService : AccessibilityService() {
    /**
     * at is where the finger went down; movement is measured from it against the slop.
     */
    private class Finger(val at: PointF) {
        var lifting = false
        var stroke: GestureDescription.StrokeDescription? = null   // the stroke already placed
        var last: PointF? = null           // where the previous gesture ended
        val pending = ArrayList<PointF>()  // positions not yet placed or continued
    }

    private val main = Handler(Looper.getMainLooper())
    private val fingers = LinkedHashMap<Int, Finger>()   // keyed by finger id

    // The screen's rectangle. The slop above which a drag becomes one.
    private var bounds = Rect()
    private var slop = 0f

    // A first finger waits up to HOLD_MS for a second one or for movement, so that a pinch
    // starts as one gesture.
    private var deciding = false
    /**
     * True from dispatch until the gesture's callback. Meanwhile new positions collect in pending.
     */
    private var busy = false

    override fun attachBaseContext(base: Context) = super.attachBaseContext(Language.wrap(base))

    override fun onServiceConnected() {
        instance = this
        // In pixels, the same units as the mapped points.
        slop = ViewConfiguration.get(this).scaledTouchSlop.toFloat()
    }

    /**
     * The pending timer is removed so decided cannot run after the service is gone.
     */
    override fun onDestroy() { if (instance === this) instance = null; main.removeCallbacks(decided); super.onDestroy() }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    // The volume keys go to the panel while casting, otherwise to the phone.
    override fun onKeyEvent(event: KeyEvent): Boolean {
        val up = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> true
            KeyEvent.KEYCODE_VOLUME_DOWN -> false
            else -> return false
        }

        // Only the press is passed on; the release is taken as well.
        val toPanel = CastService.volumeKey
        if (event.action == KeyEvent.ACTION_DOWN)
            Log.i("EduShareEmisor", "volume key ${if (up) "up" else "down"}: " +
                if (toPanel != null) "to the panel" else "to the phone (not casting)")

        // Returning false leaves the key to the phone. Returning true consumes both press and
        // release.
        if (toPanel == null) return false
        if (event.action == KeyEvent.ACTION_DOWN) toPanel(up)
        return true
    }

    private fun decide() { deciding = false; main.removeCallbacks(decided) }

    // No second finger and no movement within HOLD_MS: the first finger goes on alone.
    private val decided = Runnable { deciding = false; pump() }

    // Actions: 0 down, 1 move, anything else lifts the finger.
    private fun handle(action: Int, id: Int, x: Float, y: Float) {
        // The size is read again on every down, so a changed screen size applies from the next
        // touch.
        if (action == 0 || bounds.isEmpty) bounds = screenBounds()
        // x and y are fractions of the screen mapped to the last pixel: on a 1080-wide screen x =
        // 1 gives 1079.
        val point = PointF(x * (bounds.width() - 1), y * (bounds.height() - 1))

        when (action) {
            0 -> {
                // An extra finger is ignored, and its later moves and lift find no entry.
                if (fingers.size >= MAX_FINGERS && id !in fingers) return   // no more than MAX_FINGERS at once
                // This drops every finger, strokes included, so this down waits again as a first
                // finger.
                if (id in fingers) fingers.clear()   // a second down for a held finger starts over
                if (fingers.isEmpty()) {
                    deciding = true
                    // Removing first keeps a single timer pending.
                    main.removeCallbacks(decided)
                    main.postDelayed(decided, HOLD_MS)
                } else decide()   // the second pinch finger
                fingers[id] = Finger(point).also { it.pending.add(point) }
            }
            1 -> {
                // Moves for unknown or lifting fingers are dropped.
                val finger = fingers[id]?.takeUnless { it.lifting } ?: return
                finger.pending.add(point)
                // Moving past the slop ends the wait, so a drag starts alone.
                if (deciding &&
                    hypot((point.x - finger.at.x).toDouble(), (point.y - finger.at.y).toDouble()) > slop) decide()
            }
            else -> {
                val finger = fingers[id]?.takeUnless { it.lifting } ?: return
                finger.pending.add(point)
                finger.lifting = true
                decide()   // a lifted finger need not wait any longer
            }
        }
        pump()
    }

    /**
     * Dispatches the pending positions of all fingers as one gesture, unless one is still
     * running or a first finger is still waiting for a second.
     */
    private fun pump() {
        if (busy || deciding || fingers.values.none { it.pending.isNotEmpty() }) return

        // A finger that lifts before its first stroke gets TAP_MS so the tap has a duration. Every
        // other gesture lasts 16 ms.
        val duration = if (fingers.values.any { it.stroke == null && it.lifting }) TAP_MS else 16L
        // New strokes start 1 ms later when other strokes are being continued.
        val willBegin = if (fingers.values.any { it.stroke != null }) 1L else 0L

        val gesture = GestureDescription.Builder()
        for (finger in fingers.values) {
            // A continued stroke must begin where the previous one ended.
            val start = finger.last ?: finger.pending.first()
            val path = Path().apply {
                moveTo(start.x, start.y)
                var at = start
                for (p in finger.pending) {
                    // Repeated positions add no segment.
                    if (p == at) continue
                    lineTo(p.x, p.y)
                    at = p
                }
                // A finger at rest still needs a path of some length.
                if (at == start) { lineTo(start.x + 1, start.y); lineTo(start.x, start.y) }
                finger.last = at
            }
            finger.pending.clear()

            // A lifting finger's stroke is not continued further. A new stroke ends with the
            // others: starting at 1 ms with 15 ms, it ends at 16.
            finger.stroke = finger.stroke
                ?.continueStroke(path, 0, duration, !finger.lifting)
                ?: GestureDescription.StrokeDescription(path, willBegin, duration - willBegin, !finger.lifting)
            gesture.addStroke(finger.stroke!!)
        }
        fingers.values.removeAll { it.lifting }   // lifted fingers go once their last stroke is built

        busy = true
        // Callbacks run on main, the thread of handle, so the finger state needs no locking.
        val dispatched = dispatchGesture(gesture.build(), object : GestureResultCallback() {
            override fun onCompleted(g: GestureDescription?) = next(cancelled = false)
            override fun onCancelled(g: GestureDescription?) { Log.w("EduShareEmisor", "touch: gesture cancelled"); next(cancelled = true) }
        }, main)
        if (!dispatched) {
            // The strokes cannot be continued: drop all fingers.
            Log.w("EduShareEmisor", "touch: Android refused the gesture")
            next(cancelled = true)
        }
    }

    private fun next(cancelled: Boolean) {
        busy = false
        // After a cancel the strokes cannot be continued, so all fingers are dropped until a new
        // down.
        if (cancelled) { fingers.clear(); decide() }
        pump()
    }

    companion object {
        /**
         * Set on the main thread and read by touch from the cast's thread.
         */
        @Volatile private var instance: TouchService? = null

        /** The most fingers tracked at once. */
        private const val MAX_FINGERS = 10

        // Whether the service is turned on in the phone's settings.
        fun isEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            // Entries are separated by ':' and have the form package/service. Any service of this
            // package counts.
            return enabled.split(':').any { it.startsWith(context.packageName + "/") }
        }

        /** Whether the service can take the volume keys. */
        fun takesVolumeKeys() = instance?.serviceInfo?.capabilities?.let { it and
            AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS != 0
        } ?: true

        /** How long a first finger waits for a second one. */
        private const val HOLD_MS = 400L

        /** The length of a stroke that begins and ends in one gesture. */
        private const val TAP_MS = 50L

        /** Called from the cast's thread; the touch is handled on the main thread. */
        fun touch(action: Int, finger: Int, x: Float, y: Float) {
            val service = instance ?: run {
                Log.w("EduShareEmisor", "touch: the accessibility service is not running")
                return
            }
            // All finger state is touched only on the main thread.
            service.main.post { service.handle(action, finger, x, y) }
        }
    }
}
