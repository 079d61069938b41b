/*
 * Builds each episode item from a JSON row and enriches it from shared state. Program and category
 * come from Data.programs and Data.programsCategories, and the image comes from the episode or
 * falls back to its program. The resume position comes from Profile.offsets, keyed by the MD5 of
 * the episode's file. When there is no saved offset, Profile.favorites decides whether a newer
 * episode is flagged with offset -1.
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
 * Callback that turns a result string into episode items, adds them to items and registers
 * each in Data.episodes, all filed under parentMediaId.
 */
class EpisodesParser (private val parentMediaId: String, private val items: MutableList<JsonMusic>): (String) -> Unit {

    override fun invoke(result: String) {
        // A result of exactly "[0]" is ignored, leaving items and Data.episodes unchanged.
        if (result != "[0]") {
            val jsonArr = JSONArray(result)
            val gson = Gson()
            if (jsonArr.length() > 0) {
                // Entries carry their JSON document at position 3, on every second row starting at 2
                for (i in 2 until jsonArr.length() step 2) {
                    // The cell at position 3 must be a String, or the cast throws
                    // ClassCastException.
                    val episode = gson.fromJson(jsonArr.getJSONArray(i).get(3) as String, JsonObject::class.java)
                    // An unknown program_id gives a null thisProgram, which leaves category null
                    // and makes the abstract only the date.
                    val thisProgram = Data.programs[episode.get("program_id").asString]
                    val category = Data.programsCategories[thisProgram?.category_id] as HashMap<*, *>?
                    val item = JsonMusic()
                    item.id = episode.get("_id").asString
                    item.category_id = parentMediaId
                    item.program_id = episode.get("program_id").asString
                    item.type = "episode"
                    item.is_active = true
                    // toString() on a JSON string element keeps its surrounding quotes before
                    // cleanString receives it.
                    item.title = System.cleanString(episode.get("title").toString())

                    // A numbered label is built only for known, non-schedulable categories with an
                    // episode number; otherwise the abstract is just the formatted date.
                    item.abstract = if (category != null && category["is_schedulable"] == false && episode.get("episode_number").asString != "") {

                        if (episode.get("episode_type").asString == "episodes") {
                            // The text "null" covers both a missing key and a null value. Like
                            // "Episodio", it yields "Ep. 12 del " plus the formatted date for
                            // episode_number "12".
                            if (category["default_episodes_proposistion"].toString() == "null") {
                                "Ep. " + episode.get("episode_number").asString +
                                    " del " + System.formatTimestamp(episode.get("date").toString())
                            } else if (category["default_episodes_proposistion"].toString() == "Episodio") {
                                "Ep. " + episode.get("episode_number").asString +
                                " del " + System.formatTimestamp(episode.get("date").toString())
                            } else {
                                // Any other proposition is used as the label, so "Puntata" with
                                // number 12 gives "Puntata 12 del " plus the date.
                                category["default_episodes_proposistion"].toString() + " " + episode.get("episode_number").asString + " del " + System.formatTimestamp(episode.get("date").toString())
                            }
                        } else  {
                            // Types other than "episodes" use "Pillola" when the proposition is
                            // empty or missing.
                            if ((category["default_episodes_proposistion"] ?: "").toString() == "") {
                                "Pillola " + episode.get("episode_number").asString +
                                        " del " + System.formatTimestamp(episode.get("date").toString())
                            } else {
                                category["default_episodes_proposistion"].toString() + " " + episode.get("episode_number").asString + " del " + System.formatTimestamp(episode.get("date").toString())
                            }

                        }

                    } else {
                        System.formatTimestamp(episode.get("date").toString())
                    }
                    // With an empty episode image and no known program, item.image keeps its
                    // JsonMusic default.
                    if (episode.get("image").asString == "") {
                        if (thisProgram != null) {
                            item.image = System.cleanString(thisProgram.image)
                        }
                    } else {
                        item.image = System.cleanString(episode.get("image").asString)
                    }
                    item.attach = OblenoAdStreamManager.decorateUrl(episode.get("file").asString).toString()
                    // This hash of the raw file is the same key that the Profile.offsets lookup
                    // below uses.
                    item.player_id = System.md5(episode.get("file").asString)
                    // Duration is 0 when file_duration is absent or empty.
                    item.duration = if (episode.has("file_duration") && episode.get("file_duration").asString != "") System.convertTimeStringToDuration(episode.get("file_duration").asString) else 0

                    if (Profile.offsets.containsKey(System.md5(episode.get("file").asString))) {
                        val offset = Profile.offsets[System.md5(episode.get("file").asString)] as HashMap<*, *>
                        // The saved offset is a Double truncated toward zero, so 93.7 becomes 93.
                        item.offset = (offset["offset"] as Double).toLong()
                    } else {
                        if (Profile.favorites.containsKey(item.program_id)) {
                            val episodeDate = episode.get("date").toString().toLong()
                            val lastOpenedDate = (Profile.favorites[item.program_id] as HashMap<*, *>)["last_opened_date"] as Long
                            // For a favorited program, an episode dated 1700 after a
                            // last_opened_date of 1600 gets offset -1. Otherwise the offset keeps
                            // its default.
                            if (episodeDate > lastOpenedDate) {
                                item.offset = -1
                            }
                        }
                    }
                    // Keyed by id, so a repeated id replaces the map entry while items
                    // keeps both.
                    Data.episodes[item.id] = item
                    // Items are appended in the order their rows appear in the array.
                    items.add(item)
                }
            }
        }
    }
}
