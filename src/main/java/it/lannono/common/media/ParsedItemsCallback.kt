/*
 * Builds JsonMusic episodes from a JSON array string. invoke parses the array, decodes an episode
 * object from each selected entry, and then resolves its program and category through Data and its
 * saved playback position through Profile. Each episode is written into the caller's list in
 * place, so that list and Data.episodes change together in loop order. If a malformed entry makes
 * JSONArray, Gson or a cast throw, the loop stops and the episodes already added stay where they
 * are.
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
 * Each parsed episode is appended to items and also stored in Data.episodes by id.
 */
class ParsedItemsCallback (private val items : MutableList<JsonMusic>)
            : ((String) -> Unit)
        {
            override fun invoke(result: String) {

                // The exact string "[0]" yields no episodes. Any other string must be a valid JSON
                // array, or the JSONArray constructor throws.
                if(result != "[0]") {

                    val arr = JSONArray(result)

                    val gson = Gson()


                    // When the array has fewer than three entries, the loop does not run. With
                    // seven entries, for example, it reads indices 2, 4 and 6.
                    if (arr.length() > 0) {


                        // every second entry from index 2 holds the episode JSON at position 3
                        for (i in 2 until arr.length() step 2) {


                            // Entry i must itself be an array whose element 3 is a string holding
                            // a JSON object. Otherwise the cast or Gson fails.
                            val episodeJson =
                                gson.fromJson((arr.getJSONArray(i)[3] as String), JsonObject::class.java)

                            // program and category are null for an unknown program_id.
                            val program =
                                Data.programs[episodeJson.get("program_id").asString]
                            // An unknown program gives a null category_id, and that null is then
                            // used as the lookup key.
                            val category =
                                Data.programsCategories[program?.category_id] as HashMap<String, Any>?


                            val episode = JsonMusic()
                            // Gson's toString yields the JSON text, so string values arrive here
                            // with their quotes, whereas asString on other fields does not include
                            // them.
                            episode.id = System.cleanString(episodeJson.get("_id").toString())
                            // Both category_id and program_id are taken from the episode's
                            // program_id.
                            episode.category_id = System.cleanString(episodeJson.get("program_id").toString())
                            episode.program_id = System.cleanString(episodeJson.get("program_id").toString())
                            episode.type = "episode"
                            episode.is_active = true
                            episode.title = System.cleanString(episodeJson.get("title").toString())
                            // A numbered label appears only when the category exists,
                            // is_schedulable is exactly false and episode_number is non-empty.
                            // Otherwise abstract is just the formatted date. For example,
                            // proposition "Puntata" with number "5" gives "Puntata 5 del <date>".
                            episode.abstract =
                                if (category != null && category.get("is_schedulable") == false && episodeJson.get("episode_number").asString != "") {
                                    if (episodeJson.get("episode_type").asString == "episodes") {
                                        // A string template turns both a missing key and a null
                                        // value into "null". Either case therefore selects the
                                        // "Ep." prefix, as "Episodio" does.
                                        if ("${category.get("default_episodes_proposistion")}" == "null") {
                                            "Ep. " + episodeJson.get("episode_number").asString + " del " + System.formatTimestamp(
                                                episodeJson.get("date").toString(),
                                            )
                                        } else if ("${category.get("default_episodes_proposistion")}" == "Episodio") {
                                            "Ep. " + episodeJson.get("episode_number").asString + " del " + System.formatTimestamp(
                                                episodeJson.get("date").toString(),
                                            )
                                        } else {
                                            "${category.get("default_episodes_proposistion")}" + " " + episodeJson.get(
                                                "episode_number",
                                            ).asString + " del " + System.formatTimestamp(
                                                episodeJson.get("date").toString(),
                                            )
                                        }
                                    } else {
                                        // A missing or empty proposition selects "Pillola".
                                        if ("${category.get("default_episodes_proposistion") ?: ""}".isEmpty()) {
                                            "Pillola " + episodeJson.get("episode_number").asString + " del " + System.formatTimestamp(
                                                episodeJson.get("date").toString(),
                                            )
                                        } else {
                                            "${category.get("default_episodes_proposistion")}" + " " + episodeJson.get(
                                                "episode_number",
                                            ).asString + " del " + System.formatTimestamp(
                                                episodeJson.get("date").toString(),
                                            )
                                        }
                                    }
                                } else {
                                    System.formatTimestamp(
                                        episodeJson.get("date").toString(),
                                    )
                                }


                            // An empty image falls back to the program's image. If the program is
                            // unknown, image keeps whatever JsonMusic holds by default.
                            if (episodeJson.get("image").asString == "") {
                                if (program != null) {
                                    episode.image = System.cleanString(program.image)
                                }
                            } else {
                                episode.image =
                                    System.cleanString(episodeJson.get("image").asString)
                            }
                            episode.attach =
                                OblenoAdStreamManager.decorateUrl(episodeJson.get("file").asString)
                                    .toString()
                            // The md5 of the raw file URL, not the decorated one, is the key that
                            // Profile.offsets is checked against below.
                            episode.player_id = System.md5(episodeJson.get("file").asString)

                            // A missing or empty file_duration gives a duration of 0.
                            if (episodeJson.has("file_duration") && episodeJson.get("file_duration").asString != "") {

                                episode.duration =
                                    System.convertTimeStringToDuration(episodeJson.get("file_duration").asString)
                            } else {
                                episode.duration = 0
                            }

                            // A saved offset takes precedence over the favorites check. It is
                            // stored as a Double and truncated, so 12.9 becomes 12.
                            if (Profile.offsets.containsKey(System.md5(episodeJson.get("file").asString))) {
                                val el =
                                    Profile.offsets[System.md5(episodeJson.get("file").asString)] as HashMap<String, Any>
                                episode.offset = (el["offset"] as Double).toLong()
                            } else {
                                if (Profile.favorites.containsKey(episode.program_id)) {
                                    // The date must be a JSON number, because toString of a quoted
                                    // string cannot be parsed by toLong. A date later than
                                    // last_opened_date sets offset to -1. In every other case,
                                    // offset is left unchanged.
                                    if (episodeJson.get("date").toString().toLong() > (Profile.favorites[episode.program_id] as HashMap<String, Any>)["last_opened_date"] as Long) {
                                        episode.offset = -1
                                    }
                                }
                            }

                            // When two entries share an id, the later one replaces the earlier in
                            // Data.episodes, but items keeps both.
                            Data.episodes[episode.id] = episode
                            items.add(episode)
                        }
                    }
                }
            }
        }
