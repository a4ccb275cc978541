package pe.valvivex.emisor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BitrateTest {
    private val s = 1_000_000_000L

    @Test
    fun capsSetTheTopAndOnlyLower() {
        val rate = Bitrate()
        assertNull(rate.congested(0))
        assertEquals(8_000_000, rate.cap(8_000_000))
        assertEquals(5_000_000, rate.cap(5_000_000))
        assertEquals(5_000_000, rate.cap(9_000_000))
    }

    @Test
    fun congestionCutsOnceASecondAndCalmRaises() {
        val rate = Bitrate()
        rate.cap(10_000_000)
        assertEquals(6_000_000, rate.congested(10 * s))
        assertNull(rate.congested(10 * s + s / 2))
        assertEquals(3_600_000, rate.congested(12 * s))
        assertEquals(2_160_000, rate.congested(13 * s))
        assertEquals(1_296_000, rate.congested(14 * s))
        assertEquals(Bitrate.FLOOR, rate.congested(15 * s))
        assertNull(rate.calm(19 * s))
        assertEquals(2_000_000, rate.calm(20 * s))
        assertNull(rate.calm(24 * s))
        assertEquals(3_000_000, rate.calm(25 * s))
        rate.cap(3_500_000)
        assertEquals(3_350_000, rate.calm(30 * s))
    }
}
