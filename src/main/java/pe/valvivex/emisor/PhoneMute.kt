package pe.valvivex.emisor

import android.content.Context
import android.media.AudioManager
import android.util.Log

/**
 * Silences the phone's own media stream while mirroring. Only our own mute is ever undone:
 * a stream the user muted themselves is left alone.
 */
object PhoneMute {
    private const val KEY = "muted_phone"

    // The stored flag remembers that this app muted the stream.
    fun set(c: Context, on: Boolean) {
        val am = c.getSystemService(AudioManager::class.java)
        val prefs = c.getSharedPreferences("emisor", Context.MODE_PRIVATE)
        val weMuted = prefs.getBoolean(KEY, false)
        try {
            if (on) {
                // Someone else's mute must survive.
                if (weMuted || am.isStreamMute(AudioManager.STREAM_MUSIC)) return
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
            } else {
                if (!weMuted) return
                // Only undo if still muted — the user may have unmuted it themselves.
                if (am.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
                }
            }
            // Kept in preferences so a later call, even from a new process, knows the mute was
            // ours. Not written when an audio call throws.
            prefs.edit().putBoolean(KEY, on).apply()
        } catch (e: Throwable) {
            Log.w(TAG, "phone mute: $e")
        }
    }

    private const val TAG = "EduShareEmisor"
}
