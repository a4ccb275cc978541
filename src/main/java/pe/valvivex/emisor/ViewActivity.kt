/*
 * Shows, full screen, an H.264 stream that a panel host sends over TCP, and sends touches on the
 * picture back to the panel. onCreate builds a black root holding a 16:9 SurfaceView and a status
 * overlay. Once the surface exists, it starts a receive thread in run(). That thread greets the
 * panel, sets up a decoder that draws on the surface, starts show() to release decoded frames, and
 * feeds incoming messages to the decoder. The volatile open flag and the shared socket link the
 * threads: close() clears the flag and closes the socket, which ends both loops. A single-thread
 * executor writes touch messages and keep-alives onto the same output stream.
 */
package pe.valvivex.emisor

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Muestra en pantalla completa la imagen H.264 que el panel emisor manda. */
class ViewActivity : Activity() {

    companion object {
        const val EXTRA_HOST = "host"

        private const val PORT = 47242
        /**
         * WIDTH and HEIGHT set both the decoder format and the 16:9 ratio that the layout listener
         * keeps.
         */
        private const val WIDTH = 1920
        private const val HEIGHT = 1080

        // Señal de vida para el panel: "H" y seis ceros.
        private val ALIVE = byteArrayOf('H'.code.toByte(), 0, 0, 0, 0, 0, 0)

        /** Tamaño máximo de un mensaje de imagen, cabecera incluida. */
        private const val MAX_FRAME = 8 * 1024 * 1024
        /**
         * ANSWER_MS bounds the wait for the handshake reply, while SILENCE_MS bounds each read
         * once frames are flowing.
         */
        private const val ANSWER_MS = 90_000
        private const val SILENCE_MS = 10_000

        private const val TAG = "EduShareEmisor"
    }

