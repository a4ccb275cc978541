package pe.valvivex.emisor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Looks for a newer version of the Emisor at most once a day. The manifest names the
 * "versionCode", the "versionName" and the "apk" to download.
 */
object Update {
    /** The manifest's address: the emisor.update_source setting, or this one. */
    private val SOURCE get() = System.getProperty("emisor.update_source") ?: "https://updates.example/emisor.json"

    /** The update that can be found for this installation. */
    class Available(val versionName: String, val apk: String)

    // At least one day between two checks.
    private const val DAY = 24 * 60 * 60 * 1000L

    /** Checks for a newer version in the background; calls [onNewer] in the main thread if one exists. */
    fun check(context: Context, onNewer: (Available) -> Unit) {
        // The thread keeps only the application context, not the caller's.
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("emisor", Context.MODE_PRIVATE)
        Thread({
            val now = System.currentTimeMillis()
            // A failed fetch leaves the time unchanged, so the next call tries again. Within a day
            // the stored answer is reused.
            val body = if (now - prefs.getLong("update_checked", 0) >= DAY) {
                fetch()?.also {
                    prefs.edit().putLong("update_checked", now).putString("update_json", it).apply()
                }
            } else {
                prefs.getString("update_json", null)   // checked recently: the last answer
            } ?: return@Thread

            // A body that is not JSON is ignored without notice.
            val json = try { JSONObject(body) } catch (e: Throwable) { return@Thread }
            val current = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            // A missing versionCode reads as 0, so it is never offered.
            if (json.optLong("versionCode") <= current) return@Thread

            val available = Available(json.optString("versionName"), json.optString("apk"))
            // Only downloads over https are offered.
            if (available.apk.startsWith("https://")) {
                Handler(Looper.getMainLooper()).post { onNewer(available) }
            }
        }, "emisor-update").start()
    }

    /** Fetches the manifest, or null if it cannot be reached. */
    private fun fetch(): String? = try {
        // Any failure, including a timeout or a status other than 200, yields null.
        val connection = URL(SOURCE).openConnection() as HttpURLConnection
        try {
            // Eight seconds each for connecting and for reading.
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream.bufferedReader().readText() else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.i("EduShareEmisor", "update check: $e")
        null
    }
}
