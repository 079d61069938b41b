/*
 * Sends the app's catalog requests to one remote store over OkHttp and returns the raw response
 * text. get turns a structure name and optional range, sort and filter values into a query string.
 * It puts the joined key segments in a "key" form field, posts the request asynchronously and
 * returns a CompletableFuture that the OkHttp callback completes; the callers in JsonSource block
 * on it with join. The object also holds shared results such as settings, speakers and the live
 * entry, so later loading steps can read them.
 */
package it.lannono.common.media.library

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import it.lannono.common.media.extensions.urlEncoded

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object Data {
    /**
     * Each value ends in '?', so the query built in get is appended directly after it.
     */
    private val baseEndpoint = mapOf(
        "staging" to "https://redis.station.example/redis?",
        "production" to "https://redis.station.example/redis?"
    )

    /**
     * Reading a lateinit field before it is assigned throws; JsonSource assigns live, speakers,
     * appSettings and radioSettings while it loads.
     */
    lateinit var live: JsonMusic
    lateinit var liveData: HashMap<String,Any>
    lateinit var speakers: HashMap<String,Any>
    lateinit var appSettings: HashMap<String,Any>
    lateinit var radioSettings: HashMap<String,Any>
    /**
     * Maps an entry id to its kind, such as the radio id to "live" or a playlist key to
     * "playlist".
     */
    var categories = hashMapOf<String,Any>()
    var programs = hashMapOf<String,JsonMusic>()
    var logics = hashMapOf<String,JsonMusic>()
    var episodes = hashMapOf<String,JsonMusic>()
    var programsCategories = hashMapOf<String,Any>()
    val groupId = "2374497785672278"
    val radioId = "2374497684802285"

    fun get(endPointArray: Array<String>, structure: String?, start: String?, end: String?, sortBy: String?, min: String?, max: String?, filter: String?, dir: String?): CompletableFuture<String> {
        // builds the query string and the "key" form field for the given structure
        var key = ""
        // The "search" branch sends start, end, sortBy, dir and filter, but not min or max. The
        // fallback branch sends start, end, sortBy, min and max, but not dir or filter. Example:
        // arrayOf("_radios", radioId) with "jsonget" gives "structure=jsonget" and key
        // "_radios:<radioId>".
        var endpoint: String = when (structure) {
            "init" -> {
                key = "init"
                "structure=$structure${if (filter == null) "" else "&filter=${filter.urlEncoded}"}&radioId=$radioId" + "&groupId=$groupId"
            }
            "jsonmget", "mzrange" -> {
                // These structures take several keys, so the segments are joined with commas;
                // every other structure joins one key path with colons.
                key = endPointArray.joinToString(",")
                "structure=$structure${if(start==null) "" else"&start=${start.urlEncoded}"}${if(end==null) "" else"&end=${end.urlEncoded}"}"
            }
            "search" -> {
                key = endPointArray.joinToString(":")
                "structure=$structure${if(start==null) "" else"&start=${start.urlEncoded}"}${if(end==null) "" else"&end=${end.urlEncoded}"}${if(sortBy==null) "" else"&sortBy=${sortBy.urlEncoded}"}${if(dir==null) "" else"&dir=${dir.urlEncoded}"}${if(filter==null) "" else"&filter=${filter.urlEncoded}"}"
            }
            "getcard" -> {
                key = endPointArray.joinToString(":")
                "structure=$structure"
            }
            "msearch" -> {
                key = endPointArray.joinToString(":")
                "structure=$structure"
            }
            else -> {
                key = endPointArray.joinToString(":")
                "structure=$structure${if(start==null) "" else"&start=${start.urlEncoded}"}${if(end==null) "" else"&end=${end.urlEncoded}"}${if(sortBy==null) "" else"&sortBy=${sortBy.urlEncoded}"}${if(min==null) "" else"&min=${min.urlEncoded}"}${if(max==null) "" else "&max=${max.urlEncoded}"}"
            }
        }

        // prod
        val apiUrl = (java.lang.System.getProperty("lannono.redis.url") ?: baseEndpoint["production"]) + endpoint

        // whit form-data // send
        val formBody: RequestBody = FormBody.Builder()
            .add("key", key)
            .build()

        val request: Request = Request.Builder()
            .url(apiUrl)
            .post(formBody)
            .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            .build()


        // The callback on OkHttp's thread completes this once: with the body on success, or
        // exceptionally on a transport error, a body read error or a non-2xx status; a null body
        // gives an empty string.
        val completableFuture = CompletableFuture<String>()

        // risposte server
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("Request failed: ${e.message}")
                completableFuture.completeExceptionally(e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        // This return leaves onResponse, and use still closes the response because
                        // it is inline and wraps its block in try/finally.
                        val responseBody = try { response.body?.string() } catch (e: IOException) { completableFuture.completeExceptionally(e); return }
                        println("[LOG] Call after endpoint Redis ${endpoint}&key=${key}")
                        completableFuture.complete(responseBody ?: "")
                    } else {
                        println("Unexpected code $response")
                        completableFuture.completeExceptionally(IOException("Unexpected code $response"))
                    }
                }
            }
        })
        return completableFuture
    }

    /**
     * Built when the object initializes, so it exists before any get runs; all requests share this
     * one client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
}
