/*
 * Serves images under content URIs. mapUri records which remote URI a content URI stands for. On
 * the first request, openFile downloads that image into the cache and then returns a read-only
 * descriptor. The map lives only in memory, so a content URI opens only in the process that mapped
 * it; otherwise openFile throws FileNotFoundException.
 */
package it.lannono.common.media.library

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.net.URL

/**
 * Serves remote artwork to media browsers: each remote image is fetched once into the app's cache.
 */
class AlbumArtContentProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "it.lannono.albumart"
        private val uriMap = java.util.concurrent.ConcurrentHashMap<Uri, Uri>()

        // The content URI under which the provider serves the remote image at [uri].
        fun mapUri(uri: Uri): Uri {
            // The path is the MD5 hex of the remote URI, so one remote URI always maps to the same
            // content URI and the same cache file.
            val contentUri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .path(System.md5(uri.toString())).build()
            uriMap[contentUri] = uri
            return contentUri
        }
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val context = context ?: return null
        val remoteUri = uriMap[uri] ?: throw FileNotFoundException(uri.toString())
        val file = File(context.cacheDir, "albumart/" + uri.lastPathSegment)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            // Downloading into a .part file and renaming it afterwards keeps a half-written
            // download from being taken as cached.
            val part = File(file.path + ".part")
            try {
                URL(remoteUri.toString()).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                part.delete()
                // The partial file is removed first, and the failure is raised as the
                // FileNotFoundException that openFile declares.
                throw FileNotFoundException("$remoteUri: ${e.message}")
            }
            part.renameTo(file)
        }
        // The requested mode is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null

    override fun getType(uri: Uri) = "image/*"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
