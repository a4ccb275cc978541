package pe.valvivex.emisor

import android.app.Application

/**
 * onCreate runs once per process, before any activity starts.
 */
class EmisorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Al arrancar el proceso, el teléfono se deja sin silenciar.
        PhoneMute.set(this, false)
    }
}
