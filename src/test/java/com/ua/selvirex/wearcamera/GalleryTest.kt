/*
 * Robolectric tests of the gallery and its detail screen over a folder that holds one JPEG and one
 * video file. The @Before method writes both files to disk and stores the folder's tree Uri in
 * preferences. Each test then calls openGallery, which waits until the adapter holds both files.
 * Row helpers run the main looper and look up the view holder at the file's index plus one,
 * because adapter position 0 is the date header. NATIVE graphics mode runs real bitmap encoding
 * and decoding, so the detail test can read actual pixel colours.
 */
package com.ua.selvirex.wearcamera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ua.selvirex.wearcamera.ui.activity.FileDetailActivity
import com.ua.selvirex.wearcamera.ui.activity.MainActivity
import com.ua.selvirex.wearcamera.ui.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.DateFormat
import java.util.Date

/** The gallery (ui.activity.MainActivity) over a folder of the storage stand-in, and its detail screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {

    private val folder = File(Environment.getExternalStorageDirectory(), "DCIM/Gallery")
    /**
     * The files sit in Photo and Video subfolders, and the listing is still expected to show both
     * under the chosen folder.
     */
    private val photo = File(folder, "Photo/photo.jpg")
    private val video = File(folder, "Video/video.mp4")

    @Before
    fun chooseFolderWithAPhotoAndAVideo() {
        photo.parentFile!!.mkdirs()
        video.parentFile!!.mkdirs()
        // A 40x30 image filled with red, so the detail test can tell it from the grey placeholder
        // by one pixel's colour.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // 64 bytes of 1s. The tests rely only on a file named .mp4 existing with some content.
        video.writeBytes(ByteArray(64) { 1 })
        val prefs = App.appComponent.preferenceManager()
        // The document id "primary:DCIM/Gallery" names the same directory as folder, so the
        // gallery lists exactly these two files.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM/Gallery")
        prefs.putString(prefs.storageUriKey, tree.toString())
    }

    @Test
    fun filesOfTheFolderShowAsRowsUnderADateHeader() {
        val activity = openGallery()
        val recycler = activity.binding.recyclerView
        // 3 items: one date header and two file rows. Both files are written moments apart, so
        // they share one header.
        assertEquals(3, recycler.adapter!!.itemCount)
        val header = recycler.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        // The header is the photo's last-modified time in the default locale's date format.
        assertEquals(DateFormat.getDateInstance().format(Date(photo.lastModified())), header.text.toString())
        // Names are compared as a set because this test does not fix their order.
        assertEquals(setOf("photo.jpg", "video.mp4"), MainActivity.getAdapter(activity).files.map { it.name }.toSet())
        // Grid rows are the default before any mode button is pressed.
        assertTrue(row(activity, "photo.jpg") is FileAdapter.GridViewHolder)
        assertTrue(row(activity, "video.mp4") is FileAdapter.GridViewHolder)
    }

    @Test
    fun deleteRemovesTheFileAndItsRow() {
        val activity = openGallery()
        // listRow first switches to list mode, where the row binding carries the delete, share and
        // rename buttons.
        listRow(activity, "photo.jpg").deleteButton.performClick()

        assertFalse(photo.exists())
        // After deletion only the video remains, and itemCount drops to 2: the header and one row.
        assertEquals(listOf("video.mp4"), MainActivity.getAdapter(activity).files.map { it.name })
        assertEquals(2, activity.binding.recyclerView.adapter!!.itemCount)
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsTheFile() {
        val activity = openGallery()
        listRow(activity, "photo.jpg").shareButton.performClick()

        // Share is expected to wrap an ACTION_SEND intent in a chooser. The inner intent is read
        // from EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        // The stream must be the same Uri the adapter holds for the file.
        assertEquals(uriOf(activity, "photo.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun editWithoutAnEditorSearchesTheStoreForAVideoEditor() {
        val activity = openGallery()
        // This test presses the row's renameButton as the edit action and expects a store search
        // for a video editor as the started activity.
        listRow(activity, "video.mp4").renameButton.performClick()

        assertEquals(Uri.parse("market://search?q=video editor"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun openingAPhotoShowsItOnTheDetailScreen() {
        val activity = openGallery()
        // Clicking a grid row is expected to start FileDetailActivity. That intent is then used to
        // build the detail screen.
        row(activity, "photo.jpg").itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FileDetailActivity::class.java.name, intent.component!!.className)

        val detail = Robolectric.buildActivity(FileDetailActivity::class.java, intent).setup().get()
        val imageView = detail.binding.imageView
        assertEquals(View.VISIBLE, imageView.visibility)
        assertEquals(View.GONE, detail.binding.videoView.visibility)
        // The image is set asynchronously, so the test polls until a drawable is present.
        waitFor { imageView.drawable != null }
        // The red photo, not the grey no_image placeholder
        val shown = (imageView.drawable as BitmapDrawable).bitmap.getPixel(0, 0)
        // The loose bounds allow for JPEG colour shift: pure red, after encoding at quality 90 and
        // decoding, need not read back as exactly 255/0/0.
        assertTrue(Color.red(shown) > 200 && Color.green(shown) < 60)
    }

    @Test
    fun aFileThatIsGoneIsReportedAndTheDetailScreenCloses() {
        val activity = openGallery()
        // The Uri is taken while the file is still listed, so the intent below points at a file
        // that no longer exists.
        val uri = uriOf(activity, "photo.jpg")
        photo.delete()

        // FILE_URI carries the Uri as a string.
        val intent = Intent(activity, FileDetailActivity::class.java).putExtra(FileDetailActivity.FILE_URI, uri.toString())
        val detail = Robolectric.buildActivity(FileDetailActivity::class.java, intent).setup().get()

        assertEquals("The file can't be opened", ShadowToast.getTextOfLatestToast())
        assertTrue(detail.isFinishing)
    }

    @Test
    fun settingsFromTheMenuShowCamera2OnWhereTheServiceChoosesIt() {
        // One camera reporting FULL hardware support is registered, and the controller is
        // initialised after it, so its choice can see that camera.
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", camera)
        App.appComponent.cameraController().init()
        val activity = openGallery()

        // The menu button opens a popup in its own window, which exists only after the looper
        // runs.
        activity.binding.menuButton.performClick()
        ShadowLooper.idleMainLooper()
        // The newest window is the popup, and its ListView is found by a depth-first search
        // through child views.
        val menu = listIn(WindowManagerGlobal.getInstance().windowViews.last())!!
        // The item is looked up by menu id and not by position, so reordering the menu does not
        // break the test.
        val item = (0 until menu.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == R.id.settingsItem }
        menu.performItemClick(null, item, item.toLong())
        // The settings screen is built from the intent the menu click started.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()

        assertTrue(settings.requireViewById<CompoundButton>(R.id.selectCameraSwitch).isChecked)
    }

    /** The list of a shown popup menu's window. */
    private fun listIn(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { listIn(group.getChildAt(it)) } }

    /** Files load on a background thread and arrive on the main thread. */
    private fun openGallery(): MainActivity {
        // The gallery is built with no intent. It reads the folder from preferences stored in
        // @Before.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Exactly two files are expected, matching what @Before wrote.
        waitFor { MainActivity.getAdapter(activity).files.size == 2 }
        return activity
    }

    /**
     * first throws if no listed file has that name.
     */
    private fun uriOf(activity: MainActivity, name: String) =
        MainActivity.getAdapter(activity).files.first { it.name == name }.uri

    /** The row of the named file, after the one header. */
    private fun row(activity: MainActivity, name: String): RecyclerView.ViewHolder {
        // Runs pending layout so the recycler has bound holders for the current data.
        ShadowLooper.idleMainLooper()
        // Files sit one position after their index, because position 0 is the header: index 0
        // gives adapter position 1. A missing name gives -1 and therefore position 0, the header.
        val index = MainActivity.getAdapter(activity).files.indexOfFirst { it.name == name }
        return activity.binding.recyclerView.findViewHolderForAdapterPosition(index + 1)!!
    }

    /** Switches to list mode with the list button and returns the file's row there. */
    private fun listRow(activity: MainActivity, name: String): FileListItemBinding {
        // After the list button is pressed, the holder for the file is a ListViewHolder, so the
        // cast in the next line holds.
        activity.binding.listButton.performClick()
        return (row(activity, name) as FileAdapter.ListViewHolder).binding
    }

    private fun waitFor(done: () -> Boolean) {
        // The wait is in real time, because files are loaded off the main thread and the
        // Robolectric clock does not advance that work.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Between checks it sleeps 10 ms and then runs whatever the background work posted to
            // the main looper.
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        // Fails the test if the condition is still false after 10 seconds.
        assertTrue(done())
    }
}
