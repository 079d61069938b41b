/*
 * When invoked with true, this fetches the children of parentMediaId from the data layer, turns
 * them into media metadata, adds them to the browse tree and answers the pending request. When
 * invoked with false, it sends a network-failure session event and a single reconnect item
 * instead. The query used depends on the category stored for parentMediaId. Each branch blocks
 * with join until its parser callback has filled the shared playback list. Two metadata lists are
 * built from that list: mediaItems feed the browse tree, and episodeItems feed the media source
 * when the first entry is an episode or recent. The reply is read back from the browse tree, not
 * from the lists just built.
 */
package it.lannono.common.media

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import androidx.media.MediaBrowserServiceCompat.Result
import androidx.media.utils.MediaConstants
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import it.lannono.common.media.library.AlbumArtContentProvider
import it.lannono.common.media.library.Data
import it.lannono.common.media.library.JsonMusic
import it.lannono.common.media.library.Profile
import it.lannono.common.media.library.from
import java.time.Instant

/**
 * Implemented as a (Boolean) -> Unit so it can be passed directly as a callback. It holds the
 * requested parent id, the service whose session, browse tree and media source it updates, and the
 * Result it answers once on either path.
 */
class LoadChildrenResultsSent(
    private val parentMediaId: String,
    private val musicService: MusicService,
    private val result: Result<List<MediaItem>>
) : (Boolean) -> Unit {
    /**
     * The parameter named result shadows the constructor's result property, so the Result object
     * is always reached through this.result.
     */
    override fun invoke(result: Boolean) {


        fun sendNetworkFailure() {
            // Controllers are notified through a custom session event with no extras. The request
            // is still answered, with a one-item list, so the browser is not left waiting.
            musicService.mediaSession.sendSessionEvent("it.lannono.common.media.session.NETWORK_FAILURE", null)

            this.result.sendResult(listOf(musicService.createReconnectMediaItem()))
        }

        if (result) {

            // filled by the data callbacks
            val playback = ArrayList<JsonMusic>()

            // A null or unmatched category, including "live" and "embedded", fetches nothing and
            // leaves playback empty. The reply then comes only from the browse tree lookup at the
            // end.
            val category = Data.categories[parentMediaId]

            when (category) {
                "program", "original", "branded" -> {
                    // Searches live episodes of this program, passing "0" and "30" as range
                    // arguments and sorting by datetime descending. join blocks this thread until
                    // ParsedItemsCallback has appended to playback or the error handler has run.
                    Data.get(
                        arrayOf("modules", "episodes", "groups", Data.groupId, "radios", Data.radioId),
                        "search",
                        "0",
                        "30",
                        "datetime",
                        "-inf",
                        "+inf",
                        "@status:live AND @program_id:" + parentMediaId + " AND @date:[-inf, +inf]",
                        "desc"
                    ).thenAccept(ParsedItemsCallback(playback)).exceptionally {
                        // Returning null from exceptionally lets join complete normally, so a
                        // failed fetch still reaches the reply with whatever playback holds.
                        println("DATA Error: " + it.message)
                        null
                    }.join()

// registra l'azione
                    if (Profile.userID != "") {
                        // Runs only for a non-empty user id. It stores the current
                        // epoch-millisecond time as last_opened_date under that user's favorites
                        // entry. The write is not awaited, so the reply never depends on it.
                        FirebaseDatabase.getInstance(FirebaseApp.getInstance("standard")!!).reference.child("groups/" + Data.groupId + "/radios/" + Data.radioId + "/logs/users/" + Profile.userID + "/favorites/" + parentMediaId)
                            .updateChildren(mapOf<String, Any>("last_opened_date" to Instant.now().toEpochMilli())).addOnCompleteListener { task -> task.isSuccessful }
                    }
                }
                "logic" -> {
                    // The lookup may return null, in which case both content_type checks fail and
                    // nothing is fetched.
                    val logic = Data.logics[parentMediaId]
                    if (logic?.content_type == "episodes") {
                        // Limit, sort key, tags and sort direction come from the stored logic.
                        // tags is appended directly after "@status:live", so any clause it adds
                        // must carry its own leading separator.
                        Data.get(
                            arrayOf("logs", "logics", "groups", Data.groupId, "radios", Data.radioId, parentMediaId),
                            "search",
                            "0",
                            logic.limit,
                            logic.sortType,
                            "-inf",
                            "+inf",
                            "@status:live" + logic.tags,
                            logic.sortDir
                        ).thenAccept(EpisodesParser(parentMediaId, playback)).exceptionally {
                            println("DATA Error: " + it.message)
                            null
                        }.join()
                    } else if (logic?.content_type == "programs") {
                        // This is the same query as the episodes branch, but results go through
                        // ProgramTransferer, which also receives the logic object.
                        Data.get(
                            arrayOf("logs", "logics", "groups", Data.groupId, "radios", Data.radioId, parentMediaId),
                            "search",
                            "0",
                            logic.limit,
                            logic.sortType,
                            "-inf",
                            "+inf",
                            "@status:live" + logic.tags,
                            logic.sortDir
                        ).thenAccept(ProgramTransferer(logic, playback)).exceptionally {
                            println("DATA Error: " + it.message)
                            null
                        }.join()
                    }
                }
                "playlist" -> {

                    val items = ArrayList<String>()

                    // Both casts are unchecked. A playlist id absent from Profile.playlists, or a
                    // value of another shape, makes this line throw rather than give an empty
                    // list.
                    val episodes = (Profile.playlists[parentMediaId] as HashMap<String, Any>)["items"] as ArrayList<String>
                    episodes.forEach {
                        // Each item id becomes a full key; for example, id 7 with groupId g and
                        // radioId r gives modules:episodes_all:groups:g:radios:r:7.
                        items.add("modules:episodes_all:groups:" + Data.groupId + ":radios:" + Data.radioId + ":" + it)
                    }

                    // jsonmget takes only the key list, so every search argument is null.
                    Data.get(
                        items.toTypedArray(),
                        "jsonmget",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                    ).thenAccept(EpisodeItemsHandler(parentMediaId, playback)).exceptionally {
                        println("DATA Error: " + it.message)
                        null
                    }.join()
                }
                "live", "embedded" -> {

                }
            }

            if (playback.isNotEmpty()) {

                var episodeItems: List<MediaMetadataCompat> = listOf()

                // Only the first entry's type decides whether episodeItems is built; a mixed list
                // follows that first entry.
                when (playback[0].type) {
                    "episode", "recent" -> {
                        episodeItems = playback.map {
                            val image_uri = Uri.parse(it.image)
                            // An empty image or the bare "?filter=app" counts as no artwork and
                            // gives an empty string. Any other image URI is routed through
                            // AlbumArtContentProvider.
                            val album_art = if (image_uri.toString() != "" && image_uri.toString() != "?filter=app") AlbumArtContentProvider.mapUri(
                                Uri.parse(
                                    it.image
                                )
                            )
                            else ""
                            // Container types are marked browsable; every other type, including
                            // episode and recent, is playable.
                            val uampFlags = if (it.type == "speaker" || it.type == "program" || it.type == "original" || it.type == "logic" || it.type == "branded") MediaItem.FLAG_BROWSABLE
                            else MediaItem.FLAG_PLAYABLE

                            MediaMetadataCompat.Builder().from(it).apply {
                                putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", it.id)
                                // offset is a percentage of duration: offset 40 with duration
                                // 1,800,000 gives a start position of 720,000. The offset key is
                                // written again below in every case, so 0 and -1 are also stored.
                                if (it.offset > 0 && it.duration > 0) {
                                    putLong(MediaMetadataCompat.METADATA_KEY_DURATION, it.duration)
                                    putLong("it.lannono.common.media.METADATA_KEY_OFFSET", it.offset)
                                    putLong(MEDIA_DESCRIPTION_EXTRAS_START_PLAYBACK_POSITION_MS, it.offset * it.duration / 100)
                                }
                                putLong("it.lannono.common.media.METADATA_KEY_OFFSET", it.offset)
                                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, album_art.toString())
                                putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, album_art.toString())
                                putString(
                                    "it.lannono.common.JSON_ARTWORK_URI", image_uri.toString()
                                )
                                putLong(
                                    "it.lannono.common.media.METADATA_KEY_UAMP_FLAGS",
                                    uampFlags.toLong()
                                )
                                // Episode and recent subtitles join abstract and program title,
                                // for example "Intro • Morning Show". An unknown program_id leaves
                                // "Intro • ".
                                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, if (it.type == "episode" || it.type == "recent") it.`abstract` + " • " + (Data.programs[it.program_id]?.title ?: "") else it.`abstract`)
                            }.build()
                        }
                        // Copies every metadata key into the description extras, so the custom
                        // keys travel with the description that browse clients receive.
                        episodeItems.forEach { item -> if (item.description.extras != null) item.description.extras!!.putAll(item.bundle) }
                    }
                }
                // Built the same way as episodeItems except for the subtitle rule; this list feeds
                // the browse tree.
                val mediaItems = playback.map {
                    val image_uri = Uri.parse(it.image)
                    val album_art = if (image_uri.toString() != "" && image_uri.toString() != "?filter=app") AlbumArtContentProvider.mapUri(
                        Uri.parse(
                            it.image
                        )
                    )
                    else ""
                    val uampFlags = if (it.type == "speaker" || it.type == "program" || it.type == "original" || it.type == "logic" || it.type == "branded") MediaItem.FLAG_BROWSABLE
                    else MediaItem.FLAG_PLAYABLE

                    MediaMetadataCompat.Builder().from(it).apply {
                        putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", it.id)

                        if (it.offset > 0 && it.duration > 0) {
                            putLong(MediaMetadataCompat.METADATA_KEY_DURATION, it.duration)
                            putLong("it.lannono.common.media.METADATA_KEY_OFFSET", it.offset)
                            putLong(MEDIA_DESCRIPTION_EXTRAS_START_PLAYBACK_POSITION_MS, it.offset * it.duration / 100)
                        }
                        putLong("it.lannono.common.media.METADATA_KEY_OFFSET", it.offset)
                        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, album_art.toString())
                        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, album_art.toString())
                        putString(
                            "it.lannono.common.JSON_ARTWORK_URI", image_uri.toString()
                        )
                        putLong(
                            "it.lannono.common.media.METADATA_KEY_UAMP_FLAGS",
                            uampFlags.toLong()
                        )
                        // Only an episode under a logic category shows the program title alone;
                        // every other item shows its abstract.
                        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, if (it.type == "episode" && category == "logic") (Data.programs[it.program_id]?.title ?: "") else it.`abstract`)
                    }.build()
                }
                mediaItems.forEach { item -> if (item.description.extras != null) item.description.extras!!.putAll(item.bundle) }

                if (mediaItems.size > 0) {

                    // The album root is derived from the first item. Items are then added to it
                    // only when their active flag reads "true".
                    val albumRoot = musicService.browseTree.buildAlbumRoot(mediaItems[0])

                    mediaItems.forEach {
                        // getString gives null for an absent key. toString turns that into "null",
                        // which toBoolean reads as false, so items without the flag are skipped.
                        if (it.getString("it.lannono.common.media.METADATA_KEY_ACTIVE").toString().toBoolean()) {
                            albumRoot += it
                        }
                        // Completion marks are written into the description extras. Episode and
                        // recent items with positive offset and duration are marked played or
                        // partially played, and offset -1 is marked not played. Other cases, such
                        // as offset 0, get no status.
                        if ((it.getString("it.lannono.common.media.METADATA_KEY_TYPE").toString() == "episode" || it.getString("it.lannono.common.media.METADATA_KEY_TYPE").toString() == "recent") && it.getLong("it.lannono.common.media.METADATA_KEY_OFFSET") > 0 && it.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
                            // offset above 98 counts as fully played. Otherwise the fraction is
                            // shown, e.g. 40 -> 0.4, as partially played.
                            if (it.getLong("it.lannono.common.media.METADATA_KEY_OFFSET") > 98) {
                                it.description.extras?.putInt(MediaConstants.DESCRIPTION_EXTRAS_KEY_COMPLETION_STATUS, MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_FULLY_PLAYED)
                            } else {
                                it.description.extras?.putDouble(MediaConstants.DESCRIPTION_EXTRAS_KEY_COMPLETION_PERCENTAGE, it.getLong("it.lannono.common.media.METADATA_KEY_OFFSET").toDouble() / 100)
                                it.description.extras?.putInt(MediaConstants.DESCRIPTION_EXTRAS_KEY_COMPLETION_STATUS, MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_PARTIALLY_PLAYED)
                            }
                        } else if (it.getLong("it.lannono.common.media.METADATA_KEY_OFFSET") == -1L) {
                            it.description.extras?.putInt(MediaConstants.DESCRIPTION_EXTRAS_KEY_COMPLETION_STATUS, MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_NOT_PLAYED)
                        }
                    }
                }
                // Runs only with a non-empty playback, so mediaItems[0] exists. episodeItems is
                // empty unless the first entry was an episode or recent, so only then is anything
                // added to the media source.
                if (mediaItems[0].getString("it.lannono.common.media.METADATA_KEY_TYPE").toString() == "episode" || mediaItems[0].getString("it.lannono.common.media.METADATA_KEY_TYPE").toString() == "recent")
                    episodeItems.forEach { musicService.mediaSource.add(it) }
            }
            // The reply is looked up in browseTree by parentMediaId. If the tree has no entry, the
            // safe call yields null and null is passed to sendResult. Flags come from each item's
            // UAMP flags key, and getLong gives 0 where the key is absent.
            this.result.sendResult(musicService.browseTree.get(parentMediaId)?.map { item ->
                MediaBrowserCompat.MediaItem(
                    item.description, item.getLong(
                        "it.lannono.common.media.METADATA_KEY_UAMP_FLAGS"
                    ).toInt()
                )
            })
        } else sendNetworkFailure()
    }
}
