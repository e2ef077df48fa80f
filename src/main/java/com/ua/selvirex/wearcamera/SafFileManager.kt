/*
 * Works with files inside a Storage Access Framework tree whose URI comes from prefs.storageUri,
 * and turns document or tree URIs into file-system paths. createFile goes from the stored root to
 * the type folder and then to an optional subfolder, creating any directory that is missing, and
 * returns the existing document or a new one. listDocumentsFromTree walks a tree breadth-first and
 * collects non-empty files. The path and intent helpers split "volume:path" document IDs and look
 * up the volume mount path through findVolumePath. Stream copying reads the input to its end and
 * closes both streams before it rethrows any copy error.
 */
package com.ua.selvirex.wearcamera

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.ua.selvirex.wearcamera.enums.FileType
import com.ua.selvirex.wearcamera.models.CustomFile
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.regex.Pattern

class SafFileManager(val context: Context, val prefs: AppPreferences) {
    /**
     * Used by findVolumePath to list volumes and by createTreeIntent to find the volume that holds
     * a path.
     */
    val storageManager: StorageManager =
        context.getSystemService(Context.STORAGE_SERVICE) as StorageManager

    companion object {
        /**
         * createTreeIntent builds an intent only when the first segment of the tree's relative
         * path is one of these names.
         */
        @JvmField
        val standardFolders = arrayOf(
            Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PODCASTS,
            Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS,
            Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOCUMENTS,
        )

        /**
         * Copies in 1024-byte chunks until read returns -1. The first read or write exception is
         * kept and both streams are closed before it is rethrown, so a copy error reaches the
         * caller while errors from closing are only printed. The streams are closed in every case
         * and cannot be reused afterwards.
         */
        @JvmStatic
        fun copyStream(
            manager: SafFileManager,
            `in`: InputStream,
            out: OutputStream,
            inputFileSize: Long,
            listener: CopyProgressCallback,
            curProgress: Int,
        ) {
            val buffer = ByteArray(1024)
            var length: Int
            var failure: Exception? = null
            try {
                while ((`in`.read(buffer, 0, buffer.size).also { length = it }) != -1) {
                    out.write(buffer, 0, length)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                failure = e
            }

            try {
                `in`.close()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Rethrown only after the close attempt, so the streams are never left open when the
            // copy fails.
            failure?.let { throw it }
        }

        /**
         * Splits the way Java's String.split does and drops trailing empty parts: "primary:" gives
         * ["primary"], and "primary:DCIM" gives ["primary", "DCIM"].
         */
        private fun splitParts(s: String, delimiter: String): List<String> {
            return s.split(delimiter).dropLastWhile { it.isEmpty() }
        }
    }

    fun copyStream(`in`: InputStream, out: OutputStream, inputFileSize: Long) {
        // Passes an empty callback object and a progress of 0.
        copyStream(this, `in`, out, inputFileSize, object : CopyProgressCallback {}, 0)
    }

    /**
     * A null parent gives an empty list; otherwise the result is every non-empty file found at any
     * depth under the parent.
     */
    fun listFiles(parentDir: DocumentFile?): List<CustomFile> {
        var customFiles: List<CustomFile>? = null
        if (parentDir != null) {
            customFiles = listDocumentsFromTree(parentDir.uri)
        }
        return customFiles ?: ArrayList()
    }

    fun getStorageRoot(): DocumentFile? {
        // Null until a tree URI has been stored in prefs.
        val storageRootUri = prefs.storageUri ?: return null
        return DocumentFile.fromTreeUri(context, storageRootUri)
    }

    /**
     * Returns an existing child with that name whatever its type, and creates a directory only
     * when none exists. A null dir gives null, and createDirectory can also return null.
     */
    fun getChildOrDirectory(dir: DocumentFile?, name: String): DocumentFile? {
        if (dir == null) {
            return null
        }
        val node = dir.findFile(name)
        return node ?: dir.createDirectory(name)
    }

    /**
     * Takes the part after the colon in the tree document ID and makes it start with the separator
     * without ending in one: "primary:DCIM/Camera/" gives "/DCIM/Camera". "primary:" has no second
     * part, so the path starts as "/", its trailing slash is cut off, and "" is returned.
     */
    fun getTreeRelativePath(treeUri: Uri): String {
        val documentId = DocumentsContract.getTreeDocumentId(treeUri)
        val split: Array<String> =
            splitParts(documentId, ":").toTypedArray()
        var path: String = File.separator
        if (split.size >= 2) {
            path = split[1]
        }
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length - 1)
        }
        return if (path.isNotEmpty()) {
            if (path.startsWith(File.separator)) {
                path
            } else File.separator + path
        } else ""
    }

