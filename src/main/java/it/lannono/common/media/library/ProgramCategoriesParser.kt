package it.lannono.common.media.library

import com.google.gson.Gson
import org.json.JSONArray

/**
 * [(String) -> Unit] to parse Program Categories
 */
class ProgramCategoriesParser(private val categories: MutableList<JsonMusic>) : (String) -> Unit {
    override fun invoke(catsData: String) {
        // "[0]" is treated as an empty result and leaves the list untouched.
        if (catsData != "[0]") {
            val jsonArrCat = JSONArray(catsData)
            val gson = Gson()
            if (jsonArrCat.length() > 0) {
                for (y in 0 until jsonArrCat.length() step 1) {
                    val progCat = System.stringToHashMap(jsonArrCat.get(y) as String)
                    // Only categories with status live are kept. Others are neither listed nor
                    // stored in Data.
                    if (progCat["status"] == "live") {
                        val pc = JsonMusic()
                        pc.id = progCat["_id"].toString()
                        pc.type = "podcast"
                        pc.is_active = true
                        pc.title = progCat["category"].toString()
                        // Stored as text via toString; IdOrderComparator compares its number.
                        pc.id_order = progCat["id_order"].toString()
                        pc.image = ""
                        categories.add(pc)
                        Data.categories[pc.id] = "podcast"
                        Data.programsCategories[progCat["_id"].toString()] = progCat
                    }
                }
            }
        }
    }
}
