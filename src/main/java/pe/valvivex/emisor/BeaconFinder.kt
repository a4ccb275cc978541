/*
 * Finds receivers on the local network by broadcasting a UDP question and collecting the replies
 * on a background thread. start opens one socket and starts a thread that runs rounds: it sends
 * the question to every broadcast address, gathers replies until the round's deadline or a receive
 * timeout, then reports the panels through the callback. stop closes the socket, and that ends the
 * loop.
 */
package pe.valvivex.emisor

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URLDecoder

/**
 * Busca receptores en la red local: pregunta por difusión UDP cada [EVERY_MS] ms
 * y avisa con los paneles que respondieron en esta ronda y en la anterior.
 */
class BeaconFinder(private val found: (Set<MainActivity.Panel>) -> Unit) {

    @Volatile
    private var socket: DatagramSocket? = null

    fun start() {
        // A second start while running does nothing. If the socket cannot open, start returns
        // quietly and no thread runs.
        if (socket != null) return
        val socket = runCatching {
            DatagramSocket().apply {
                broadcast = true
                // With the timeout equal to the round length, a silent network ends the round at
                // the first receive.
                soTimeout = EVERY_MS
            }
        }.getOrNull() ?: return
        this.socket = socket

        Thread({
            val ask = ASK.toByteArray()
            val buffer = ByteArray(256)
            var seen = emptySet<MainActivity.Panel>()
            // The thread keeps its own socket reference, so closing it in stop ends the loop even
            // after the field is cleared.
            while (!socket.isClosed) {
                for (address in broadcastAddresses()) {
                    runCatching { socket.send(DatagramPacket(ask, ask.size, address, PORT)) }
                }
                val found = mutableSetOf<MainActivity.Panel>()
                val deadline = System.currentTimeMillis() + EVERY_MS
                while (!socket.isClosed && System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                        val host = packet.address.hostAddress ?: continue
                        parse(String(packet.data, 0, packet.length), host)?.let(found::add)
                    } catch (e: SocketTimeoutException) {
                        break
                    } catch (e: Exception) {
                        if (!socket.isClosed) Log.w(TAG, "beacon: $e")
                        break
                    }
                }
                // Joining the last round keeps a panel that misses one round: one that answers
                // only in round 1 is still listed after round 2 and gone after round 3.
                if (!socket.isClosed) this.found(seen + found)
                seen = found
            }
        }, "emisor-beacon").start()
    }

    fun stop() {
        runCatching { socket?.close() }
        socket = null
    }

    companion object {
        const val PORT = 47241
        private const val ASK = "EDUSHARE?"
        private const val ANSWER = "EDUSHARE 1"
        private const val EVERY_MS = 3000
        private const val TAG = "EduShareEmisor"

        fun parse(text: String, host: String): MainActivity.Panel? {
            val parts = text.trim().split(' ')
            // For example, "EDUSHARE 1 5000 Aula%201" gives port 5000 and name "Aula 1". Any other
            // shape returns null.
            if (parts.size != 4 || parts[0] + " " + parts[1] != ANSWER) return null
            val port = parts[2].toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            return MainActivity.Panel(
                name = runCatching { URLDecoder.decode(parts[3], "UTF-8") }.getOrNull() ?: return null,
                host = host,
                port = port,
            )
        }

        private fun broadcastAddresses(): List<InetAddress> = buildList {
            // The emisor.broadcast setting can name another address to ask.
            add(InetAddress.getByName(System.getProperty("emisor.broadcast") ?: "255.255.255.255"))
            // An error while listing interfaces is dropped, which leaves only the first address.
            runCatching {
                for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                    if (!networkInterface.isUp || networkInterface.isLoopback) continue
                    for (address in networkInterface.interfaceAddresses) {
                        address.broadcast?.let { add(it) }
                    }
                }
            }
        }.distinct()
    }
}
