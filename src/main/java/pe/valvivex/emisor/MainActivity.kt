package pe.valvivex.emisor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.media.AudioManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import com.google.android.material.color.MaterialColors
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Main screen. It lists panels found by NSD and UDP beacons, accepts edushare links and NFC tags,
 * and starts CastService once screen capture is allowed.
 */
class MainActivity : AppCompatActivity() {

    /** A discovered display and where to reach it. */
    data class Panel(val name: String, val host: String, val port: Int)

    private val nfcTile by lazy { findViewById<View>(R.id.nfc_tile) }
    private val nsd by lazy { getSystemService(NsdManager::class.java) }
    private lateinit var list: LinearLayout
    private lateinit var status: TextView
    private lateinit var empty: TextView
    private lateinit var showPicture: View

    /** Panels shown, keyed by the advertised service name. */
    private val panels = LinkedHashMap<String, Panel>()

    /**
     * Services found but not yet resolved. Only touched on the main thread.
     */
    private val toResolve = ArrayDeque<NsdServiceInfo>()
    private var resolving = false
    /**
     * wanted: the screen wants discovery; discovering: a start is outstanding; stopping: a stop
     * awaits onDiscoveryStopped.
     */
    private var discovering = false
    private var wanted = false
    private var stopping = false

    private var chosen: Panel? = null

