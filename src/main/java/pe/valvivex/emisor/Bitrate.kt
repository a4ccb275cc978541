package pe.valvivex.emisor

/**
 * Regulación de la tasa de codificación bajo el tope que fija el receptor.
 *
 * Lleva la cuenta de a qué rate hay que ajustar el encoder y cuándo.
 */
class Bitrate {

    /** El tope; cero mientras no se haya fijado. */
    var ceiling: Int = 0
        private set

    /** La rate ajustada en el encoder; arranca al tope y baja con la congestión. */
    var current: Int = 0
        private set

    private var cutAt = NEVER
    private var raisedAt = NEVER
    private var quietSince = NEVER

    /**
     * Fija el tope. Devuelve a qué rate ajustar el encoder: si ya se transmitía
     * por encima del techo, se recorta al acto.
     */
    @Synchronized
    fun cap(top: Int): Int {
        ceiling = top
        // The first cap starts at the top. Later caps can only lower current, and only calm raises
        // it.
        current = if (current == 0) top else minOf(current, top)
        return current
    }

    /**
     * Las colas se han llenado: la red no da para la rate actual.
     * Rebaja el 40% (suelo de 1 Mbit/s), a lo sumo una vez por segundo.
     *
     * Devuelve la nueva rate, o null si no toca cambiarla.
     */
    @Synchronized
    fun congested(now: Long): Int? {
        // Every congestion signal restarts the calm period, even when the cut itself is skipped.
        quietSince = now
        if (now - cutAt < CUT_GAP_NS) return null
        cutAt = now
        // For example, 10 Mbit/s drops to 6 Mbit/s, and 1.5 Mbit/s drops to the 1 Mbit/s floor.
        return change(maxOf(FLOOR, current * 6 / 10))
    }

    /**
     * Sin congestión durante [CALM_NS]: sube una décima del tope, como mucho
     * una vez cada [CALM_NS] y sin pasar de él.
     *
     * Devuelve la nueva rate, o null si aún no toca subir.
     */
    @Synchronized
    fun calm(now: Long): Int? {
        if (now - quietSince < CALM_NS) return null
        if (now - raisedAt < CALM_NS) return null
        raisedAt = now
        // For example, with a ceiling of 8 Mbit/s, 4.8 Mbit/s rises to 5.6 Mbit/s.
        return change(minOf(ceiling, current + ceiling / 10))
    }

    /** Deja la nueva rate en marcha; null si no hay tope o no cambia. */
    private fun change(rate: Int): Int? {
        if (ceiling == 0 || rate == current) return null
        current = rate
        return rate
    }

    companion object {
        /** Suelo de los recortes: 1 Mbit/s. */
        const val FLOOR = 1_000_000

        const val CUT_GAP_NS = 1_000_000_000L
        const val CALM_NS = 5_000_000_000L

        /** Ya vencido: el primer recorte no espera nada. */
        private const val NEVER = Long.MIN_VALUE / 2
    }
}
