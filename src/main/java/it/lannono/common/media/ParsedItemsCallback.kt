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
            override fun invoke(html: String) {

                // A payload of exactly "[0]" adds nothing.
                if(html != "[0]") {

                    // Throws JSONException if the text is not a JSON array.
                    val arr = JSONArray(html)

                    val gson = Gson()


                    if (arr.length() > 0) {


                        // every second entry from index 2 holds the episode JSON at position 3
                        for (i in 2 until arr.length() step 2) {


                            // Entry i must be an array whose element 3 is a JSON string; a failure
                            // here throws, but episodes from earlier entries stay added.
                            val espisode =
                                gson.fromJson((arr.getJSONArray(i)[3] as String), JsonObject::class.java)

                            // cat and catParams are null for an unknown program_id.
                            val cat =
                                Data.programs[espisode.get("program_id").asString] as JsonMusic?
                            val catParams =
                                Data.programsCategories[cat?.category_id] as HashMap<String, Any>?


                            val episode = JsonMusic()
                            // toString() on a Gson string element keeps its JSON quotes, so
                            // cleanString gets the quoted form.
                            episode.id = System.cleanString(espisode.get("_id").toString())
                            episode.category_id = System.cleanString(espisode.get("program_id").toString())
                            episode.program_id = System.cleanString(espisode.get("program_id").toString())
                            episode.type = "episode"
                            episode.is_active = true
                            episode.title = System.cleanString(espisode.get("title").toString())
                            // If the episode is not schedulable and has a number, the episode
                            // number goes into the text; otherwise only the date is shown.
                            // Example: type "episodes", number "12", no proposition gives "Ep. 12
                            // del " plus the formatted date.
                            episode.abstract =
                                if (catParams != null && catParams.get("is_schedulable") == false && espisode.get("episode_number").asString != "") {
                                    if (espisode.get("episode_type").asString == "episodes") {
                                        if ("${catParams.get("default_episodes_proposistion")}" == "null") {
                                            "Ep. " + espisode.get("episode_number").asString + " del " + System.formatTimestamp(
                                                espisode.get("date").toString(),
                                            )
                                        } else if ("${catParams.get("default_episodes_proposistion")}" == "Episodio") {
                                            "Ep. " + espisode.get("episode_number").asString + " del " + System.formatTimestamp(
                                                espisode.get("date").toString(),
                                            )
                                        } else {
                                            "${catParams.get("default_episodes_proposistion")}" + " " + espisode.get(
                                                "episode_number",
                                            ).asString + " del " + System.formatTimestamp(
                                                espisode.get("date").toString(),
                                            )
                                        }
                                    } else {
                                        // A missing or empty proposition selects "Pillola".
                                        if ("${catParams.get("default_episodes_proposistion") ?: ""}".isEmpty()) {
                                            "Pillola " + espisode.get("episode_number").asString + " del " + System.formatTimestamp(
                                                espisode.get("date").toString(),
                                            )
                                        } else {
                                            "${catParams.get("default_episodes_proposistion")}" + " " + espisode.get(
                                                "episode_number",
                                            ).asString + " del " + System.formatTimestamp(
                                                espisode.get("date").toString(),
                                            )
                                        }
                                    }
                                } else {
                                    System.formatTimestamp(
                                        espisode.get("date").toString(),
                                    )
                                }


                            // An empty image falls back to the program image; with no program,
                            // image is left as it was.
                            if (espisode.get("image").asString == "") {
                                if (cat != null) {
                                    episode.image = System.cleanString(cat.image)
                                }
                            } else {
                                episode.image =
                                    System.cleanString(espisode.get("image").asString)
                            }
                            // attach holds the decorated URL; player_id and the offset lookup both
                            // hash the undecorated file URL.
                            episode.attach =
                                OblenoAdStreamManager.decorateUrl(espisode.get("file").asString)
                                    .toString()
                            episode.player_id = System.md5(espisode.get("file").asString)

                            // A missing or empty duration becomes 0.
                            if (espisode.has("file_duration") && espisode.get("file_duration").asString != "") {

                                episode.duration =
                                    System.convertTimeStringToDuration(espisode.get("file_duration").asString)
                            } else {
                                episode.duration = 0
                            }

                            // A saved offset wins; it is stored as a Double and truncated, so 12.9
                            // becomes 12.
                            if (Profile.offsets.containsKey(System.md5(espisode.get("file").asString))) {
                                val el =
                                    Profile.offsets[System.md5(espisode.get("file").asString)] as HashMap<String, Any>
                                episode.offset = (el["offset"] as Double).toLong()
                            } else {
                                if (Profile.favorites.containsKey(episode.program_id)) {
                                    // With no saved offset, an episode newer than the favorite's
                                    // last_opened_date gets -1; the date's JSON text must parse as
                                    // a Long.
                                    if (espisode.get("date").toString().toLong() > (Profile.favorites[episode.program_id] as HashMap<String, Any>)["last_opened_date"] as Long) {
                                        episode.offset = -1
                                    }
                                }
                            }

                            // A repeated id overwrites the map entry but is appended to items
                            // again.
                            Data.episodes[episode.id] = episode
                            items.add(episode)
                        }
                    }
                }
            }
        }
