package it.lannono.common.media.library

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat

/**
 * These lists live at file level, so every user in the module shares one instance.
 */
internal var logicsTitles: ArrayList<String> = ArrayList<String>()
internal var logicsIds: ArrayList<String> = ArrayList<String>()

/**
 * Extension method to simplify construction of a MediaMetadataCompat object.
 */
fun MediaMetadataCompat.Builder.from(jsonMusic: JsonMusic): MediaMetadataCompat.Builder {
    id = jsonMusic.id
    title = jsonMusic.title
    // Both album and artist take category_id.
    album = jsonMusic.category_id
    artist = jsonMusic.category_id
    // Uses attach first, then file, then file_last_episode. If all three are empty, the URI is "".
    mediaUri =
        if(jsonMusic.attach!="") jsonMusic.attach else if(jsonMusic.file!="") jsonMusic.file else if (jsonMusic.file_last_episode!="") jsonMusic.file_last_episode else "".toString()
    // item_active
    putString("it.lannono.common.media.METADATA_KEY_ACTIVE", jsonMusic.is_active.toString())
    albumArtUri = jsonMusic.image
    // Only the URI carries the artwork. No bitmap is attached.
    albumArt = null

    // album type
    putString("it.lannono.common.media.METADATA_KEY_TYPE", jsonMusic.type)
    // flags for media source (playable)
    putLong("it.lannono.common.media.METADATA_KEY_UAMP_FLAGS", 2)

    displayTitle = jsonMusic.title
    displaySubtitle = jsonMusic.`abstract`
    displayIconUri = jsonMusic.image

    // Add downloadStatus to force the creation of an "extras" bundle in the resulting
    // MediaMetadataCompat object. This is needed to send accurate metadata to the
    // media session during updates.
    downloadStatus = MediaDescriptionCompat.STATUS_NOT_DOWNLOADED

    // Stored as a long under this key, so readers must use getLong.
    putLong("it.lannono.common.media.METADATA_KEY_OFFSET", jsonMusic.offset)

    // Allow it to be used in the typical builder style.
    return this
}
