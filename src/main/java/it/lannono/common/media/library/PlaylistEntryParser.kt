/*
 * Fills a playlist's image from one JSON entry, then appends the playlist to the list and marks
 * its key as a playlist in Data.categories.
 */
package it.lannono.common.media.library

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * [(String) -> Unit] to parse Playlist
 */
class PlaylistEntryParser(private val playlist: JsonMusic, private val playlists: MutableList<JsonMusic>, private val key: String) : (String) -> Unit {

    override fun invoke(playlistData: String) {
        val gson = Gson()
        val obj = gson.fromJson(System.cleanString(playlistData), JsonObject::class.java)
        // A non-empty image wins. Otherwise the program named by program_id supplies its image, or
        // the image is empty if that program is not in Data.programs.
        playlist.image = if (obj.get("image").asString != "") {
            obj.get("image").asString
        } else {
            if (Data.programs[obj.get("program_id").asString] != null) {
                System.cleanString(Data.programs[obj.get("program_id").asString]!!.image)
            } else {
                ""
            }
        }
        playlists.add(playlist)
        Data.categories[key] = "playlist"
    }
}
