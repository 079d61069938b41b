/*
 * Wraps one Cordova CallbackContext so that every result carries an explicit keep-callback flag.
 * Both public overloads build the PluginResult and pass it through the private send.
 */
package co.brironex.cordova.plugin.exoplayer

import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONObject

/**
 * Sends a PluginResult with the given status, payload and keep-callback flag.
 */
class CallbackResponse(private val callbackContext: CallbackContext) {
    fun send(status: PluginResult.Status, keepCallback: Boolean) = send(PluginResult(status), keepCallback)

    fun send(status: PluginResult.Status, payload: JSONObject, keepCallback: Boolean) =
        send(PluginResult(status, payload), keepCallback)

    private fun send(result: PluginResult, keepCallback: Boolean) {
        // With true, the web side's callback stays registered for further results.
        result.keepCallback = keepCallback
        callbackContext.sendPluginResult(result)
    }
}
