/*
 * Checks the file commands against real files under DCIM, named by document URIs inside the
 * external-storage tree for DCIM, and calls two helpers of the app's storage manager directly.
 * @Before creates DCIM, completes setup and starts the service. photo writes a JPEG, backdates its
 * modified time and builds the URI that the phone is expected to list and accept.
 */
package com.ua.selvirex.wearcamera

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.io.IOException
import java.io.OutputStream

/** The watch lists, views and deletes the photos in the phone's chosen folder; the phone finds their paths and copies them. */
@RunWith(RobolectricTestRunner::class)
class FileCommandsTest {

    private val watch = WatchAndCamera()
    private val dcim = File(Environment.getExternalStorageDirectory(), "DCIM")
    /**
     * The %3A is an encoded colon, so the tree's document id is "primary:DCIM".
     */
    private val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM")
    private val storage = App.appComponent.storageManager()

    @Before
    fun startService() {
        dcim.mkdirs()
        watch.completeSetup()
        watch.startService()
    }

    /** A 640x480 photo in DCIM/[path], last changed [age] ms ago; gives its document URI in the chosen tree. */
    private fun photo(path: String, age: Long = 0): String {
        val file = File(dcim, path)
        file.parentFile!!.mkdirs()
        file.writeBytes(jpeg(640, 480))
        // The modified time decides the list order, so age is subtracted from the current time in
        // milliseconds.
        file.setLastModified(System.currentTimeMillis() - age)
        return DocumentsContract.buildDocumentUriUsingTree(tree, "primary:DCIM/$path").toString()
    }

    @Test
    fun fileListHoldsPhotosAndTimeLapseShotsNewestFirst() {
        val older = photo("Photo/1.jpg", 60_000)
        val newer = photo("TimeLapse/series/2.jpg", 1_000)
        watch.send("/get_file_list")

        // The one-second-old time-lapse shot comes before the one-minute-old photo; the URIs are
        // joined by commas with no spaces.
        assertEquals("$newer,$older", String(watch.last("/get_file_list/success")!!.data))
    }

    @Test
    fun bitmapOfListedFileComesBackAsJpeg() {
        val uri = photo("Photo/1.jpg")
        watch.send("/get_bitmap $uri")

        val reply = watch.last("/get_bitmap/success")!!
        assertEquals("/get_bitmap/success $uri", reply.path)
        assertEquals(0xD8.toByte(), reply.data[1])
    }

    @Test
    fun deleteRemovesListedFileAndRepliesSuccess() {
        val uri = photo("Photo/1.jpg")
        watch.send("/delete_file $uri")

        // The reply path echoes the deleted URI after a space.
        assertEquals("/delete_file/success $uri", watch.last("/delete_file/success")?.path)
        assertFalse(File(dcim, "Photo/1.jpg").exists())
    }

    @Test
    fun deleteLeavesFileOutsideThePhotoFolders() {
        val uri = photo("Other/1.jpg")
        watch.send("/delete_file $uri")

        // A file outside the Photo and TimeLapse folders gets no success reply and stays on disk.
        assertNull(watch.last("/delete_file/success"))
        assertTrue(File(dcim, "Other/1.jpg").exists())
    }

    @Test
    fun pathOfAMediaUriIsTheFilesPath() {
        // The media provider answers the columns asked for: the row id and the file's path
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
                MatrixCursor(projection).apply { addRow(projection!!.map { if (it == MediaStore.MediaColumns.DATA) "/sdcard/DCIM/1.jpg" else "42" }) }
            override fun getType(uri: Uri) = "image/jpeg"
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        })

        // The path comes from the provider's DATA column.
        assertEquals("/sdcard/DCIM/1.jpg", storage.getPathFromUri(Uri.parse("content://media/external/images/media/42")))
    }

    @Test
    fun pathOfADocumentOnAVolumeThatIsNotMountedIsNone() {
        // The document id names a volume other than primary, which is not mounted in the test
        // environment, so no path can be built.
        val onCard = DocumentsContract.buildDocumentUri(tree.authority, "0A1B-2C3D:DCIM/Photo/1.jpg")

        assertNull(storage.getPathFromUri(onCard))
    }

    @Test
    fun copyThatFailsMidwayIsReportedToTheCaller() {
        // The disk fills up after the first block
        val full = object : OutputStream() {
            var written = 0
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                if (written > 0) throw IOException("No space left on device")
                written += len
            }
        }

        // The IOException from the second write must reach the caller of copyStream rather than be
        // swallowed.
        assertThrows(IOException::class.java) { storage.copyStream(ByteArray(4096).inputStream(), full, 4096) }
    }
}
