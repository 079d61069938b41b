/*
 * Builds an in-memory browse hierarchy that maps a parent media ID to the list of child metadata
 * shown under it. The constructor fills the top-level root list at once, then registers a callback
 * on the music source that, once loading succeeds, files each active item under its album and
 * under a category list chosen by its type. After that pass it re-sorts the favorites list. All of
 * this writes into one shared map, which buildAlbumRoot also extends and get reads. Until the
 * source reports ready, only the top-level root list exists.
 */
package it.lannono.common.media.library

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import androidx.media.utils.MediaConstants
import it.lannono.common.R
import it.lannono.common.media.extensions.*

class BrowseTree(
    val context: Context,
    musicSource: MusicSource,
    val recentMediaId: String? = null
) {

    // Key is a parent media ID and value is its ordered children; a missing key means no children
    // are known for that ID.
    private val mediaIdToChildren = mutableMapOf<String, MutableList<MediaMetadataCompat>>()

    // Fixed at true; nothing in this class reads it.
    val searchableByUnknownCaller = true

    init {
        // The map is still empty during init, so this always yields a fresh list.
        val roots = mediaIdToChildren[UAMP_BROWSABLE_ROOT] ?: mutableListOf()

        val homeMetadata = MediaMetadataCompat.Builder().apply {
            id = UAMP_HOME_ROOT
            title                 = context.getString(R.string.home_title)
            albumArtUri           = RESOURCE_ROOT_URI + context.resources.getResourceEntryName(R.drawable.ic_home)
            flag                  = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        }.build()

        val favoriteMetadata = MediaMetadataCompat.Builder().apply {
            id                    = UAMP_FAVORITES_ROOT
            title                 = context.getString(R.string.favorites_title)
            albumArtUri           = RESOURCE_ROOT_URI + context.resources.getResourceEntryName(R.drawable.ic_favorites)
            flag                  = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        }.build()
        val programsMetadata = MediaMetadataCompat.Builder().apply {
            id                    = UAMP_PODCASTS_ROOT
            title                 = context.getString(R.string.programs_title)
            albumArtUri           = RESOURCE_ROOT_URI + context.resources.getResourceEntryName(R.drawable.ic_podcasts)
            flag                  = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        }.build()
        val playlistsMetadata = MediaMetadataCompat.Builder().apply {
            id                    = UAMP_PLAYLISTS_ROOT
            title                 = context.getString(R.string.playlists_title)
            albumArtUri           = RESOURCE_ROOT_URI + context.resources.getResourceEntryName(R.drawable.ic_playlists)
            flag                  = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        }.build()

        // Home and programs are always listed first; favorites and playlists follow only when
        // Profile.userID differs from "".
        roots += homeMetadata
        roots += programsMetadata
        //Lista favoriti/playlist personali
        if (Profile.userID!="" ) {
            roots += favoriteMetadata
            roots += playlistsMetadata
        }

        // The top-level list is stored before the source is loaded, so the root can be browsed
        // even if loading fails or never completes.
        mediaIdToChildren[UAMP_BROWSABLE_ROOT] = roots

        // When successfullyInitialized is false, nothing below runs and only the top-level list
        // stays in the map.
        musicSource.whenReady  { successfullyInitialized ->
            if (successfullyInitialized) {
                musicSource.forEach { mediaItem ->
                    if (mediaItem.getString("it.lannono.common.media.METADATA_KEY_ACTIVE").toString().toBoolean()){
                        // Items are grouped by their URL-encoded album name; the first item of an
                        // album creates the album node through buildAlbumRoot, and later items
                        // reuse that list.
                        val albumChildren = mediaIdToChildren[mediaItem.album.urlEncoded]
                            ?: buildAlbumRoot(mediaItem)

                        albumChildren.add(mediaItem)

                        // Each active item goes to its album list and at most one category branch;
                        // a type not listed here leaves it only in its album.
                        when (mediaItem.getString("it.lannono.common.media.METADATA_KEY_TYPE").toString()) {
                            "program" -> {
                                // A program is placed in favorites only if its mediaId is a key of
                                // Profile.favorites.
                                if (mediaItem.mediaId in Profile.favorites.keys) {
                                    mediaIdToChildren[UAMP_FAVORITES_ROOT] = (mediaIdToChildren[UAMP_FAVORITES_ROOT]
                                        ?: mutableListOf()).apply {
                                        add(mediaItem)
                                    }
                                }
                            }
                            "podcast" -> {
                                mediaIdToChildren[UAMP_PODCASTS_ROOT] = (mediaIdToChildren[UAMP_PODCASTS_ROOT]
                                    ?: mutableListOf()).apply {
                                    add(mediaItem)
                                }
                            }
                            "live" -> {
                                mediaIdToChildren[UAMP_HOME_ROOT] = (mediaIdToChildren[UAMP_HOME_ROOT]
                                    ?: mutableListOf()).apply {
                                    add(mediaItem)
                                }
                            }
                            "logic" -> {
                                // The grid style is written into the item's description extras
                                // before it is added, and the safe call skips this when the extras
                                // are null.
                                mediaItem.description.extras?.putInt(
                                    MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_SINGLE_ITEM,
                                    MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM
                                )
                                mediaIdToChildren[UAMP_HOME_ROOT] = (mediaIdToChildren[UAMP_HOME_ROOT]
                                    ?: mutableListOf()).apply {
                                    add(mediaItem)
                                }
                                // Logic items are the only type placed in two lists, home and
                                // explore.
                                mediaIdToChildren[UAMP_EXPLORE_ROOT] = (mediaIdToChildren[UAMP_EXPLORE_ROOT]
                                    ?: mutableListOf()).apply {
                                    add(mediaItem)
                                }
                            }
                            "embedded" -> {
                                mediaIdToChildren[UAMP_HOME_ROOT] = (mediaIdToChildren[UAMP_HOME_ROOT]
                                    ?: mutableListOf()).apply {
                                    add(mediaItem)
                                }
                            }
                            "playlist" -> {
                                mediaIdToChildren[UAMP_PLAYLISTS_ROOT] = (mediaIdToChildren[UAMP_PLAYLISTS_ROOT]
                                    ?: mutableListOf()).apply {
                                    add(mediaItem)
                                }
                            }
                            "recent" -> {
                                mediaIdToChildren[UAMP_HOME_ROOT] = (mediaIdToChildren[UAMP_HOME_ROOT]
                                    ?: mutableListOf()).apply {
                                    add(mediaItem)
                                }
                            }
                            "explore" -> {
                                mediaIdToChildren[UAMP_HOME_ROOT] = (mediaIdToChildren[UAMP_HOME_ROOT]
                                    ?: mutableListOf()).apply {
                                    add(mediaItem)
                                }
                            }
                        }

                        // The recent root is replaced rather than appended, so it holds one item
                        // and the last match in iteration order wins.
                        if (mediaItem.mediaId == recentMediaId) {
                            mediaIdToChildren[UAMP_RECENT_ROOT] = mutableListOf(mediaItem)
                        }
                    }
                }

                if (Profile.userID!="") {
                    // Favorites ordered by latest episode date, newest first
                    val favorites = (mediaIdToChildren[UAMP_FAVORITES_ROOT] ?: mutableListOf()).sortedBy {
                        // sortedBy puts null keys first, so after reversal a missing program or
                        // date sorts last; for example, dates 100, 300 and a null give the order
                        // 300, 100, null.
                        Data.programs.get(it.mediaId)?.date_last_episode?.toLong()
                    }.reversed()

                    // The favorites entry is replaced with a new list, so a reference to the
                    // previous favorites list no longer matches the map.
                    mediaIdToChildren[UAMP_FAVORITES_ROOT] = favorites.toMutableList()
                }

            }
        }
    }

    // Returns null for an unknown ID, and also for category IDs before the source has finished
    // loading.
    operator fun get(mediaId: String) = mediaIdToChildren[mediaId]

    // Adds a browsable album entry under the albums root and registers an empty child list under
    // the album's ID. The list it returns is the same instance stored in the map, so the caller
    // adds tracks directly into the tree.
    fun buildAlbumRoot(mediaItem: MediaMetadataCompat): MutableList<MediaMetadataCompat> {
        val albumMetadata = MediaMetadataCompat.Builder().apply {
            id = mediaItem.album.urlEncoded
            title = mediaItem.album
            artist    = mediaItem.artist
            albumArt  = mediaItem.albumArt
            // The album art URI goes through toUri() and back to a string before it is stored.
            albumArtUri = mediaItem.albumArtUri.toUri().toString()
            flag = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        }.build()
        mediaIdToChildren[UAMP_ALBUMS_ROOT] = (mediaIdToChildren[UAMP_ALBUMS_ROOT] ?: mutableListOf()).apply {
            add(albumMetadata)
        }
        // The empty list is registered in the map before it is returned, so the next item of the
        // same album finds it at the lookup in the init callback.
        return mutableListOf<MediaMetadataCompat>().apply {
            mediaIdToChildren[albumMetadata.mediaId!!] = this
        }
    }
}

