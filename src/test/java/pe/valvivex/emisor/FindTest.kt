package pe.valvivex.emisor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast
import stubs.Panel
import java.time.Duration

/** Finding panels (beacons and NSD), edushare links, NFC tag links and writing a tag. */
@RunWith(RobolectricTestRunner::class)
class FindTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var panel: Panel
    /**
     * Null until a test starts casting, so tearDown destroys only a service that was started.
     */
    private var cast: ServiceController<CastService>? = null
    private lateinit var screen: ActivityController<MainActivity>
    /**
     * Valid only after open() has assigned screen.
     */
    private val activity get() = screen.get()

    @Before
    fun setUp() {
        codecs()
        panel = Panel("127.0.0.2", folder.root)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // Cleared so that a broadcast address set by one test cannot reach the next.
        System.clearProperty("emisor.broadcast")
        cast?.destroy()
        panel.close()
    }

    private fun open(link: String? = null) {
        // setup() takes the activity through creation to a resumed, visible state; a null link
        // leaves the intent with no data.
        screen = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN, link?.let(Uri::parse))).setup()
    }

    /**
     * Names in the panels list, in display order, read from each row's panel_name text.
     */
    private fun rows() = activity.findViewById<LinearLayout>(R.id.panels).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.panel_name).text.toString() }
    }

    /**
     * Robolectric hands out each request for a result once, so each call sees only requests made
     * since the previous check.
     */
    private fun asked() = shadowOf(activity).nextStartedActivityForResult != null

    @Test
    fun beaconAndNsdListPanels() {
        // Points beacon discovery at the stub panel's address.
        System.setProperty("emisor.broadcast", "127.0.0.2")
        open()
        until("beacon") { rows() == listOf("Aula 1") }
        val info = announce("Aula NSD", panel.port)
        // The NSD announcement takes the place of the beacon row instead of adding a second one.
        assertEquals(listOf("Aula NSD"), rows())
        shadowOf(app.getSystemService(NsdManager::class.java)).getDiscoveryListeners(Protocol.SERVICE_TYPE)!!.single()
            .onServiceLost(info)
        // Losing the NSD service brings back the beacon's name.
        assertEquals(listOf("Aula 1"), rows())
        activity.findViewById<LinearLayout>(R.id.panels).getChildAt(0).performClick()
        cast = consent(activity)
        until("sending") { CastService.state == CastService.State.Sending("Aula 1") }
    }

    @Test
    fun edushareLinksCast() {
        open("edushare:///Nadie")
        // A link with no host names no panel to reach, so nothing is asked.
        assertEquals(false, asked())
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("edushare://127.0.0.2:47240/Aula%202")))
        cast = consent(activity)
        // Host, port and the percent-decoded path make the target: Aula%202 becomes Aula 2.
        assertEquals(MainActivity.Panel("Aula 2", "127.0.0.2", 47240), CastService.target)
    }

    @Test
    fun tagLinksFindThePanelByName() {
        open("https://tags.example/e/")
        idle()
        // The bare tag link, with no query, counts as a blank tag.
        assertEquals(activity.getString(R.string.nfc_blank_hint), activity.findViewById<TextView>(R.id.status).text)
        announce("Aula 1", panel.port)
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://tags.example/e/?a=127.0.0.2:47240&n=Aula%201")))
        // A name that matches an announced panel is chosen at once.
        assertEquals(true, asked())
        // An address and an unknown name: after the wait, the tag's own address.
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://tags.example/e/?a=127.0.0.9:47240&n=Otra")))
        assertEquals(false, asked())
        // Advancing the main looper's clock lets the pending wait run out without a real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(true, asked())
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://tags.example/e/?n=Nadie")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // With no address and no known name, the wait ends in a not-found status that names the
        // tag's panel.
        assertEquals(activity.getString(R.string.nfc_not_found, "Nadie"), activity.findViewById<TextView>(R.id.status).text)
    }

    @Test
    fun writesTheCastPanelOnATag() {
        // Both the hardware flag and the package feature are set so that the activity treats NFC
        // as present.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        open()
        typeAddress(activity, "127.0.0.2")
        cast = consent(activity)
        until("sending") { activity.findViewById<View>(R.id.nfc_tile).isShown }
        val adapter = shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(activity))
        activity.findViewById<View>(R.id.nfc_tile).performClick()
        // The adapter starts disabled, so the first tap only warns that NFC is off.
        assertEquals(activity.getString(R.string.nfc_off), ShadowToast.getTextOfLatestToast())
        adapter.setEnabled(true)
        activity.findViewById<View>(R.id.nfc_tile).performClick()
        // An NDEF tag (technology 6).
        val tag = android.nfc.Tag.createMockTag(byteArrayOf(1), intArrayOf(6), arrayOf(android.os.Bundle()), 0)
        ShadowTagChip.writable = false
        adapter.dispatchTagDiscovered(tag)
        assertEquals(activity.getString(R.string.nfc_read_only), ShadowToast.getTextOfLatestToast())
        ShadowTagChip.writable = true
        ShadowTagChip.message = NdefMessage(NdefRecord.createUri("https://tags.example/e/?n=Vieja"))
        adapter.dispatchTagDiscovered(tag)
        // The toast names the panel the tag used to point to (Vieja) and the address now written.
        assertEquals(activity.getString(R.string.nfc_rewritten, "Vieja", "127.0.0.2"), ShadowToast.getTextOfLatestToast())
        // The tag's first record now holds the link for the panel being cast to.
        assertEquals(Uri.parse(NfcTag.link(CastService.target!!)), ShadowTagChip.message!!.records[0].toUri())
    }

    @Test
    fun readsTagsAndBeacons() {
        fun read(link: String) = NfcTag.read(Uri.parse(link))
        // Without a port the address gets 47240, and both the /e and /e/ paths are accepted.
        assertEquals(NfcTag.Read.Named("Aula 1", "10.0.0.5", 47240), read("https://tags.example/e?a=10.0.0.5&n=Aula%201"))
        // Without n, the address doubles as the name.
        assertEquals(NfcTag.Read.Named("10.0.0.5", "10.0.0.5", 9), read("https://tags.example/e/?a=10.0.0.5:9"))
        // Rejected: an octet over 255, port 0, a host name in place of a numeric address, plain
        // http, and another path.
        for (bad in listOf("https://tags.example/e/?a=10.0.0.256", "https://tags.example/e/?a=10.0.0.5:0",
                "https://tags.example/e/?a=aula.local&n=A", "http://tags.example/e/?n=A", "https://tags.example/f/?n=A"))
            assertNull(bad, read(bad))
        val a = MainActivity.Panel("A", "10.0.0.1", 47240)
        val other = MainActivity.Panel("A", "10.0.0.2", 47240)
        val named = NfcTag.Read.Named("A", "10.0.0.3", 47240)
        // A single name match is not taken until gaveUp is true.
        assertNull(NfcTag.pick(named, listOf(a), gaveUp = false))
        assertEquals(a, NfcTag.pick(named, listOf(a), gaveUp = true))
        assertEquals(MainActivity.Panel("A", "10.0.0.3", 47240), NfcTag.pick(named, listOf(a, other), gaveUp = true))
        // With two matches and no address there is nothing to fall back on.
        assertNull(NfcTag.pick(NfcTag.Read.Named("A", null, 47240), listOf(a, other), gaveUp = true))
        // Given a non-numeric host for both leading arguments and a lambda that returns its input
        // unchanged, the query carries only n and no a part.
        assertEquals("?n=aula.local", NfcTag.query("aula.local", "aula.local", 1, { it }))

        // The line carries version, port and a percent-encoded name; the address comes from the
        // second argument, and the trailing newline is tolerated.
        assertEquals(MainActivity.Panel("Aula 1", "10.0.0.7", 8080), BeaconFinder.parse("EDUSHARE 1 8080 Aula%201\n", "10.0.0.7"))
        // Rejected: version 2, port 0, an extra field, and a broken percent escape.
        for (bad in listOf("EDUSHARE 2 8080 A", "EDUSHARE 1 0 A", "EDUSHARE 1 8080 A B", "EDUSHARE 1 8080 %zz"))
            assertNull(bad, BeaconFinder.parse(bad, "10.0.0.7"))
    }
}
