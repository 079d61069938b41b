/*
 * Turns a JSON array response, whose elements are strings each holding one serialized episode
 * object, into JsonMusic items that are appended to the caller's list and cached in Data.episodes
 * by id. Each episode is joined to its program through Data.programs and to that program's
 * category through Data.programsCategories; episodes whose program is not loaded are dropped. The
 * abstract text, image, playback URL, duration and resume offset are derived from the episode, its
 * program, its category and the Profile offsets and favorites.
 */
package it.lannono.common.media

import com.obleno.core.streaming.OblenoAdStreamManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import it.lannono.common.media.library.Data
import it.lannono.common.media.library.JsonMusic
import it.lannono.common.media.library.Profile
import it.lannono.common.media.library.System
import org.json.JSONArray

/**
 * The handler is used as a callback taking the raw response string; parentMediaId becomes the
 * category_id of every item built, and items is the caller's list, filled in array order.
 */
internal class EpisodeItemsHandler(
    private val parentMediaId: String,
    private val items: MutableList<JsonMusic>
) : (String) -> Unit {

    override fun invoke(response: String) {


        // An org.json JSONArray built from text that is not an array throws here, before any item
        // is added.
        val responseArray = JSONArray(response)
        val gson = Gson()


        // An empty array adds nothing to items or Data.episodes.
        if (responseArray.length() > 0) {

            for (i in 0 until responseArray.length()) {

                // LEGGO I VALORI DALL'ARRAY; a key with no episode reads null and is skipped
                val item = responseArray[i] as? String ?: continue

                val episodeJson = gson.fromJson(item, JsonObject::class.java)

                val program = Data.programs[episodeJson["program_id"].asString]
                if (program != null) {

                    // The program's category must exist in Data.programsCategories as a map, since
                    // the cast has no fallback.
                    val category = Data.programsCategories[program.category_id] as HashMap<*, *>

                    val jsonMediaItemEpisode = JsonMusic()
                    // Gson's toString() on a string element keeps its JSON quotes, unlike
                    // asString, and the result is passed through System.cleanString.
                    jsonMediaItemEpisode.id = System.cleanString(episodeJson["_id"].toString())

                    jsonMediaItemEpisode.category_id = parentMediaId
                    jsonMediaItemEpisode.program_id = System.cleanString(episodeJson.get("program_id").toString())
                    jsonMediaItemEpisode.type = "episode"
                    jsonMediaItemEpisode.is_active = true
                    jsonMediaItemEpisode.title = System.cleanString(episodeJson.get("title").toString())

                    var dateString = ""
                    // Only an exact Boolean false gets a numbered label; true or a missing flag
                    // gives just the formatted date.
                    if (category["is_schedulable"] == false) {
                        if (episodeJson["episode_number"].asString != "") {
                            if (episodeJson["episode_type"].asString == "episodes") {
                                // Kotlin's toString() on a null or missing value yields "null";
                                // e.g. number "3" with no proposition gives "Episodio 3 del " plus
                                // the date, and proposition "Puntata" gives "Puntata 3 del …".
                                if (category["default_episodes_proposistion"].toString() == "null") {
                                    dateString = "Episodio " + episodeJson["episode_number"].asString + " del " + System.formatTimestamp(episodeJson.get("date").toString())
                                } else {
                                    dateString = category["default_episodes_proposistion"].toString() + " " + episodeJson["episode_number"].asString + " del " + System.formatTimestamp(episodeJson.get("date").toString())
                                }
                            } else {
                                // In this branch a missing or null value becomes "" and counts as
                                // absent, as does an empty string.
                                if ((category["default_episodes_proposistion"] ?: "").toString().isEmpty()) {
                                    dateString =
                                        "Pillola " + episodeJson["episode_number"].asString + " del " + System.formatTimestamp(
                                            episodeJson.get("date").toString()
                                        )
                                } else {
                                    dateString = category["default_episodes_proposistion"].toString() + " " + episodeJson["episode_number"].asString + " del " + System.formatTimestamp(
                                        episodeJson.get("date").toString()
                                    )
                                }
                            }
                        } else {
                            dateString = System.formatTimestamp(episodeJson.get("date").toString())
                        }
                    } else {
                        dateString = System.formatTimestamp(episodeJson.get("date").toString())
                    }

                    // For example a program titled "News" gives "News - Episodio 3 del " plus the
                    // formatted date.
                    jsonMediaItemEpisode.abstract = program.title + " - " + dateString

                    // An empty episode image falls back to the program's image.
                    if (episodeJson.get("image").asString == "") {
                        jsonMediaItemEpisode.image = System.cleanString(program.image)
                    } else {
                        jsonMediaItemEpisode.image = System.cleanString(episodeJson.get("image").asString)
                    }

                    jsonMediaItemEpisode.attach =
                        OblenoAdStreamManager.decorateUrl(episodeJson.get("file").asString).toString()
                    // The MD5 of the raw, undecorated file URL is also the key used for
                    // Profile.offsets below.
                    jsonMediaItemEpisode.player_id = System.md5(episodeJson.get("file").asString)
                    // A missing or empty file_duration leaves the duration at zero.
                    if (episodeJson.has("file_duration") && episodeJson.get("file_duration").asString != "") {
                        jsonMediaItemEpisode.duration =
                            System.convertTimeStringToDuration(episodeJson.get("file_duration").asString)
                    } else {
                        jsonMediaItemEpisode.duration = 0L
                    }
                    if (Profile.offsets.containsKey(System.md5(episodeJson.get("file").asString))) {
                        // The saved offset is read as a Double and truncated, so 125.9 becomes
                        // 125.
                        jsonMediaItemEpisode.offset =
                            ((Profile.offsets[System.md5(episodeJson.get("file").asString)] as HashMap<*, *>)["offset"] as Double).toLong()
                    } else {
                        // Episode published after the program was last opened
                        if (Profile.favorites.containsKey(jsonMediaItemEpisode.program_id)) {
                            // The episode date must parse as a Long and last_opened_date must be
                            // stored as a Long; offset -1 flags the new episode, otherwise the
                            // offset keeps JsonMusic's default.
                            if (episodeJson.get("date").toString()
                                    .toLong() > (Profile.favorites[jsonMediaItemEpisode.program_id] as HashMap<*, *>)["last_opened_date"] as Long
                            ) {
                                jsonMediaItemEpisode.offset = -1
                            }
                        }
                    }
                    items.add(jsonMediaItemEpisode)
                    // An episode repeated in the array is added to items twice, while the cache
                    // keeps only the last object for that id.
                    Data.episodes[jsonMediaItemEpisode.id] = jsonMediaItemEpisode
                }
            }
        }
    }
}
