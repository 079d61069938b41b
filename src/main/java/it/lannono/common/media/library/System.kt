package it.lannono.common.media.library

import com.google.gson.Gson
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Text and time helpers of the media library.
 */
object System {
    // Drops the quotes that a JSON string keeps when printed with toString, and its escapes.
    fun cleanString(value: String): String =
        if (value.length >= 2 && value.startsWith("\"") && value.endsWith("\"")) Gson().fromJson(value, String::class.java) else value

    // An epoch time in milliseconds, as text, to its day: "1765929600000" -> "17/12/2025".
    fun formatTimestamp(timestamp: String): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).apply { timeZone = TimeZone.getTimeZone("Europe/Rome") }
            .format(Date(cleanString(timestamp).toLong()))

    fun md5(value: String): String =
        String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(value.toByteArray())))

    // "hh:mm:ss", "mm:ss" or "ss" to milliseconds.
    fun convertTimeStringToDuration(time: String): Long =
        time.split(":").fold(0L) { total, part -> total * 60 + part.trim().toDouble().toLong() } * 1000

    fun stringToHashMap(json: String): HashMap<String, Any> =
        Gson().fromJson(cleanString(json), HashMap::class.java) as HashMap<String, Any>

    // A new unique key; upper case when asked.
    fun key(upperCase: Boolean): String =
        UUID.randomUUID().toString().replace("-", "").let { if (upperCase) it.uppercase() else it }
}
