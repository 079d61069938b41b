package co.brironex.cordova.plugin.exoplayer

import org.json.JSONObject

/**
 * What the player reads of initialize's object: the title and subtitle its controller shows.
 */
class Configuration(json: JSONObject) {
    val title: String = json.optString("title")
    val subtitle: String = json.optString("subtitle")
}
