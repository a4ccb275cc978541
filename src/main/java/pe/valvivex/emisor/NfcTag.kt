package pe.valvivex.emisor

import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable

/**
 * Escribe y lee, en una tarjeta NFC, el enlace a un panel:
 *
 * ```
 * https://tags.example/e/?a=192.168.68.96:47240&n=Panel%201
 * ```
 */
object NfcTag {
    const val HOST = "tags.example"
    const val BASE = "https://$HOST/e/"

    private val IPV4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")

    fun isIpv4(s: String) =
        IPV4.matchEntire(s)?.groupValues?.drop(1)?.all { it.toInt() <= 255 } == true

    /** Lo que se lee de una tarjeta nuestra. */
    sealed class Read {
        /** Enlace nuestro sin dirección ni nombre. */
        object Blank : Read()
        /** [host] nulo cuando el enlace no trae dirección, solo nombre. */
        data class Named(val name: String, val host: String?, val port: Int) : Read()
    }

    /** Lee la tarjeta de [uri], o null si no es una nuestra. */
    fun read(uri: Uri?): Read? =
        if (uri == null || !uri.isHierarchical) null
        else read(uri.scheme, uri.host, uri.path, uri.getQueryParameter("a"), uri.getQueryParameter("n"))

    fun read(scheme: String?, host: String?, path: String?, a: String?, n: String?): Read? {
        if (scheme != "https" || host != HOST || path != "/e/" && path != "/e") return null
        val endpoint = a?.trim().orEmpty()
        val name = n?.trim().orEmpty()

        // Sin dirección: solo cuenta el nombre, con el puerto por defecto.
        if (endpoint.isEmpty())
            return if (name.isEmpty()) Read.Blank else Read.Named(name, null, Protocol.PORT)

        val ip = endpoint.substringBefore(':')
        if (!isIpv4(ip)) return null

        val port = if (':' in endpoint) endpoint.substringAfter(':').toIntOrNull() ?: return null else Protocol.PORT
        if (port !in 1..65535) return null

        if (name.isNotEmpty()) return Read.Named(name, ip, port)
        return Read.Named(ip, ip, port)
    }

    /**
     * A qué panel mostrado corresponde la tarjeta.
     *
     * Primero busca nombre, host y puerto exactos. Si la tarjeta trae dirección y no se
     * ha rendido ([gaveUp]), no sigue. Por nombre solo vale un panel único con ese nombre;
     * si no, con dirección se arma un panel nuevo.
     */
    fun pick(read: Read.Named, shown: List<MainActivity.Panel>, gaveUp: Boolean): MainActivity.Panel? {
        shown.firstOrNull { it.name == read.name && it.host == read.host && it.port == read.port }
            ?.let { return it }
        // With an address and no give-up, only the exact name, host and port match above counts,
        // so a stale name cannot pick the wrong panel.
        if (read.host != null && !gaveUp) return null
        // singleOrNull: two shown panels with the same name give no match by name.
        shown.singleOrNull { it.name == read.name }?.let { return it }
        return read.host?.let { MainActivity.Panel(read.name, it, read.port) }
    }

    /** Enlace completo para [panel]. */
    fun link(panel: MainActivity.Panel): String =
        BASE + query(panel.name, panel.host, panel.port, Uri::encode)

    /** `a=host:puerto` solo si el host es IPv4, y siempre `n=` con el nombre codificado. */
    fun query(name: String, host: String, port: Int, encode: (String) -> String): String =
        (if (isIpv4(host)) "?a=${host}:$port&n=" else "?n=") + encode(name)

    sealed class Wrote {
        /** [before]: nombre anterior de la tarjeta si era otro; [other]: tenía otro contenido. */
        data class Written(val before: String? = null, val other: Boolean = false) : Wrote()
        object Failed : Wrote()
        object ReadOnly : Wrote()
        object TooSmall : Wrote()
    }

    /** Escribe el enlace de [panel] en [tag], formateándola si todavía no es NDEF. */
    fun write(tag: Tag, panel: MainActivity.Panel): Wrote {
        val msg = NdefMessage(NdefRecord.createUri(link(panel)))
        Ndef.get(tag)?.let { ndef ->
            return runCatching {
                ndef.connect()
                ndef.use {
                    if (!it.isWritable) return Wrote.ReadOnly
                    if (it.maxSize < msg.byteArrayLength) return Wrote.TooSmall
                    // Read before writing, since the write replaces the old message; a failed read
                    // is reported as other content.
                    val old = runCatching { it.ndefMessage }
                    // Registros no vacíos que tenía la tarjeta antes de escribir.
                    val records = old.getOrNull()?.records.orEmpty().filter { r -> r.tnf != NdefRecord.TNF_EMPTY }
                    // Only the first non-empty record is interpreted; a second record makes the
                    // result count as other content.
                    val had = records.firstOrNull()?.toUri()?.let(NfcTag::read)
                    it.writeNdefMessage(msg)
                    if (old.isFailure)
                        return Wrote.Written(before = null, other = true)
                    if (records.isEmpty() || records.size == 1 && had == Read.Blank)
                        return Wrote.Written()
                    if (records.size == 1 && had is Read.Named)
                        return Wrote.Written(before = had.name.takeIf { name -> name != panel.name }, other = false)
                    return Wrote.Written(before = null, other = true)
                }
            }.getOrElse { Wrote.Failed }
        }
        NdefFormatable.get(tag)?.let { form ->
            return runCatching { form.connect(); form.use { f -> f.format(msg) }; Wrote.Written() }
                .getOrElse { Wrote.Failed }
        }
        return Wrote.Failed
    }
}
