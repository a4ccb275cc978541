// A stand-in for the classroom panel, the other program that the Emisor casts to: not the panel
// itself. It listens on a loopback address, answers the cast's hello as it is told, says what it
// takes, sends heartbeats, answers beacons on UDP 47241, keeps what arrives (video and sound in
// files, each picture as a .jpg, each volume key, every message counted by kind), relays the
// mirror to a viewer on 47242 and keeps its touches, and on request asks for a keyframe, says what
// it takes, touches the phone or says bye. It runs as a program (main, below) or inside the tests.
package stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class Panel(val host: String, val dir: File, val port: Int = 47240, val name: String = "Aula 1") : Closeable {

    /** How the hello is answered: WAIT holds the phone until [accept]. */
    enum class Answer { OK, WAIT, BUSY, FULL, NO }

    @Volatile var answer = Answer.OK
    /** What the panel says it takes once it accepts: P pictures, A AAC, V volume keys. */
    @Volatile var takes = "PAV"
    /** The bitrate cap told with Q, in bits per second; 0 tells none. */
    @Volatile var cap = 0

    val hellos = CopyOnWriteArrayList<String>()
    /** Messages received, by kind. */
    val counts = ConcurrentHashMap<Int, Int>()
    /** The last payload of each kind. */
    val last = ConcurrentHashMap<Int, ByteArray>()
    @Volatile var keyframes = 0
        private set
    @Volatile var pictures = 0
        private set
    /** The answer to a viewer's hello: OK, or a refusal such as BUSY or NO EXPIRED. */
    @Volatile var viewAnswer = "OK"
    /** The messages a viewer sent about its touches ('F' and six bytes). */
    val viewTouches = CopyOnWriteArrayList<ByteArray>()
    /** The volume keys pressed on the phone, true for up. */
    val volumes = CopyOnWriteArrayList<Boolean>()

    private val server = ServerSocket(port, 50, InetAddress.getByName(host))
    private val beacon = DatagramSocket(47241, InetAddress.getByName(host))
    private val viewServer = ServerSocket(47242, 50, InetAddress.getByName(host))
    private val sessions = CopyOnWriteArrayList<Socket>()
    private val viewers = CopyOnWriteArrayList<Socket>()
    private var held = CountDownLatch(1)

    init {
        dir.mkdirs()
        Thread({ while (!server.isClosed) runCatching { server.accept() }.onSuccess(::serve) }, "panel-accept")
            .apply { isDaemon = true }.start()
        Thread({ while (!viewServer.isClosed) runCatching { viewServer.accept() }.onSuccess(::view) }, "panel-view")
            .apply { isDaemon = true }.start()
        // Beacons: "EDUSHARE?" is answered with the cast port and the name.
        Thread({
            val ask = DatagramPacket(ByteArray(64), 64)
            while (!beacon.isClosed) runCatching {
                beacon.receive(ask)
                if (String(ask.data, 0, ask.length) != "EDUSHARE?") return@runCatching
                val answer = "EDUSHARE 1 $port ${URLEncoder.encode(name, "UTF-8")}".toByteArray()
                beacon.send(DatagramPacket(answer, answer.size, ask.socketAddress))
            }
        }, "panel-beacon").apply { isDaemon = true }.start()
        Thread({
            while (!server.isClosed) {
                Thread.sleep(2_000)
                send('H', ByteArray(6))
            }
        }, "panel-heartbeat").apply { isDaemon = true }.start()
    }

    private fun serve(socket: Socket) = Thread({
        socket.use {
            val input = DataInputStream(socket.getInputStream().buffered())
            hellos += line(input)
            val out = socket.getOutputStream()
            var said = answer
            if (said == Answer.WAIT) {
                out.write("WAIT\n".toByteArray())
                held.await()
                said = Answer.OK
            }
            out.write("${said.name}\n".toByteArray())
            if (said != Answer.OK) return@use
            sessions += socket
            for (letter in takes) send(letter, ByteArray(6), socket)
            if (cap > 0) send('Q', ByteBuffer.allocate(6).putShort(0).putInt(cap).array(), socket)
            runCatching { while (true) receive(input) }
            sessions -= socket
        }
    }, "panel-session").apply { isDaemon = true }.start()

    /** A viewer gets the last mirror recorded, config first, then what arrives; its touches are kept. */
    private fun view(socket: Socket) = Thread({
        socket.use {
            val input = DataInputStream(socket.getInputStream())
            line(input)
            socket.getOutputStream().write("$viewAnswer\n".toByteArray())
            if (viewAnswer != "OK") return@use
            for (kind in listOf(CONFIG, FRAME)) last[kind]?.let { relay(kind, it, socket) }
            viewers += socket
            val m = ByteArray(7)
            runCatching { while (true) { input.readFully(m); if (m[0] == 'F'.code.toByte()) viewTouches += m.copyOf() } }
            viewers -= socket
        }
    }, "panel-viewer").apply { isDaemon = true }.start()

    private fun relay(kind: Int, payload: ByteArray, to: Socket) = synchronized(to) {
        runCatching {
            DataOutputStream(to.getOutputStream()).run {
                writeInt(payload.size + 9); writeByte(kind); writeLong(System.currentTimeMillis() * 1000); write(payload); flush()
            }
        }
    }

    /** One message: int length (9 + payload), kind, long stamp, payload. */
    private fun receive(input: DataInputStream) {
        val length = input.readInt()
        val kind = input.readByte().toInt()
        input.readLong()
        val payload = ByteArray(length - 9).also(input::readFully)
        when (kind) {
            CONFIG, FRAME -> {
                if (kind == FRAME && idr(payload)) keyframes++
                append("video.h264", payload)
                for (viewer in viewers) relay(kind, payload, viewer)
            }
            AUDIO -> append("sound.pcm", payload)
            AAC -> append("sound.aac", payload)
            PICTURE -> File(dir, "picture-${++pictures}.jpg").writeBytes(payload)
            VOLUME -> volumes += payload[0].toInt() == 1
        }
        last[kind] = payload
        counts.merge(kind, 1, Int::plus)
    }

    private fun append(name: String, bytes: ByteArray) = FileOutputStream(File(dir, name), true).use { it.write(bytes) }

    /** Lets a held phone in. */
    fun accept() = held.countDown()

    /** A message with no arguments: K keyframe, B bye, or what the panel takes (P, A, V). */
    fun say(letter: Char) = send(letter, ByteArray(6))

    /** A finger ('F') or a plain touch ('T'): action 0 down, 1 move, 2 up; x and y from 0 to 1. */
    fun touch(letter: Char, action: Int, finger: Int, x: Float, y: Float) = send(letter,
        ByteBuffer.allocate(6).put(action.toByte()).put(finger.toByte())
            .putShort((x * 65535).toInt().toShort()).putShort((y * 65535).toInt().toShort()).array())

    /** Drops every phone without a word, as a panel that crashed. */
    fun drop() = (sessions + viewers).forEach { runCatching { it.close() } }

    private fun send(letter: Char, six: ByteArray, to: Socket? = null) {
        for (socket in to?.let(::listOf) ?: sessions) synchronized(socket) {
            runCatching { DataOutputStream(socket.getOutputStream()).run { writeByte(letter.code); write(six); flush() } }
        }
    }

    override fun close() {
        server.close()
        viewServer.close()
        beacon.close()
        drop()
        accept()
    }

    companion object {
        const val CONFIG = 0
        const val FRAME = 1
        const val AUDIO = 2
        const val AAC = 8
        const val PICTURE = 9
        const val VOLUME = 6

        fun line(input: DataInputStream) = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
            .map { it.toChar() }.joinToString("")

        /** Whether an H.264 access unit holds an IDR slice (NAL type 5). */
        fun idr(au: ByteArray) = (0 until au.size - 3).any {
            au[it].toInt() == 0 && au[it + 1].toInt() == 0 && au[it + 2].toInt() == 1 && au[it + 3].toInt() and 0x1F == 5
        }
    }
}

/**
 * Runs the stand-in: `Panel HOST [DIR]`, then one command a line: k (keyframe), b (bye),
 * d (drop), a (accept a held phone), t X Y (a tap at fractions X and Y), q (quit).
 */
fun main(args: Array<String>) {
    val panel = Panel(args.getOrElse(0) { "127.0.0.2" }, File(args.getOrElse(1) { "panel-out" }))
    println("panel stand-in on ${panel.host}:${panel.port}, recording to ${panel.dir}")
    while (true) {
        val words = readLine()?.trim()?.split(' ') ?: break
        when (words[0]) {
            "k" -> panel.say('K')
            "b" -> panel.say('B')
            "d" -> panel.drop()
            "a" -> panel.accept()
            "t" -> { panel.touch('T', 0, 0, words[1].toFloat(), words[2].toFloat()); panel.touch('T', 2, 0, words[1].toFloat(), words[2].toFloat()) }
            "q" -> break
        }
        println("got ${panel.counts} keyframes ${panel.keyframes} pictures ${panel.pictures}")
    }
    panel.close()
}
