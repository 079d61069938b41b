/*
 * Parses the settings response, after passing it through System.cleanString, into a Gson
 * JsonObject, converts that to a HashMap and stores it in the shared Ref holder.
 */
package it.lannono.common.media.library

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

/**
 * [(String) -> Unit] to parse app settings
 */
class AppSettingsParser(private val appSettings: Ref.ObjectRef<HashMap<String, Any?>?>) : (String) -> Unit {
    override fun invoke(response: String) {
        val gson = Gson()
        val setts = gson.fromJson(System.cleanString(response), JsonObject::class.java)
        appSettings.element = gson.fromJson(setts, HashMap::class.java) as HashMap<String, Any?>
    }
}