    /**
     * Gives null for a null URI, for an unresolved volume, for an empty or non-numeric download
     * ID, and when the query finds no row.
     */
    fun getPathFromUri(fileUri0: Uri?): String? {
        var fileUri: Uri = fileUri0 ?: return null
        var selection: String? = null
        var selectionArgs =
            arrayOf<String>()
        var filePath: String? = null
        if (DocumentsContract.isDocumentUri(context.applicationContext, fileUri)) {
            if ("com.android.externalstorage.documents" == fileUri.authority) {
                val docId: String =
                    DocumentsContract.getDocumentId(fileUri)
                val split: Array<String> =
                    splitParts(docId, ":").toTypedArray()
                // "primary" maps to the external storage directory, and any other ID is treated as
                // a volume UUID. For example, "1234-5678:DCIM/a.mp4" becomes the mount path of
                // that volume plus "/DCIM/a.mp4".
                val fileDir = if ("primary" == split[0]) Environment.getExternalStorageDirectory() else findVolumePath(split[0])?.let { File(it) }
                return (fileDir?.absolutePath ?: return null) + "/" + split[1]
            } else if ("com.android.providers.downloads.documents" == fileUri.authority) {
                val id: String =
                    DocumentsContract.getDocumentId(fileUri)
                if (TextUtils.isEmpty(id)) {
                    return null
                }
                var documentId = id
                // A raw ID already holds a path, so "raw:/storage/emulated/0/Download/a.mp4"
                // returns "/storage/emulated/0/Download/a.mp4". Because the check is startsWith,
                // start is 0 and beforePrefix is always empty.
                if (documentId.startsWith("raw:")) {
                    val start = documentId.indexOf("raw:")
                    if (start >= 0) {
                        val afterPrefix =
                            documentId.substring(start + 4)
                        val beforePrefix = documentId.substring(0, start)
                        documentId = "$beforePrefix$afterPrefix"
                    }
                    return documentId
                }
                // A numeric download ID is turned into a row URI under the public downloads
                // collection, which the content query below then reads.
                try {
                    val contentUri =
                        Uri.parse("content://downloads/public_downloads")
                    fileUri = ContentUris.withAppendedId(contentUri, documentId.toLong())

                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    return null
                }
            } else if ("com.android.providers.media.documents" == fileUri.authority) {
                val docId: String =
                    DocumentsContract.getDocumentId(fileUri)
                val split: Array<String> =
                    splitParts(docId, ":").toTypedArray()
                val type = split[0]
                // A type other than video, image or audio keeps the document URI, but the _id
                // selection below is still applied to it.
                fileUri = when (type) {
                    "video" -> {
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }

                    "image" -> {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }

                    "audio" -> {
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }

                    else -> {
                        fileUri
                    }
                }
                // Only this branch sets a selection. Every other content URI is queried with a
                // null selection and no arguments.
                selection = "_id=?"
                selectionArgs = arrayOf(split[1])
            }
        }
        // The scheme is asserted to be non-null. Schemes other than content and file leave
        // filePath null.
        if ("content".equals(fileUri.scheme!!, ignoreCase = true)) {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(
                    fileUri,
                    projection,
                    selection,
                    selectionArgs,
                    null
                )
                if (cursor != null) {
                    val columnIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    // Only the first row is read. Any exception during the query is printed and
                    // leaves filePath null.
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(columnIndex)
                    }
                    cursor.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if ("file".equals(fileUri.scheme!!, ignoreCase = true)) {
            filePath = fileUri.path
        }
        return filePath
    }

    /**
     * Example: the tree "primary:DCIM/Camera" gives the relative path "/DCIM/Camera", so parts[0]
     * is "DCIM" and the root directory is DCIM. The volume path of "primary" plus "/DCIM/Camera"
     * then selects the StorageVolume. Returns null when the first segment is not a standard folder
     * or when no volume contains that path.
     */
    fun createTreeIntent(treeUri: Uri): Intent? {
        val treeRelativePath = getTreeRelativePath(treeUri)
        var rootDirectory: String? = null
        if (treeRelativePath.isNotEmpty()) {
            val pattern = Pattern.compile("/")
            // Only the leading slash is removed, so the split does not produce an empty first
            // segment.
            val share = pattern.matcher(treeRelativePath).replaceFirst("")
            val parts: Array<String> =
                splitParts(share, "/").toTypedArray()
            if (parts.isNotEmpty() && standardFolders.contains(parts[0])) {
                rootDirectory = parts[0]
            }
        }
        if (rootDirectory != null) {
            val treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri)
            val split: Array<String> =
                splitParts(treeDocumentId, ":").toTypedArray()
            var documentId: String? = null
            if (split.isNotEmpty()) {
                documentId = split[0]
            }
            var volumePath: String? = findVolumePath(documentId)
            // An unresolved volume falls back to "/". Trimming then turns that into "", which
            // leaves only the relative path.
            if (volumePath == null) {
                volumePath = File.separator
            }
            if (volumePath.endsWith(File.separator)) {
                volumePath = volumePath.substring(0, volumePath.length - 1)
            }
            volumePath += getTreeRelativePath(treeUri)
            val storageVolume = storageManager.getStorageVolume(File(volumePath))
            if (storageVolume != null) {
                // From Android Q the volume's open-tree intent is used; older versions ask for
                // access to the standard folder instead.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    storageVolume.createOpenDocumentTreeIntent()
                } else {
                    storageVolume.createAccessIntent(rootDirectory)
                }
            }
        }
        return null
    }

    /**
     * Matches a volume either when it is primary and the ID is "primary", or when its UUID equals
     * the ID, so a null ID matches a volume whose UUID is null. The first match wins. getPath is
     * called through reflection on every API level, and before API 24 the volume list itself is
     * also read through reflection. Any exception leads to null.
     */
    private fun findVolumePath(volumeId: String?): String? {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val mStorageVolumes = storageManager.storageVolumes
                for (sv in mStorageVolumes) {
                    // By operator precedence this reads as (primary and id is "primary") or (uuid
                    // equals id).
                    if (sv.isPrimary && "primary" == volumeId || sv.uuid == volumeId) {
                        try {
                            val sp = Class.forName("android.os.storage.StorageVolume")
                            val getPath = sp.getMethod("getPath")
                            return getPath.invoke(sv) as String
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return null
                        }
                    }
                }
            } else {
                val storageVolumeClazz =
                    Class.forName("android.os.storage.StorageVolume")
                val getVolumeList = storageManager.javaClass.getMethod("getVolumeList")
                val getUuid = storageVolumeClazz.getMethod("getUuid")
                val getPath = storageVolumeClazz.getMethod("getPath")
                val isPrimary = storageVolumeClazz.getMethod("isPrimary")
                val results = getVolumeList.invoke(storageManager)
                if (results != null) {
                    val len = java.lang.reflect.Array.getLength(results)
                    if (len > 0) {
                        for (i in 0 until len) {
                            val storageVolumeElement = java.lang.reflect.Array.get(results, i)
                            val uuid = getUuid.invoke(storageVolumeElement) as String?
                            val primary = isPrimary.invoke(storageVolumeElement) as Boolean

                            if (primary && "primary" == volumeId) {
                                return getPath.invoke(storageVolumeElement) as String?
                            }
                            if (uuid == volumeId) {
                                return getPath.invoke(storageVolumeElement) as String?
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        }
        return null
    }

    /**
     * When fileName is null, the name is the current time in milliseconds plus the type's
     * extension, for example "123456789.mp4" for an mp4 type. The file goes under
     * root/folderName/subfolder, and an empty subfolder name means the type folder is used.
     * Exceptions are logged and give null.
     */
    fun createFile(fileType: FileType, subfolderName: String?, fileName: String?): DocumentFile? {
        val name: String =
            fileName ?: (Calendar.getInstance().timeInMillis.toString() + "." + fileType.fileType)
        try {
            val storageDir = getChildOrDirectory(getStorageRoot(), fileType.folderName)
            if (storageDir != null) {
                var root: DocumentFile? = storageDir
                if (!subfolderName.isNullOrEmpty()) {
                    root = getChildOrDirectory(root, subfolderName)
                }
                if (root != null) {
                    // A file that already exists with this name is returned without change, so
                    // calls with the same fileName get the same document back.
                    return root.findFile(name) ?: run {
                        var mimeType: String? =
                            MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(fileType.fileType)
                        // The MIME type from the extension table is used first, and the type's own
                        // mimeType only when the table has no entry.
                        if (mimeType == null) {
                            mimeType = fileType.mimeType
                        }
                        root.createFile(mimeType, name)
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
        return null
    }

    /**
     * True only when the URI can be opened as a tree that can be both read and written; a null URI
     * gives false.
     */
    fun isAccessibleUri(uri: Uri?): Boolean {
        if (uri != null) {
            val dw = DocumentFile.fromTreeUri(context, uri)
            return dw != null && dw.canRead() && dw.canWrite()
        }
        return false
    }

    /**
     * Keeps a queue of child-document URIs that starts with the children of rootUri's document.
     * Each directory adds its children's URI to the end of the queue, so results come level by
     * level. All document URIs are built against rootUri, which keeps the tree permission in
     * effect.
     */
    fun listDocumentsFromTree(rootUri: Uri): ArrayList<CustomFile> {
        val result = ArrayList<CustomFile>()
        val resolver: ContentResolver = context.contentResolver
        val heads = ArrayList(
            listOf(
                DocumentsContract.buildChildDocumentsUriUsingTree(
                    rootUri, DocumentsContract.getDocumentId(
                        rootUri
                    )
                )
            )
        )
        while (heads.isNotEmpty()) {
            // Taking from the front makes the queue first-in first-out, which makes the walk
            // breadth-first.
            val uri = heads.removeAt(0)
            var nodes: Cursor? = null
            try {
                nodes = resolver.query(
                    uri, arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                        DocumentsContract.Document.COLUMN_SIZE
                    ), null, null, null
                )
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                // A directory whose query throws FileNotFoundException is skipped and the walk
                // goes on. Other exceptions propagate to the caller.
                continue
            }
            try {
                while (nodes?.moveToNext() == true) {
                    // These column indexes follow the order of the projection above.
                    val id = nodes.getString(0)
                    val name = nodes.getString(1)
                    val mime = nodes.getString(2)
                    val modifiedAt = nodes.getLong(3)
                    val size = nodes.getLong(4)
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, id)
                    val isDirectory = DocumentsContract.Document.MIME_TYPE_DIR == mime
                    if (isDirectory) {
                        // Directories with the temp-video folder name are not entered, at any
                        // depth, so their files never appear in the result.
                        if (name != FileType.VIDEO_TEMP.folderName) {
                            heads.add(
                                DocumentsContract.buildChildDocumentsUriUsingTree(
                                    rootUri, id
                                )
                            )
                        }
                    } else {
                        // Only files with a size above zero are listed.
                        if (size > 0) {
                            result.add(
                                CustomFile(
                                    name, docUri, mime, modifiedAt
                                )
                            )
                        }
                    }
                }
            } finally {
                // Errors from closing are ignored unless they are RuntimeExceptions, which are
                // rethrown.
                try {
                    nodes?.close()
                } catch (rethrown: RuntimeException) {
                    throw rethrown
                } catch (ignored: Exception) {
                }
            }
        }
        return result
    }

}