    private lateinit var status: View
    /**
     * Because this executor has a single thread, touch messages and keep-alives never interleave
     * their bytes on the socket.
     */
    private val toPanel = Executors.newSingleThreadScheduledExecutor()
    /**
     * Written by the receive thread and read by the UI and executor threads, so it is volatile.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var open = true

    override fun attachBaseContext(base: Context) = super.attachBaseContext(Language.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Without a host the activity ends at once, and `return finish()` simply returns Unit.
        val host = intent.getStringExtra(EXTRA_HOST) ?: return finish()

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val surface = SurfaceView(this)
        status = layoutInflater.inflate(R.layout.view_status, root, false).apply {
            findViewById<View>(R.id.status_retry).setOnClickListener { retry() }
            findViewById<View>(R.id.status_back).setOnClickListener { finish() }
        }
        // Los toques sobre la imagen se envían al panel.
        surface.setOnTouchListener { touched, event -> touch(touched, event); true }
        // The surface starts at 0×0 until the layout listener gives it its real size.
        root.addView(surface, FrameLayout.LayoutParams(0, 0, Gravity.CENTER))
        root.addView(status, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        showStatus(null)
        // Ajusta la superficie a 16:9 dentro del espacio disponible.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val side = minOf(right - left, (bottom - top) * WIDTH / HEIGHT)
            val params = surface.layoutParams
            // Updating only when the width changes avoids re-triggering layout, and post defers
            // the change until after the current layout pass.
            if (params.width != side) {
                params.width = side
                params.height = side * HEIGHT / WIDTH
                surface.post { surface.layoutParams = params }
            }
        }
        setContentView(root)

        // La recepción empieza cuando se puede ver: apenas exista la superficie donde pintar.
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            // The started flag ensures that a later surfaceCreated never starts a second receive
            // thread.
            private var started = false
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (started) return
                started = true
                Thread({ run(host, holder.surface) }, "view-receive").start()
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            // Losing the surface ends the session, since close() breaks the read loop in run().
            override fun surfaceDestroyed(holder: SurfaceHolder) = close()
        })
    }

    /** Manda el toque al panel: `F` + acción + 0 + horizontal + vertical, proporción de la vista, con dos bytes cada una. */
    private fun touch(view: View, event: MotionEvent) {
        // Only pointer id 0 is tracked, but MOVE events pass anyway because their action index
        // does not single out one pointer.
        if (event.getPointerId(event.actionIndex) != 0 && event.actionMasked != MotionEvent.ACTION_MOVE) return
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> 0
            MotionEvent.ACTION_MOVE -> 1
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> 2
            else -> return
        }
        val pointer = event.findPointerIndex(0)
        if (pointer < 0) return
        // Coordinates become fractions of the view scaled to 0..65535, for example 480 in a
        // 960-pixel-wide view gives 32767, sent big-endian as 0x7F 0xFF.
        val x = (event.getX(pointer) / view.width * 0xFFFF).toInt().coerceIn(0, 0xFFFF)
        val y = (event.getY(pointer) / view.height * 0xFFFF).toInt().coerceIn(0, 0xFFFF)
        val message = byteArrayOf(
            'F'.code.toByte(), action.toByte(), 0,
            (x shr 8).toByte(), x.toByte(), (y shr 8).toByte(), y.toByte(),
        )
        // If there is no socket yet or the write fails, the touch is dropped silently.
        toPanel.execute { runCatching { socket?.getOutputStream()?.write(message) } }
    }

    /**
     * A null problem shows the waiting state with progress and no retry, while a problem shows its
     * own texts, the alert icon and the retry button.
     */
    private fun showStatus(problem: ViewProblem?) {
        status.findViewById<TextView>(R.id.status_title)
            .setText(problem?.title ?: R.string.view_waiting_title)
        status.findViewById<TextView>(R.id.status_body)
            .setText(problem?.body ?: R.string.view_waiting)
        status.findViewById<ImageView>(R.id.status_icon)
            .setImageResource(if (problem == null) R.drawable.ic_tv else R.drawable.ic_alert)
        status.findViewById<View>(R.id.status_progress).visibility = if (problem == null) View.VISIBLE else View.GONE
        status.findViewById<View>(R.id.status_retry).visibility = if (problem != null) View.VISIBLE else View.GONE
        status.visibility = View.VISIBLE
    }

    private fun retry() {
        // Relaunching the same intent builds a fresh activity with a new session, and this one
        // then finishes.
        startActivity(intent)
        finish()
    }

    /**
     * Leaving the screen always ends the activity, and onDestroy then tears the session down.
     */
    override fun onStop() { super.onStop(); finish() }

    override fun onDestroy() {
        super.onDestroy()
        close()
        toPanel.shutdown()
    }

    private fun close() {
        open = false
        runCatching { socket?.close() }
    }

    private fun run(host: String, surface: Surface) {
        var codec: MediaCodec? = null
        // The problem starts as LOST, so any exit that does not clear it shows the lost-connection
        // screen.
        var problem: ViewProblem? = ViewProblem.LOST
        try {
            val session = Socket().also { socket = it }
            session.connect(InetSocketAddress(host, PORT), 5000)
            session.soTimeout = ANSWER_MS
            // Saludo con el modelo del equipo.
            val model = URLEncoder.encode(Build.MODEL, "UTF-8")
            session.getOutputStream().write("VIEW 1 $model\n".toByteArray(Charsets.UTF_8))
            val input = DataInputStream(session.getInputStream().buffered(256 * 1024))
            val answered = Protocol.readLine(input)
            // Returning here still runs finally, which shows the problem derived from the panel's
            // answer.
            if (answered != "OK") { problem = ViewAnswer.problem(answered); return }
            // Si el panel calla diez segundos, la lectura falla.
            session.soTimeout = SILENCE_MS
            session.tcpNoDelay = true

            // El decodificador pinta directo sobre la superficie.
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT)
            val decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            codec = decoder
            decoder.configure(format, surface, null, 0)
            decoder.start()
            // La salida del decodificador se atiende en un hilo propio.
            Thread({ show(decoder) }, "view-show").start()
            runOnUiThread { status.visibility = View.GONE }

            // Señal de vida al panel cada dos segundos.
            toPanel.scheduleWithFixedDelay(
                { runCatching { session.getOutputStream().write(ALIVE) } },
                2, 2, TimeUnit.SECONDS,
            )

            while (open) {
                // Each message has a 4-byte length that counts the 1-byte kind and 8-byte stamp,
                // so a length of 1009 carries a 1000-byte payload and 9 means an empty one.
                val length = input.readInt()
                val kind = input.readByte()
                val stamp = input.readLong()
                if (length !in 9..MAX_FRAME) throw IOException("frame of $length bytes")
                val payload = ByteArray(length - 9)
                input.readFully(payload)
                // Unknown kinds are still read in full, so the stream stays aligned for the next
                // header.
                if (kind != Protocol.KIND_CONFIG.toByte() && kind != Protocol.KIND_FRAME.toByte()) continue
                // Cada entrada lleva la marca de tiempo del panel.
                val slot = decoder.dequeueInputBuffer(100_000)
                // If no input buffer frees up within 100 ms, the payload is discarded.
                if (slot < 0) continue
                decoder.getInputBuffer(slot)!!.run { clear(); put(payload) }
                decoder.queueInputBuffer(slot, 0, payload.size, stamp,
                    if (kind == Protocol.KIND_CONFIG.toByte()) BUFFER_FLAG_CODEC_CONFIG else 0)
            }
            // The loop ends without an exception only when close() cleared open, so there is no
            // problem to show.
            problem = null
        } catch (e: EOFException) {
            Log.i(TAG, "view: the panel ended it")
        } catch (e: Exception) {
            // Exceptions after close() come from the socket being closed on purpose, so the
            // activity just finishes.
            if (open) {
                Log.w(TAG, "view: $e")
            } else {
                problem = null
            }
        } finally {
            open = false
            runCatching { socket?.close() }
            // The pause gives show() time to notice that open is false before the codec is stopped
            // under it.
            Thread.sleep(150)
            codec?.let { runCatching { it.stop() }; runCatching { it.release() } }
            val shown = problem
            runOnUiThread {
                // If there is no problem or the activity is already finishing, finish() runs
                // instead of the status screen.
                if (shown != null && !isFinishing) showStatus(shown) else finish()
            }
        }
    }

    /** Pinta lo que sale del decodificador y cada cinco segundos registra la demora de los cuadros. */
    private fun show(decoder: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        var count = 0
        var lag = 0L
        var worst = 0L
        var since = System.currentTimeMillis()
        try {
            while (open) {
                val slot = decoder.dequeueOutputBuffer(info, 100_000)
                if (slot < 0) continue
                decoder.releaseOutputBuffer(slot, true)
                val now = System.currentTimeMillis()
                // Demora desde que el panel envió el cuadro, según su reloj.
                val span = now - info.presentationTimeUs / 1000
                lag += span
                worst = maxOf(worst, span)
                count++
                if (now - since >= 5000) {
                    Log.i(TAG, "view: $count frames in ${now - since} ms, sent to shown avg ${lag / count} ms, max $worst ms (panel clock)")
                    // The counters restart so that each log line covers a fresh window of about
                    // five seconds.
                    count = 0; lag = 0; worst = 0; since = now
                }
            }
        } catch (e: IllegalStateException) {
            Log.i(TAG, "view: decoder closed")
        }
    }
}
