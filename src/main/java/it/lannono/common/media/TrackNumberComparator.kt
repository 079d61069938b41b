/*
 * Sorts media metadata by ascending track number. Items without a track number read as 0 and
 * therefore sort first.
 */
package it.lannono.common.media

import android.support.v4.media.MediaMetadataCompat

import java.util.Comparator

import kotlin.comparisons.compareValues

class TrackNumberComparator : Comparator<MediaMetadataCompat> {
    override fun compare(a: MediaMetadataCompat, b: MediaMetadataCompat) =
        compareValues(a.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER), b.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER))
}
