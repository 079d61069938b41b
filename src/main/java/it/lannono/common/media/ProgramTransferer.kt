package it.lannono.common.media

import com.google.gson.Gson
import com.google.gson.JsonObject
import it.lannono.common.media.library.Data
import it.lannono.common.media.library.JsonMusic
import org.json.JSONArray

/**
 * Callback that copies each listed program into a new item, filed under logic's id, and
 * appends it to items.
 */
class ProgramTransferer(private val logic: JsonMusic, private val items: MutableList<JsonMusic>): (String) -> Unit {

    override fun invoke(result: String) {
        if (result != "[0]") {
            val jsonArr = JSONArray(result)
            val gson = Gson()
            if (jsonArr.length() > 0) {
                // Entries carry their JSON document at position 3, on every second row starting at 2
                for (i in 2 until jsonArr.length() step 2) {
                    val programJson = gson.fromJson(jsonArr.getJSONArray(i).get(3) as String, JsonObject::class.java)
                    val item = JsonMusic()
                    // An _id missing from Data.programs is skipped.
                    Data.programs[programJson.get("_id").asString]?.transfer(item) ?: continue
                    item.category_id = logic.id
                    items.add(item)
                }
            }
        }
    }
}
