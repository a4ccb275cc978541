package pe.valvivex.emisor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.Closeable

/**
 * Turns a chosen photo or PDF page into a JPEG no bigger than a 3840×2160 box. Anything at or
 * below it keeps its resolution, anything above is shrunk to fit it.
 */
object Pictures {

    const val BOX_LONG = 3840
    const val BOX_SHORT = 2160

    private const val QUALITY = 90

    /** The factor, at most 1, that fits w×h into the 4K box. Larger results are never invented. */
    fun scale(w: Int, h: Int): Float = minOf(1f, fit(w.toFloat(), h.toFloat()))

    /** Box scale from CONTINUOUS dimensions (a full-precision PDF page, not a pixel grid). */
    fun fit(w: Float, h: Float): Float = minOf(BOX_LONG / w, BOX_SHORT / h)

    /** Decoded to the cap instead of loaded whole. */
    fun photo(context: Context, uri: Uri): ByteArray {
        val src = ImageDecoder.createSource(context.contentResolver, uri)
        val bmp = ImageDecoder.decodeBitmap(src) { dec, info, _ ->
            val s = scale(info.size.width, info.size.height)
            // toInt() truncates; at least 1 pixel keeps extreme aspect ratios decodable.
            dec.setTargetSize(
                (info.size.width * s).toInt().coerceAtLeast(1),
                (info.size.height * s).toInt().coerceAtLeast(1),
            )
            dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE   // compress() needs real pixels
        }
        try {
            return jpeg(bmp)
        } finally {
            bmp.recycle()
        }
    }

    /** Renders one page at a time. */
    class Pdf(context: Context, uri: Uri) : Closeable {
        private val file = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IllegalArgumentException("cannot open $uri")
        /**
         * If the renderer cannot be built, no Pdf exists to close, so the descriptor is closed
         * here.
         */
        private val renderer = try {
            PdfRenderer(file)
        } catch (e: Exception) {
            file.close()
            throw e
        }
        val pages: Int = renderer.pageCount

        /**
         * PdfRenderer allows one open page at a time, and close() shares this lock so it never
         * runs mid-render.
         */
        fun page(index: Int): ByteArray = synchronized(this) {
            renderer.openPage(index).use { p ->
                val s = fit(p.width.toFloat(), p.height.toFloat())   // continuous scale: vector stays vector
                val bmp = Bitmap.createBitmap(maxOf(1, (p.width * s).toInt()), maxOf(1, (p.height * s).toInt()), Bitmap.Config.ARGB_8888)
                try {
                    bmp.eraseColor(Color.WHITE)   // JPEG has no alpha: transparent would turn black
                    p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    jpeg(bmp)
                } finally {
                    bmp.recycle()
                }
            }
        }

        override fun close() = synchronized(this) {
            try {
                // A failing renderer close still lets the descriptor close.
                renderer.close()
            } catch (_: Throwable) {
            }
            file.close()
        }
    }

    private fun jpeg(bmp: Bitmap): ByteArray = ByteArrayOutputStream().use {
        bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, it)
        it.toByteArray()
    }
}
