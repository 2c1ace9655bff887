package ru.elleto.app

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** Disk I/O behind the bridge: download to cache/, then gallery or share. */
object Files {

    /** Download size cap: 300 MiB. */
    private const val MAX_BYTES = 300L * 1024 * 1024

    class Fetched(val file: File, val mime: String)

    /** Downloads to cache/dl and returns the file plus its resolved MIME. */
    fun download(context: Context, url: String, name: String): Fetched {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.instanceFollowRedirects = true
        try {
            // Only 200 is accepted; 204, 206 and others fail with "http <code>".
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("http ${connection.responseCode}")
            }

            val fileName = safeName(name)
            val mime = mimeOf(connection.contentType, fileName)
            // A folder of its own per download, so a repeated name never overwrites or deletes a
            // file that a share target has yet to read.
            val dir = File(context.cacheDir, "dl/${UUID.randomUUID()}").apply { mkdirs() }
            val file = File(dir, withExtension(fileName, mime))

            var downloaded = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        // Checked before writing, so the file never grows past MAX_BYTES.
                        if (downloaded > MAX_BYTES) throw IOException("too large")
                        output.write(buffer, 0, read)
                    }
                }
            }
            return Fetched(file, mime)
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect()
        }
    }

    /** Downloads and writes to MediaStore → Pictures/Elleto (Movies/Elleto for video). */
    fun saveToGallery(context: Context, url: String, name: String): Uri {
        val fetched = download(context, url, name)
        try {
            val isVideo = fetched.mime.startsWith("video/")
            val collection = if (isVideo) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            val folder = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fetched.file.name)
                put(MediaStore.MediaColumns.MIME_TYPE, fetched.mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/Elleto")
                // Keeps the entry hidden from other apps until the copy finishes and the flag is
                // cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(collection, values) ?: throw IOException("insert failed")
            try {
                resolver.openOutputStream(uri)?.use { output ->
                    fetched.file.inputStream().use { it.copyTo(output) }
                } ?: throw IOException("no output stream")
                resolver.update(
                    uri,
                    ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                    null, null
                )
            } catch (e: Exception) {
                // Removes the half-written entry, then rethrows so the bridge reports "io".
                resolver.delete(uri, null, null)
                throw e
            }
            return uri
        } finally {
            // The cache copy and its folder are deleted whether or not the gallery insert succeeded.
            fetched.file.delete()
            fetched.file.parentFile?.delete()
        }
    }

    /**
     * Example: "my photo!.png" becomes "my_photo_.png", and "..x" becomes "x". The result is at
     * most 80 characters, and an empty result becomes "elleto".
     */
    private fun safeName(name: String): String =
        name.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('.', '_').take(80).ifEmpty { "elleto" }

    private fun mimeOf(contentType: String?, name: String): String {
        // "image/png; charset=x" gives "image/png". Other types fall back to the extension, then
        // to image/jpeg.
        val fromHeader = contentType?.substringBefore(';')?.trim()?.lowercase()
        if (!fromHeader.isNullOrEmpty() &&
            (fromHeader.startsWith("image/") || fromHeader.startsWith("video/"))
        ) return fromHeader
        val byExtension = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(byExtension) ?: "image/jpeg"
    }

    private fun withExtension(name: String, mime: String): String {
        // Any dot counts, so "a.b" is kept even if ".b" does not match the MIME.
        if ('.' in name) return name
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "jpg"
        return "$name.$ext"
    }
}