    /** Whether a picture is being shown instead of the mirror. */
    private var pictureUp = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Language.wrap(base))
    }

    /** The tag tile only while sending a mirror, on a phone with NFC. */
    private fun showNfcTile() {
        nfcTile.isVisible = CastService.state is CastService.State.Sending && nfc != null && !pictureUp
    }

    /** Listen to the cast and picture state only while visible. */
    override fun onStart() {
        super.onStart()
        // Set the listener, then draw the current state at once, since the listener only reports
        // later changes.
        CastService.listener = ::show
        show(CastService.state)
        PictureSender.listener = ::showPictureState
        startDiscovery()
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeWatch)
        Update.check(this) { update -> showUpdate(update) }
    }

    /** Volume changes show up as system settings changes; recheck the hint on each. */
    private val volumeWatch = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = showVolumeHint()
    }

    /** Warn when the media volume is at 0 without being muted, since the mirror's
     *  sound would then play silently. */
    private fun showVolumeHint() {
        val audio = getSystemService(AudioManager::class.java)
        val silent = audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                && !audio.isStreamMute(AudioManager.STREAM_MUSIC)
        findViewById<View>(R.id.volume_hint).isVisible = silent
    }

    fun showUpdate(update: Update.Available) {
        findViewById<View>(R.id.update_card).isVisible = true
        findViewById<TextView>(R.id.update_text).text =
            getString(R.string.update_available, update.versionName)
        findViewById<View>(R.id.update_go).setOnClickListener {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.apk))) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-arm the reader if a tag write was pending when the screen was left.
        listenForTag()
        showVolumeHint()
        val enabled = TouchService.isEnabled(this)
        findViewById<TextView>(R.id.touch_status).setText(
            if (!enabled) R.string.touch_off
            else if (TouchService.takesVolumeKeys()) R.string.touch_on else R.string.touch_on_no_keys)
        findViewById<View>(R.id.touch_card).isGone = enabled
        findViewById<TextView>(R.id.touch_tile_text).setText(
            if (enabled) R.string.tile_touch_on else R.string.tile_touch_off)
    }

    private val capture = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val panel = chosen ?: return@registerForActivityResult
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            ContextCompat.startForegroundService(
                this,
                Intent(this, CastService::class.java)
                    .putExtra("result_code", result.resultCode)
                    .putExtra("data", data)
                    .putExtra("host", panel.host)
                    .putExtra("port", panel.port)
                    .putExtra("panel", panel.name),
            )
        } else {
            status.setText(R.string.capture_denied)
        }
    }

    private val pick = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) PictureSender.open(this, uri)
    }

    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { if (chosen != null) askCapture() }

    private val nfc by lazy { NfcAdapter.getDefaultAdapter(this) }

    /** The panel a "write tag" is waiting to give to a tag, while the dialog is up. */
    @Volatile
    private var tagWrite: TagWrite? = null

    private fun showTouchSteps() {
        AlertDialog.Builder(this)
            .setTitle(R.string.touch_enable)
            .setMessage(R.string.touch_steps)
            .setPositiveButton(R.string.touch_open) { _, _ ->
                runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        val content = findViewById<View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime(),
            )
            // The keyboard inset is included so the manual address row stays above it.
            v.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
            // Consumed here so child views do not pad for the same bars again.
            WindowInsetsCompat.CONSUMED
        }
        findViewById<TextView>(R.id.version).text = getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME

        list = findViewById(R.id.panels)
        status = findViewById(R.id.status)
        empty = findViewById(R.id.empty)

        findViewById<Button>(R.id.stop).setOnClickListener {
            startService(Intent(this, CastService::class.java).setAction(CastService.STOP))
        }

        showPicture = findViewById(R.id.show_picture)

        val language = findViewById<TextView>(R.id.language)
        // An empty current language means none was chosen, so the generic title is shown.
        language.text = if (Language.current(this).isEmpty()) getString(R.string.language_title)
        else Language.label(this)
        language.setOnClickListener { Language.choose(this) }

        // Open the camera to scan a panel's QR code.
        findViewById<View>(R.id.qr_button).setOnClickListener {
            runCatching { startActivity(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)) }
        }
        findViewById<View>(R.id.manual_toggle).setOnClickListener {
            val row = findViewById<View>(R.id.manual_row)
            row.isVisible = !row.isVisible
        }

        showPicture.setOnClickListener { pick.launch(arrayOf("image/*", "application/pdf")) }
        findViewById<View>(R.id.page_prev).setOnClickListener { PictureSender.step(-1) }
        findViewById<View>(R.id.page_next).setOnClickListener { PictureSender.step(1) }
        findViewById<Button>(R.id.back_to_mirror).setOnClickListener { PictureSender.back() }
        findViewById<View>(R.id.manual_go).setOnClickListener {
            val text = findViewById<EditText>(R.id.manual_host).text.toString().trim()
            if (text.isNotEmpty()) {
                // Accept a bare IP or host:port; default port if omitted.
                val host = text.substringBefore(':')
                val port = text.substringAfter(':', "").toIntOrNull() ?: Protocol.PORT
                choose(Panel(text, host, port))
            }
        }
        findViewById<View>(R.id.touch_card).setOnClickListener { showTouchSteps() }
        findViewById<View>(R.id.nfc_tile).setOnClickListener { startWritingTag() }
        // Offer the accessibility steps while touch control is off.
        findViewById<View>(R.id.touch_tile).setOnClickListener {
            if (!TouchService.isEnabled(this)) showTouchSteps()
        }

        // Only a fresh open carries a link: not a rebuild (e.g. rotation), nor a
        // relaunch from recents that would replay the old intent.
        if (savedInstanceState == null
            && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) handleLink(intent)
    }

    /** A link arriving while the screen is already open. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    /** The panel a tag asked for, while discovery looks for it by name. */
    private var wantedByName: NfcTag.Read.Named? = null
    private val byNameTimeout = Runnable {
        // Cleared before giving up, so a later render cannot choose the same panel again.
        wantedByName?.let {
            wantedByName = null
            gaveUpByName(it)
        }
    }
    private val main = Handler(Looper.getMainLooper())

    private companion object {
        /** How long to look for a tag's panel by name before giving up, in milliseconds. */
        const val FIND_MS = 3_000L
    }

    /**
     * Handles both kinds of link: an edushare:// link carries the address to cast to,
     * while a tag names a panel that is then looked up among the discovered ones.
     */
    private fun handleLink(intent: Intent?) {
        val link = intent?.data ?: return
        if (link.scheme == "edushare") {
            val authority = link.encodedAuthority ?: return
            // A link with no host is ignored.
            val host = authority.substringBefore(':').ifEmpty { return }
            val port = authority.substringAfter(':', "").toIntOrNull()
                ?.takeIf { it in 1..65535 } ?: Protocol.PORT
            choose(Panel(link.lastPathSegment ?: host, host, port))
            return
        }
        val read = NfcTag.read(link) ?: return
        when (read) {
            // A blank tag: say what to do instead of nothing.
            // Posted, so that onStart's drawing of the cast state, which follows a fresh open,
            // does not cover it.
            NfcTag.Read.Blank -> main.post { status.setText(R.string.nfc_blank_hint) }
            is NfcTag.Read.Named -> {
                // Already casting to this panel: nothing to do, unless that cast failed.
                val target = CastService.target
                if (target != null && target.name == read.name
                        && (read.host == null || (target.host == read.host && target.port == read.port))
                        && CastService.state !is CastService.State.Failed) return

                findByName(read)
            }
        }
    }

    /** Arms a tag write for the panel being cast to, with a dialog until it is done. */
    private fun startWritingTag() {
        // Only one write at a time, and only for the panel currently being cast to.
        if (tagWrite != null) return
        val panel = CastService.target ?: return

        val adapter = nfc
        // No NFC hardware: the tile is hidden anyway, so nothing to say.
        if (adapter == null) return
        if (!adapter.isEnabled) {
            // NFC is off: say so and open its settings.
            Toast.makeText(this, R.string.nfc_off, Toast.LENGTH_LONG).show()
            runCatching { startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }
            return
        }

        val write = TagWrite(panel)
        tagWrite = write
        write.dialog = AlertDialog.Builder(this)
            .setTitle(R.string.nfc_title)
            .setMessage(getString(R.string.nfc_hold, panel.name))
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { if (tagWrite === write) stopWritingTag() }
            .show()
        listenForTag()
    }

    private fun listenForTag() {
        val write = tagWrite ?: return
        // All four NFC technologies are read, so any tag type reaches the write callback.
        nfc?.enableReaderMode(
            this,
            { tag -> onTagForWriting(write, tag) },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B
                or NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V,
            null,
        )
    }

    private fun stopWritingTag() {
        // Clear this before disabling the reader, so a callback already under way sees tagWrite
        // !== write and skips its write.
        tagWrite = null
        runCatching { nfc?.disableReaderMode(this) }
    }

    private fun onTagForWriting(write: TagWrite, tag: Tag) {
        // Tag callbacks run off the main thread and can arrive back to back for the same tag. The
        // flag lets only one write run at a time. A callback that finds it taken is simply
        // dropped.
        if (!write.busy.compareAndSet(false, true)) return
        val panel = write.panel
        val outcome = try {
            // This return still passes through the finally block, so busy is always reset. Once a
            // write has succeeded, or this write has been cancelled or replaced, later taps do
            // nothing.
            if (write.done || tagWrite !== write) return
            NfcTag.write(tag, panel).also { if (it is NfcTag.Wrote.Written) write.done = true }
        } finally {
            write.busy.set(false)
        }
        // The write ran on the reader's thread; the toast and dialog must be handled on the main
        // thread.
        runOnUiThread {
            val name = panel.name
            val text = when (outcome) {
                is NfcTag.Wrote.Written -> when {
                    outcome.before != null -> getString(R.string.nfc_rewritten, outcome.before, name)
                    outcome.other -> getString(R.string.nfc_replaced, name)
                    else -> getString(R.string.nfc_written, name)
                }
                NfcTag.Wrote.ReadOnly -> getString(R.string.nfc_read_only)
                NfcTag.Wrote.TooSmall -> getString(R.string.nfc_too_small)
                NfcTag.Wrote.Failed -> getString(R.string.nfc_failed)
            }
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            // Only a successful write closes the dialog; otherwise it stays up for another try.
            if (outcome is NfcTag.Wrote.Written && tagWrite === write) write.dialog?.dismiss()
        }
    }

    private fun findByName(read: NfcTag.Read.Named) {
        // A second tag read restarts the 3000 ms wait instead of leaving two timers running.
        main.removeCallbacks(byNameTimeout)
        wantedByName = read
        startDiscovery()
        // The panel is not shown yet: wait up to FIND_MS for discovery to find it. Then
        // byNameTimeout falls back to a looser match.
        if (!foundByName()) main.postDelayed(byNameTimeout, FIND_MS)
    }

    /** Casts to the named panel if it is among those found, whether it arrived before the tag or after. */
    private fun foundByName(): Boolean {
        val w = wantedByName ?: return false
        val panel = NfcTag.pick(w, shownPanels(), gaveUp = false) ?: return false
        wantedByName = null
        main.removeCallbacks(byNameTimeout)
        choose(panel)
        return true
    }

    /** The deadline passed: accept a looser match, or report the panel as not found. */
    private fun gaveUpByName(w: NfcTag.Read.Named) {
        val panel = NfcTag.pick(w, shownPanels(), gaveUp = true)
        if (panel != null) choose(panel)
        else status.text = getString(R.string.nfc_not_found, w.name)
    }

    private fun choose(panel: Panel) {
        chosen = panel
        // Ask for these once, on the first cast, and never again - no prompt every time.
        val missing = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

        val prefs = getSharedPreferences("emisor", MODE_PRIVATE)
        // The flag is saved before the prompt, so a refused or dismissed prompt is never shown
        // again. Later casts go straight to capture even if permissions are still missing.
        if (missing.isNotEmpty() && !prefs.getBoolean("asked", false)) {
            prefs.edit().putBoolean("asked", true).apply()
            permissions.launch(missing.toTypedArray())
        } else {
            askCapture()
        }
    }

    private fun askCapture() {
        val mpm = getSystemService(MediaProjectionManager::class.java)
        capture.launch(
            if (Build.VERSION.SDK_INT >= 34) {
                mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
            } else {
                mpm.createScreenCaptureIntent()
            }
        )
    }

    /**
     * Draws a cast state. Connecting, waiting and sending show the stop button and hide the search
     * indicator.
     */
    fun show(state: CastService.State) {
        // States meaning "do not start another cast".
        val busy = state is CastService.State.Connecting
            || state is CastService.State.Waiting
            || state is CastService.State.Sending
        findViewById<View>(R.id.stop).isVisible = busy
        findViewById<View>(R.id.searching).isGone = busy

        // While sending, show the live bar instead of the discovery UI.
        val sending = state is CastService.State.Sending
        findViewById<View>(R.id.home).isGone = sending
        findViewById<View>(R.id.live).isVisible = sending
        if (sending) {
            // Smart cast: state is Sending here, so panel is the panel being sent to.
            findViewById<TextView>(R.id.live_panel).text = state.panel
        }
        showNfcTile()
        // A pending tag write only makes sense while sending to its panel.
        tagWrite?.let { armed ->
            if (!sending || CastService.target != armed.panel) armed.dialog?.dismiss()
        }
        status.setTextColor(
            if (state is CastService.State.Failed) getColor(R.color.danger)
            else MaterialColors.getColor(status, android.R.attr.textColorSecondary)
        )

        // The picture button only while sending, and only when CastService has a picture set up.
        showPicture.isGone = !sending || CastService.picture == null
        status.text = when (state) {
            CastService.State.Idle -> getString(R.string.status_idle)
            is CastService.State.Connecting -> getString(R.string.status_connecting, state.panel)
            is CastService.State.Waiting -> getString(R.string.status_waiting, state.panel)
            is CastService.State.Sending -> getString(R.string.status_sending, state.panel)
            is CastService.State.Failed -> getString(
                when (state.reason) {
                    CastService.Reason.UNREACHABLE -> R.string.failed_unreachable
                    CastService.Reason.REJECTED -> R.string.failed_rejected
                    CastService.Reason.BUSY -> R.string.failed_busy
                    CastService.Reason.FULL -> R.string.failed_full
                    CastService.Reason.LOST -> R.string.failed_lost
                    CastService.Reason.CLOSED -> R.string.failed_closed
                }
            )
        }
    }

    /** The picture state is kept by [PictureSender]; this only draws what it reports. */
    fun showPictureState(view: PictureSender.View) {
        findViewById<View>(R.id.tiles).isGone = view.showing
        pictureUp = view.showing
        showNfcTile()
        findViewById<View>(R.id.back_to_mirror).isVisible = view.showing
        // Page controls only for a picture with more than one page.
        findViewById<View>(R.id.picture_bar).isVisible = view.showing && view.pages > 1
        // page is zero-based: the first of three pages gives arguments 1 and 3.
        findViewById<TextView>(R.id.page_text).text =
            getString(R.string.page_of, view.page + 1, view.pages)
        if (view.failed) Toast.makeText(this, R.string.picture_failed, Toast.LENGTH_LONG).show()
    }

    override fun onPause() {
        // Reader mode only works while the activity is in the foreground. onResume re-arms it
        // while tagWrite is still set.
        runCatching { nfc?.disableReaderMode(this) }
        super.onPause()
    }

    override fun onStop() {
        // A tag lookup does not survive leaving the screen. Discovery stops too, so it could never
        // finish.
        main.removeCallbacks(byNameTimeout)
        wantedByName = null
        CastService.listener = null
        PictureSender.listener = null
        stopDiscovery()
        contentResolver.unregisterContentObserver(volumeWatch)
        super.onStop()
    }

    /** Discovery (NSD and UDP beacons) runs while the screen is visible. */
    private fun startDiscovery() {
        wanted = true
        finder.start()
        // Never issue a second discoverServices with the same listener. While a stop is
        // outstanding, wanted stays true, and onDiscoveryStopped restarts discovery.
        if (discovering || stopping) return
        discovering = true
        val started = runCatching {
            nsd.discoverServices(Protocol.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery)
        }
        if (started.isFailure) discovering = false
        render()
    }

    private fun stopDiscovery() {
        wanted = false
        finder.stop()
        // Cleared so the next visible start rebuilds the list from fresh results only.
        udpPanels = emptySet()
        panels.clear()
        toResolve.clear()
        if (!discovering) return
        discovering = false
        // A restart asked for while stopping waits for onDiscoveryStopped.
        stopping = runCatching { nsd.stopServiceDiscovery(discovery) }.isSuccess
    }

    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            discovering = false
        }
        // A failed stop is treated as stopped, so stopping is cleared and a wanted restart still
        // happens.
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) =
            onDiscoveryStopped(serviceType)
        // Restart if discovery was wanted again while it was stopping.
        override fun onDiscoveryStopped(serviceType: String) {
            runOnUiThread {
                stopping = false
                if (wanted) startDiscovery()
            }
        }
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onServiceFound(info: NsdServiceInfo) = runOnUiThread {
            toResolve.addLast(info)
            resolveNext()
        }
        override fun onServiceLost(info: NsdServiceInfo) = runOnUiThread {
            panels.remove(info.serviceName)
            render()
        }
    }

    private fun resolveNext() {
        // Resolve one service at a time; further found services wait in toResolve. A success or a
        // failure both move on to the next.
        if (resolving) return
        val next = toResolve.removeFirstOrNull() ?: return
        resolving = true
        nsd.resolveService(next, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = runOnUiThread {
                resolving = false
                resolveNext()
            }
            override fun onServiceResolved(info: NsdServiceInfo) = runOnUiThread {
                resolving = false
                val ip = info.host?.hostAddress
                // A result that arrives after stopDiscovery is dropped. Otherwise a panel would
                // reappear in the list that was just cleared.
                if (ip != null && wanted) {
                    // Friendly name when announced; else the technical service name.
                    val name = info.attributes["n"]?.toString(Charsets.UTF_8) ?: info.serviceName
                    // Keyed by service name, the same key onServiceLost removes by.
                    panels[info.serviceName] = Panel(name, ip, info.port)
                    render()
                }
                resolveNext()
            }
        })
    }

    /** Panels found by UDP beacon. */
    private var udpPanels: Set<Panel> = emptySet()
    private val finder = BeaconFinder { found ->
        runOnUiThread {
            if (wanted) {
                udpPanels = found
                render()
            }
        }
    }

    /** This phone's own addresses, so it is not offered as a panel to itself. */
    private fun ownAddresses(): Set<String> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .mapNotNull { it.hostAddress }.toSet()
    }.getOrDefault(emptySet())

    /**
     * distinctBy keeps the first entry per host and port. NSD entries come first, so their names
     * win over a beacon's for the same address. The phone's own addresses are removed.
     */
    private fun shownPanels(): List<Panel> =
        (panels.values + udpPanels)
            .distinctBy { it.host to it.port }
            .filterNot { it.host in ownAddresses() }

    private fun render() {
        // Checked on every list change, so a panel a tag asked for is chosen as soon as it shows
        // up, from NSD or beacon.
        foundByName()
        list.removeAllViews()
        val shown = shownPanels()
        for (p in shown) {
            val row = layoutInflater.inflate(R.layout.item_panel, list, false)
            row.findViewById<TextView>(R.id.panel_name).text = p.name
            row.setOnClickListener { choose(p) }
            row.findViewById<View>(R.id.panel_view).setOnClickListener {
                startActivity(
                    Intent(this, ViewActivity::class.java)
                        .putExtra(ViewActivity.EXTRA_HOST, p.host)
                )
            }
            list.addView(row)
        }
        empty.isVisible = shown.isEmpty()
    }

    /** A pending tag write: the panel to write and its dialog. */
    private class TagWrite(val panel: Panel) {
        var dialog: AlertDialog? = null
        @Volatile
        var done = false
        /** Keeps two tag callbacks from writing at the same time. */
        val busy = AtomicBoolean(false)
    }
}
