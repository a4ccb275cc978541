/*
 * Checks behaviour around settings in MainActivity and the app: the language choice, the update
 * check against a local manifest, the low-volume hint, the QR button and undoing the app's own
 * mute at start. Each check opens a fresh activity with open(). The update tests use serving() to
 * point emisor.update_source at a JDK HttpServer. Between manifests they clear the stored answer
 * in the emisor preferences.
 */
package pe.valvivex.emisor

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress

/** Language, the update check, the volume hint, the QR button and the app's start. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Picks entry [index] of the language button's list; the test then plays the system, which applies it. */
    private fun choose(index: Int, qualifiers: String): MainActivity {
        // This first activity only hosts the language dialog; the one returned is created after
        // the qualifiers change, as a restart would be.
        open().findViewById<View>(R.id.language).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(index)
        RuntimeEnvironment.setQualifiers(qualifiers)
        return open()
    }

    @Test
    fun languageChangesTheScreens() {
        // Entry 2 gives English, entry 3 Chinese and entry 1 Spanish.
        var activity = choose(2, "en")
        assertEquals("en", Language.current(activity))
        assertEquals("English", activity.text(R.id.language))
        assertEquals("Choose a panel to show your screen.", activity.text(R.id.status))
        activity = choose(3, "zh")
        assertEquals("中文", activity.text(R.id.language))
        assertEquals("选择一个面板来显示你的屏幕。", activity.text(R.id.status))
        activity = choose(1, "es")
        assertEquals("Elige un panel para mostrar tu pantalla.", activity.text(R.id.status))
    }

    /** Serves [body] as the update manifest while [block] runs. */
    private fun serving(body: String, block: () -> Unit) {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The content length is the byte count of the body, which can differ from its character
        // count.
        server.createContext("/emisor.json") { exchange ->
            exchange.sendResponseHeaders(200, body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        System.setProperty("emisor.update_source", "http://127.0.0.1:${server.address.port}/emisor.json")
        // The server is stopped and the property cleared even if block fails, so later tests see
        // neither.
        try { block() } finally { server.stop(0); System.clearProperty("emisor.update_source") }
    }

    private fun shown(activity: MainActivity): Boolean {
        // A real pause gives the check time to finish before idle() runs the work queued on the
        // main looper.
        Thread.sleep(500)
        idle()
        return activity.findViewById<View>(R.id.update_card).isShown
    }

    private val prefs get() = app.getSharedPreferences("emisor", Context.MODE_PRIVATE)

    @Test
    fun newerVersionShowsTheUpdateCard() {
        serving("""{"versionCode": 27, "versionName": "0.14.0", "apk": "https://example.org/emisor.apk"}""") {
            val activity = open()
            until("card") { activity.findViewById<View>(R.id.update_card).isShown }
            assertEquals(activity.getString(R.string.update_available, "0.14.0"), activity.text(R.id.update_text))
            activity.findViewById<View>(R.id.update_go).performClick()
            // The update button opens the apk link as the intent's data.
            assertEquals("https://example.org/emisor.apk", shadowOf(activity).nextStartedActivity.dataString)
        }
        // Within the day the stored answer is used, with no server.
        assertTrue(shown(open()))
    }

    @Test
    fun olderOrUnsafeOrBrokenManifestsShowNothing() {
        // Rejected in turn: versionCode 26 with the shown version 0.13.4, an apk over plain http,
        // and a body that is not JSON.
        for (body in listOf("""{"versionCode": 26, "versionName": "0.13.4", "apk": "https://example.org/a.apk"}""",
                """{"versionCode": 27, "versionName": "0.14.0", "apk": "http://example.org/a.apk"}""", "<html>")) {
            // Without clearing, an answer stored by an earlier pass would be used instead of this
            // body.
            prefs.edit().clear().commit()
            serving(body) { assertFalse(body, shown(open())) }
        }
    }

    @Test
    fun volumeHintFollowsTheMediaVolume() {
        val audio = app.getSystemService(AudioManager::class.java)
        // At a non-zero media volume the hint stays hidden.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val hint = open().findViewById<View>(R.id.volume_hint)
        assertFalse(hint.isShown)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // The volume setting's URI is notified by hand, and idle() then lets the screen react.
        app.contentResolver.notifyChange(Settings.System.getUriFor("volume_music"), null)
        idle()
        assertTrue(hint.isShown)
    }

    @Test
    fun qrButtonOpensTheCamera() {
        val activity = open()
        activity.findViewById<View>(R.id.qr_button).performClick()
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun startUndoesOnlyTheAppsOwnMute() {
        val audio = app.getSystemService(AudioManager::class.java)
        PhoneMute.set(app, true)
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        // Calling onCreate again stands in for a fresh start of the app.
        app.onCreate()
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        // The user's own mute stays.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
        app.onCreate()
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
    }
}
