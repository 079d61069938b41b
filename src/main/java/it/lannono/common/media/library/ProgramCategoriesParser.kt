/*
 * Builds podcast-type JsonMusic entries from a JSON array of program categories, keeping only live
 * ones. Each kept entry is appended to the given list and recorded in Data.categories and
 * Data.programsCategories under its _id.
 */
package it.lannono.common.media.library

import org.json.JSONArray

/**
 * [(String) -> Unit] to parse Program Categories
 */
class ProgramCategoriesParser(private val categories: MutableList<JsonMusic>) : (String) -> Unit {
    override fun invoke(catsData: String) {
        // A response of "[0]" means there is no data, and nothing is parsed.
        if (catsData != "[0]") {
            val jsonArrCat = JSONArray(catsData)
            if (jsonArrCat.length() > 0) {
                for (y in 0 until jsonArrCat.length()) {
                    // Each array element is a string that System.stringToHashMap turns into a map.
                    val progCat = System.stringToHashMap(jsonArrCat.get(y) as String)
                    if (progCat["status"] == "live") {
                        val category = JsonMusic()
                        // If a key is missing, calling toString on the null value gives the text
                        // null instead of failing.
                        category.id = progCat["_id"].toString()
                        category.type = "podcast"
                        category.is_active = true
                        category.title = progCat["category"].toString()
                        // Stored as text via toString; IdOrderComparator compares its number.
                        category.id_order = progCat["id_order"].toString()
                        category.image = ""
                        categories.add(category)
                        Data.categories[category.id] = "podcast"
                        Data.programsCategories[progCat["_id"].toString()] = progCat
                    }
                }
            }
        }
    }
}
