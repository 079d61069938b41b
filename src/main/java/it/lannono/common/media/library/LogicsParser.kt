/*
 * Turns a JSON array of logic definitions into JsonMusic entries of type logic. Each entry is
 * stored in Data.logics, marked in Data.categories and appended to the caller's list. The
 * element's position y picks its id from logicsIds and an optional title from logicsTitles, so the
 * array must line up with them. The order_by code becomes a sort field and direction, and tag or
 * speaker-category ids become a filter suffix. When an element has no image, a Data.get lookup
 * supplies one, and invoke blocks on each such lookup in turn.
 */
package it.lannono.common.media.library

import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONArray

/**
 * [(String) -> Unit] to parse Logics
 */
class LogicsParser(private val logicsInHome: MutableList<JsonMusic>) : (String) -> Unit {
    override fun invoke(logicsData: String) {
        val jsonArr = JSONArray(logicsData)
        val gson = Gson()
        var sortDir: String
        var sortType: String
        var tagsData = ""
        var dateType: String
        if (jsonArr.length() > 0) {
            for (y in 0 until jsonArr.length()) {
                // Reset for each element so that a filter from an earlier logic never carries over
                // to one without tags.
                tagsData = ""
                val obj: JsonObject = gson.fromJson(jsonArr.get(y) as String, JsonObject::class.java)
                // The id is taken by position before any skip, so a skipped element still uses up
                // its id slot.
                val id = logicsIds[y]

                // These content types produce no entry, and the loop moves on to the next element.
                if (obj.get("content_type").asString == "pages" || obj.get("content_type").asString == "pages_articles"
                    || obj.get("content_type").asString == "speakers") {
                    continue
                }
                val logic = JsonMusic()
                logic.id = id
                logic.type = "logic"
                logic.is_active = true
                // A title from logicsTitles overrides the one in the JSON.
                logic.title = logicsTitles[y] ?: obj.get("title").asString
                val orderBy = obj.get("order_by").asString

                // Programs sort on a date field and other types on datetime; this only affects the
                // da and dd orders.
                if (obj.get("content_type").asString == "pages" || obj.get("content_type").asString == "programs") {
                    dateType = "date"
                } else {
                    dateType = "datetime"
                }
                // For example, dd on a programs logic gives desc by date, and za gives desc by
                // title. An unknown code falls back to desc by date.
                when (orderBy) {
                    "manual", "az" -> {
                        sortDir = "asc"
                        sortType = "title"
                    }

                    "za" -> {
                        sortDir = "desc"
                        sortType = "title"
                    }

                    "da" -> {
                        sortDir = "asc"
                        sortType = dateType
                    }

                    "dd" -> {
                        sortDir = "desc"
                        sortType = dateType
                    }

                    else -> {
                        sortDir = "desc"
                        sortType = "date"
                    }
                }
                logic.sortType = sortType
                logic.sortDir = sortDir
                // limit is kept as text and is not parsed.
                logic.limit = obj.get("limit").asString

                if (obj.get("content_type").asString == "speakers") {
                    // Skipped when the array is missing or is a single empty string. Category ids
                    // are joined with a pipe, so 3 and 7 give " AND @speakers_categories:{3|7}".
                    if (obj.getAsJsonArray("speakers_categories") != null && obj.get("speakers_categories").toString() != "[\"\"]") {
                        val speakers_categories = obj.getAsJsonArray("speakers_categories").map {
                            it.asJsonObject.get("category_id").asString
                        }.joinToString("|")
                        tagsData = " AND @speakers_categories:{$speakers_categories}"
                    }
                } else {
                    // tags must be present, must not be the empty string, and must be an array.
                    // Tag ids 4 and 9 yield " AND @tags:{4|9}".
                    if (obj.get("tags") != null && obj.get("tags").toString() != "\"\"" && obj.getAsJsonArray("tags") != null) {
                        val tags = obj.getAsJsonArray("tags").map {
                            it.asJsonObject.get("tag_id").asString
                        }.joinToString("|")
                        tagsData = " AND @tags:{$tags}"
                    }
                }
                logic.tags = tagsData

                if (obj.get("image") != null) {
                    logic.image = obj.get("image").asString
                } else {
                    // The lookup passes the sort field, the direction and a live-status filter
                    // carrying the same tag suffix. join waits until it finishes, and a failure is
                    // only printed, which leaves image unset.
                    Data.get(arrayOf("logs", "logics", "groups", Data.groupId, "radios", Data.radioId, id), "search", "0", "1", sortType, "-inf", "+inf", "@status:live$tagsData", sortDir).thenAccept { response ->
                        if (response != "[0]") {
                            val jsonArrById = JSONArray(response)
                            if (jsonArrById.length() > 0) {
                                // Reads every second element from index 2 and parses element 3 of
                                // each. Each match overwrites logic.image, so the last one wins.
                                for (y in 2 until jsonArrById.length() step 2) {
                                    val objById: JsonObject = gson.fromJson(jsonArrById.getJSONArray(y).get(3) as String, JsonObject::class.java)
                                    val image: String
                                    // An empty image falls back to the image of the program named
                                    // by program_id, or to empty text if Data.programs has no such
                                    // program.
                                    if (objById.get("image").asString == "") {
                                        val progId = objById.get("program_id").asString

                                        image = if (Data.programs[progId] != null) {
                                            System.cleanString(Data.programs[progId]!!.image)
                                        } else {
                                            ""
                                        }
                                    } else {
                                        image = System.cleanString(objById.get("image").asString)
                                    }
                                    logic.image = image
                                }
                            }
                        }
                    }.exceptionally { throwable ->
                        println("DATA Error: " + throwable.message)
                        null
                    }.join()
                }
                // Data.logics and Data.categories are keyed by the same id, so a repeated id
                // replaces the earlier entry in both, while logicsInHome still receives both.
                logic.content_type = obj.get("content_type").asString
                Data.logics[id] = logic

                Data.categories[id] = "logic"
                logicsInHome.add(logic)
            }
        }
    }
}