/**
 * Key of the top-level list built in the constructor.
 */
const val UAMP_BROWSABLE_ROOT = "/"
const val UAMP_BRANDED_ROOT       = "__BRANDED__"
const val UAMP_PROGRAMS_ROOT      = "__PROGRAMS__"
const val UAMP_PODCASTS_ROOT      = "__PODCASTS__"
const val UAMP_SPEAKERS_ROOT      = "__SPEAKERS__"

const val UAMP_FAVORITES_ROOT  = "__FAVORITES__" //PROGRAMMI SALVATI
const val UAMP_PLAYLISTS_ROOT  = "__PLAYLISTS__"
const val UAMP_HOME_ROOT       = "__HOME__"
const val UAMP_RECENT_ROOT     = "__RECENT__"    //ULTIMI ASCOLTATI
const val UAMP_EMBEDDED_ROOT = "__EMBEDDED__"
const val UAMP_EXPLORE_ROOT  = "__EXPLORE__"
const val UAMP_SCHEDULE_ROOT = "__SCHEDULE__"       //PALINSESTO
const val UAMP_ALBUMS_ROOT = "__ALBUMS__"
/**
 * Unlike the other IDs, this one has no underscore markers.
 */
const val UAMP_LIVE_ROOT = "live"
const val UAMP_ORIGINALS_ROOT = "__ORIGINALS__"

/**
 * An ID that has no entry in the map.
 */
const val UAMP_EMPTY_ROOT = "@empty@"

/**
 * Prefix joined with a drawable entry name to form the art URIs of the top-level entries.
 */
const val RESOURCE_ROOT_URI = "android.resource://it.lannono/drawable/"
const val MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"
