package pe.valvivex.emisor

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

/**
 * Sends chosen photos and PDF pages as pictures through CastService and reports the viewing
 * state to the UI.
 */
object PictureSender {

    data class View(val showing: Boolean, val page: Int, val pages: Int, val failed: Boolean = false)

    /**
     * pdf and page are read and written only on this thread, so its tasks run in posting order
     * without locks.
     */
    private val worker = Executors.newSingleThreadExecutor()   // decoding never touches the UI thread
    private val main = Handler(Looper.getMainLooper())
    private var pdf: Pictures.Pdf? = null
    private var page = 0

    private var view = View(false, 0, 0)

    /** Delivered on the UI thread whenever the viewing state changes; a new listener gets the current state at once. */
    var listener: ((View) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(view)
        }

    /** Shows a photo or the first page of a PDF; reports a failure when nothing could be loaded. */
    fun open(context: Context, uri: Uri) {
        // applicationContext, never the activity: the work runs later on the worker thread.
        val ctx = context.applicationContext
        // The target is taken at call time; with none, failure is reported and no work is queued.
        val to = CastService.picture ?: run {
            publish(View(false, 0, 0, failed = true))
            return
        }
        worker.execute {
            // The previous PDF is closed first, even if the new one then fails to open.
            closePdf()
            try {
                // Any other or unknown type is decoded as a photo.
                if (ctx.contentResolver.getType(uri) == "application/pdf") {
                    val d = Pictures.Pdf(ctx, uri)
                    pdf = d
                    send(to, d.page(0), 0, d.pages)
                } else {
                    send(to, Pictures.photo(ctx, uri), 0, 0)
                }
            } catch (e: Exception) {
                Log.w("EduShareEmisor", "picture: $e")
                closePdf()
                to(null)                   // end picture mode
                publish(View(false, 0, 0, failed = true))
            }
        }
    }

    /** Moves through the open PDF by [by] pages. */
    fun step(by: Int) {
        val to = CastService.picture ?: return
        worker.execute {
            val d = pdf ?: return@execute
            // Example: on page 2 of 5, a step of +10 lands on page 4; if already there, nothing is
            // resent.
            val target = (page + by).coerceIn(0, d.pages - 1)
            if (target == page) return@execute
            try {
                send(to, d.page(target), target, d.pages)
            } catch (e: Throwable) {
                Log.w("EduShareEmisor", "picture: $e")
            }
        }
    }

    fun back() {
        worker.execute {
            CastService.picture?.invoke(null)
            closeNow()
        }
    }

    fun reset() = worker.execute { closeNow() }

    private fun closeNow() {
        closePdf()
        publish(View(false, 0, 0))
    }

    private fun send(to: (ByteArray?) -> Unit, jpeg: ByteArray, index: Int, pages: Int) {
        Log.i("EduShareEmisor", "picture: ${jpeg.size / 1024} KB${if (pages > 0) ", page ${index + 1} of $pages" else ""}")
        to(jpeg)
        // Updated only after the send returns, so a throwing send leaves the index unchanged.
        page = index
        publish(View(true, index, pages))
    }

    private fun closePdf() {
        try {
            pdf?.close()
        } catch (_: Throwable) {
        }
        pdf = null
        page = 0
    }

    /**
     * view is only written on the main thread, where posts run in order.
     */
    private fun publish(v: View) = main.post { view = v; listener?.invoke(v) }
}
