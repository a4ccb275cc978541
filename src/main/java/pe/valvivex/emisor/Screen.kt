/*
 * Returns the whole screen's pixel rectangle, system bars included: the maximum window bounds from
 * API 30 on, otherwise the display's real size.
 */
package pe.valvivex.emisor

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager

/** The full size of the screen. */
fun Context.screenBounds(): Rect {
    val wm = getSystemService(WindowManager::class.java)
    if (Build.VERSION.SDK_INT >= 30) return wm.maximumWindowMetrics.bounds
    @Suppress("DEPRECATION")
    val point = Point().also { wm.defaultDisplay.getRealSize(it) }
    // A 1080 by 2400 display gives Rect(0, 0, 1080, 2400).
    return Rect(0, 0, point.x, point.y)
}
