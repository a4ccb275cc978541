package pe.valvivex.emisor

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.Panel
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The document picker's files, with their types. */
class Documents : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".pdf")) "application/pdf" else "image/png"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PictureTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var panel: Panel
    private var cast: ServiceController<CastService>? = null
    /**
     * Built on first use inside setUp, after permissions are granted and the provider is
     * registered.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        codecs()
        panel = Panel("127.0.0.2", folder.newFolder())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(Documents::class.java, "docs")
        typeAddress(activity, "127.0.0.2")
        cast = consent(activity)
        until("picture button") { activity.findViewById<View>(R.id.show_picture).isShown }
    }

    @After
    fun tearDown() {
        cast?.destroy()
        panel.close()
    }

    /** Picks [file] in the document picker. */
    private fun pick(file: File) {
        activity.findViewById<View>(R.id.show_picture).performClick()
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ask.intent.action)
        // file.path is absolute, so the URI's path is the file's own path, which Documents opens.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs${file.path}")))
    }

    /**
     * A blank PNG in a file with no extension, so Documents types it image/png.
     */
    private fun photo(width: Int, height: Int) = folder.newFile().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }
    /**
     * Size of the n-th picture the stub panel stored, as width to height.
     */
    private fun received(n: Int) = ImageIO.read(File(panel.dir, "picture-$n.jpg")).let { it.width to it.height }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun photosFitTheBox() {
        pick(photo(5000, 3000))
        until("large") { panel.pictures == 1 }
        // Scaled by 2160/3000 = 0.72 so the shape is kept: 5000 by 3000 becomes 3600 by 2160.
        assertEquals(3600 to 2160, received(1))
        // Waits for picture mode before the next pick.
        until("picture mode") { !activity.findViewById<View>(R.id.tiles).isShown }
        pick(photo(800, 600))
        until("small") { panel.pictures == 2 }
        // A picture already within the limits keeps its own size and is not enlarged.
        assertEquals(800 to 600, received(2))
    }

    @Test
    fun pdfPagesAndBackToTheMirror() {
        val pdf = File(folder.root, "three.pdf")
        // A minimal text PDF with three page objects; the .pdf name makes Documents type it
        // application/pdf.
        pdf.writeText("%PDF-1.4\n" + (1..3).joinToString("\n") { "$it 0 obj << /Type /Page >> endobj" } + "\n%%EOF")
        pick(pdf)
        until("page 1") { text(R.id.page_text) == activity.getString(R.string.page_of, 1, 3) }
        // The first page arrives 2160 pixels high, with its width following the page's
        // proportions.
        assertEquals(1669 to 2160, received(1))
        activity.findViewById<View>(R.id.page_next).performClick()
        until("page 2") { panel.pictures == 2 && text(R.id.page_text) == activity.getString(R.string.page_of, 2, 3) }
        activity.findViewById<View>(R.id.back_to_mirror).performClick()
        // Going back sends one mirror message and brings the tiles back.
        until("mirror") { panel.counts[Protocol.KIND_MIRROR] == 1 && activity.findViewById<View>(R.id.tiles).isShown }
        assertFalse(activity.findViewById<View>(R.id.picture_bar).isShown)
    }

    @Test
    fun anUnreadableDocumentFails() {
        // Plain text under a PNG type cannot be decoded.
        pick(folder.newFile().also { it.writeText("not a picture") })
        until("failure") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.picture_failed) }
        // After the failure the panel has had exactly one mirror message.
        assertEquals(1, panel.counts[Protocol.KIND_MIRROR])
    }
}
