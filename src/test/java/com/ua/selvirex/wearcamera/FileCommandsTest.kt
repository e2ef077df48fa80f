package com.ua.selvirex.wearcamera

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The watch lists, views and deletes the photos in the phone's chosen folder. */
@RunWith(RobolectricTestRunner::class)
class FileCommandsTest {

    private val watch = WatchAndCamera()
    private val dcim = File(Environment.getExternalStorageDirectory(), "DCIM")
    private val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM")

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
        file.setLastModified(System.currentTimeMillis() - age)
        return DocumentsContract.buildDocumentUriUsingTree(tree, "primary:DCIM/$path").toString()
    }

    @Test
    fun fileListHoldsPhotosAndTimeLapseShotsNewestFirst() {
        val older = photo("Photo/1.jpg", 60_000)
        val newer = photo("TimeLapse/series/2.jpg", 1_000)
        watch.send("/get_file_list")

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

        assertEquals("/delete_file/success $uri", watch.last("/delete_file/success")?.path)
        assertFalse(File(dcim, "Photo/1.jpg").exists())
    }

    @Test
    fun deleteLeavesFileOutsideThePhotoFolders() {
        val uri = photo("Other/1.jpg")
        watch.send("/delete_file $uri")

        assertNull(watch.last("/delete_file/success"))
        assertTrue(File(dcim, "Other/1.jpg").exists())
    }
}
