/*
 * Gives MediaMetadataCompat read properties, and gives its Builder write-only properties for the
 * same keys, plus a custom flags key stored as a long. A value written through a Builder property
 * is read back by the matching MediaMetadataCompat property. Also adds URL encoding and
 * null-tolerant Uri parsing for strings.
 */
package it.lannono.common.media.extensions

import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.Builder
import java.net.URLEncoder

const val METADATA_KEY_UAMP_FLAGS = "it.lannono.common.media.METADATA_KEY_UAMP_FLAGS"

inline val MediaMetadataCompat.mediaId get() = getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
inline val MediaMetadataCompat.title get() = getString(MediaMetadataCompat.METADATA_KEY_TITLE)
inline val MediaMetadataCompat.album get() = getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
inline val MediaMetadataCompat.artist get() = getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
inline val MediaMetadataCompat.mediaUri get() = getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
inline val MediaMetadataCompat.albumArt get() = getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
inline val MediaMetadataCompat.albumArtUri get() = getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
inline val MediaMetadataCompat.displaySubtitle get() = getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
/**
 * getLong yields 0 for a missing key, so an item without flags reads as flag 0.
 */
inline val MediaMetadataCompat.flag get() = getLong(METADATA_KEY_UAMP_FLAGS).toInt()

// Builder properties are write-only.
fun writeOnly(): Nothing = throw UnsupportedOperationException("MediaMetadataCompat.Builder is write-only")

/**
 * Reading any Builder property throws UnsupportedOperationException; only assignment works.
 */
var Builder.id: String
    get() = writeOnly()
    set(value) { putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, value) }
var Builder.title: String?
    get() = writeOnly()
    set(value) { putString(MediaMetadataCompat.METADATA_KEY_TITLE, value) }
var Builder.album: String?
    get() = writeOnly()
    set(value) { putString(MediaMetadataCompat.METADATA_KEY_ALBUM, value) }
var Builder.artist: String?
    get() = writeOnly()
    set(value) { putString(MediaMetadataCompat.METADATA_KEY_ARTIST, value) }
var Builder.mediaUri: String?
    get() = writeOnly()
    set(value) { putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, value) }
var Builder.albumArt: Bitmap?
    get() = writeOnly()
    set(value) { putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, value) }
var Builder.albumArtUri: String?
    get() = writeOnly()
    set(value) { putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, value) }
var Builder.displayTitle: String?
    get() = writeOnly()
    set(value) { putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, value) }
var Builder.displaySubtitle: String?
    get() = writeOnly()
    set(value) { putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, value) }
var Builder.displayIconUri: String?
    get() = writeOnly()
    set(value) { putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, value) }
var Builder.downloadStatus: Long
    get() = writeOnly()
    set(value) { putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, value) }
/**
 * Stored as a long and read back with toInt by MediaMetadataCompat.flag.
 */
var Builder.flag: Int
    get() = writeOnly()
    set(value) { putLong(METADATA_KEY_UAMP_FLAGS, value.toLong()) }

/**
 * Uses form encoding as URLEncoder does it: a space becomes "+", so "a b/c" gives "a+b%2Fc".
 */
val String.urlEncoded: String get() = URLEncoder.encode(this, "UTF-8")

/**
 * null gives Uri.EMPTY instead of failing, and any other text is parsed without checks.
 */
fun String?.toUri(): Uri = if (this == null) Uri.EMPTY else Uri.parse(this)
