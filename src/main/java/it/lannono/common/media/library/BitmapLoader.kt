/*
 * Opens an HTTP connection to the URL and decodes the response body into a Bitmap; any exception
 * is printed and the function returns null.
 */
package it.lannono.common.media.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Load the bitmap from an url
 *
 * @param urlString Url of the image
 * @return The bitmap
 */
fun loadBitmapFromUrl(urlString: String): Bitmap? {
    var bitmap: Bitmap? = null
    var inputStream: InputStream? = null
    try {
        val url = URL(urlString)
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.doInput = true
        connection.connect()
        inputStream = connection.inputStream
        // decodeStream also returns null when the bytes are not a decodable image, so a null
        // result does not always mean a network failure.
        bitmap = BitmapFactory.decodeStream(inputStream)
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        inputStream?.close()
    }
    return bitmap
}
