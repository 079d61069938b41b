package it.lannono.common.media.library

import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONArray

// The documents of a search answer: [count, key, [sortField, sortValue, "$", json], key, ...].
private fun searchDocuments(response: String): List<JsonObject> =
    if (response == "[0]") emptyList() else JSONArray(response).let { arr ->
        (2 until arr.length() step 2).map { Gson().fromJson(arr.getJSONArray(it).get(3) as String, JsonObject::class.java) }
    }

/**
 * Parses the programs search into Data.programs and Data.categories (by the program's type); a
 * program that starts later than now goes to [future], any other to [now], and each to [music].
 */
fun programsHandler(future: MutableList<JsonMusic>, music: MutableList<JsonMusic>, now: MutableList<JsonMusic>): (String) -> Unit = { response ->
    searchDocuments(response).forEach { doc ->
        val program = Gson().fromJson(doc, JsonMusic::class.java)
        program.id = doc.get("_id").asString
        if (program.type == "") program.type = "program"
        Data.programs[program.id] = program
        Data.categories[program.id] = program.type
        music += program
        if ((doc.get("date_start")?.asLong ?: 0L) > java.lang.System.currentTimeMillis()) future += program else now += program
    }
}

fun speakersHandler(speakers: HashMap<String, Any>): (String) -> Unit = { response ->
    searchDocuments(response).forEach { speakers[it.get("_id").asString] = System.stringToHashMap(it.toString()) }
}

fun speakerCategoriesHandler(categories: HashMap<String, Any>): (String) -> Unit = { response ->
    searchDocuments(response).forEach { categories[it.get("_id").asString] = System.stringToHashMap(it.toString()) }
}

/**
 * Turns the episodes of a jsonmget answer, from index [from] on, into "recent" items of [music].
 */
fun recentsHandler(from: Int, music: MutableList<JsonMusic>): (String) -> Unit = { response ->
    val arr = JSONArray(response)
    for (i in from until arr.length()) {
        val doc = arr.opt(i) as? String ?: continue
        val episode = Gson().fromJson(doc, JsonObject::class.java)
        val item = JsonMusic()
        item.id = episode.get("_id").asString
        item.type = "recent"
        item.category_id = "recents"
        item.program_id = episode.get("program_id").asString
        item.title = episode.get("title").asString
        item.image = episode.get("image").asString.ifEmpty { Data.programs[item.program_id]?.image ?: "" }
        item.file = episode.get("file").asString
        music += item
    }
}

// Newest log entry first.
fun recentsComparator(): Comparator<Map.Entry<String, Any>> =
    compareByDescending { ((it.value as Map<*, *>)["timestamp"] as Number).toDouble() }
