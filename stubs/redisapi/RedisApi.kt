// Stand-in for the radio's Redis HTTP API: answers Data.get's POSTs from station.json and serves its images.
package redisapi

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread

// A plain HTTP/1.1 server: it reads the query and the form body as URL-encoded.
class RedisApi private constructor(private val dir: File) {
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private lateinit var docs: Map<String, JsonObject>
    private lateinit var zsets: Map<String, List<JsonArray>>

    companion object {
        /** The Java system property that points Data.get at an API; start() sets it. */
        const val PROPERTY = "lannono.redis.url"

        /** Serves [dir]'s station.json and img/ on a free loopback port and points Data at it. */
        @JvmStatic @JvmOverloads
        fun start(dir: File = File("stubs/redisapi")): RedisApi {
            val api = RedisApi(dir)
            val data = JsonParser.parseString(File(dir, "station.json").readText().replace("{api}", api.baseUrl)).asJsonObject
            api.docs = data.getAsJsonObject("docs").entrySet().associate { it.key to it.value.asJsonObject }
            api.zsets = data.getAsJsonObject("zsets").entrySet().associate { e -> e.key to e.value.asJsonArray.map { it.asJsonArray } }
            thread(isDaemon = true, name = "redis-api") {
                while (!api.socket.isClosed) {
                    val client = try { api.socket.accept() } catch (e: Exception) { break }
                    thread(isDaemon = true) { client.use { api.serve(it) } }
                }
            }
            java.lang.System.setProperty(PROPERTY, api.baseUrl + "/redis?")
            return api
        }
    }

    val baseUrl: String get() = "http://127.0.0.1:" + socket.localPort

    fun stop() = socket.close()

    private fun serve(client: Socket) {
        val input = client.getInputStream().buffered()
        fun line() = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }
            .map { it.toByte() }.toList().toByteArray().toString(Charsets.UTF_8).trimEnd('\r')
        val target = line().split(' ').getOrElse(1) { "/" }
        val length = generateSequence { line().takeIf { it.isNotEmpty() } }.toList()
            .firstOrNull { it.startsWith("content-length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
        val body = ByteArray(length).also { var n = 0; while (n < length) n += input.read(it, n, length - n).takeIf { r -> r > 0 } ?: break }
        val path = target.substringBefore('?')
        val (code, answer, type) = when {
            path == "/redis" -> answer(target.substringAfter('?', ""), body.toString(Charsets.UTF_8))
                ?.let { Triple(200, it.toByteArray(), "application/json") }
            path.startsWith("/img/") -> File(dir, "img/" + path.substringAfterLast('/')).takeIf { it.isFile }
                ?.let { Triple(200, it.readBytes(), "image/png") }
            else -> null
        } ?: Triple(404, "not found".toByteArray(), "text/plain")
        client.getOutputStream().apply {
            write("HTTP/1.1 $code ${if (code == 200) "OK" else "Not Found"}\r\nContent-Type: $type\r\nContent-Length: ${answer.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(answer)
            flush()
        }
    }

    private fun params(text: String?) = (text ?: "").split('&').filter { '=' in it }.associate {
        it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun answer(rawQuery: String, form: String): String? {
        val query = params(rawQuery)
        val key = params(form)["key"] ?: ""
        return when (query["structure"]) {
            "jsonget" -> docs[key]?.toString()
            "jsonmget" -> JsonArray().apply { key.split(',').forEach { add(docs[it]?.toString()) } }.toString()
            "zrange" -> zsets[key]?.sortedBy { it[0].asDouble }?.map { it[1].toString() }
                ?.let { page(it, query["start"], query["end"], true) }?.let { Gson().toJson(it) }
            "search" -> search(key, query)
            else -> null
        }
    }

    // end is inclusive for zrange and a count for search; -1 takes all.
    private fun <T> page(list: List<T>, start: String?, end: String?, inclusive: Boolean): List<T> {
        val from = start?.toInt() ?: 0
        val last = end?.toInt() ?: -1
        // A negative end takes the whole list, unlike Redis ZRANGE, where an end of -2 stops at
        // the second-to-last element.
        val to = if (last < 0) list.size else minOf(list.size, if (inclusive) last + 1 else from + last)
        return if (from >= to) emptyList() else list.subList(from, to)
    }

    private fun search(key: String, query: Map<String, String>): String {
        val terms = (query["filter"] ?: "").split(" AND ").filter { it.isNotBlank() }
        val sortBy = query["sortBy"]
        var found = docs.filter { (k, doc) -> (k.startsWith("$key:")) && terms.all { matches(doc, it.trim()) } }.entries.toList()
        if (sortBy != null) {
            found = found.sortedWith { a, b -> compare(values(a.value.get(sortBy)).firstOrNull(), values(b.value.get(sortBy)).firstOrNull()) }
            if (query["dir"] == "desc") found = found.reversed()
        }
        if (found.isEmpty()) return "[0]"
        val answer = JsonArray().apply { add(found.size) }
        // With no end, every match is returned, whereas RediSearch's FT.SEARCH returns only ten
        // results unless a LIMIT is given.
        page(found, query["start"], query["end"], false).forEach { (k, doc) ->
            answer.add(k)
            answer.add(JsonArray().apply {
                add(sortBy ?: ""); add(values(doc.get(sortBy ?: "")).firstOrNull() ?: ""); add("$"); add(doc.toString())
            })
        }
        return answer.toString()
    }

    private fun compare(a: String?, b: String?): Int {
        val x = a?.toDoubleOrNull()
        val y = b?.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else compareValues(a, b)
    }

    // A field's values as text: a value, each element of an array, each value of an object.
    private fun values(e: JsonElement?): List<String> = when {
        e == null || e.isJsonNull -> emptyList()
        e.isJsonArray -> e.asJsonArray.flatMap { values(it) }
        e.isJsonObject -> e.asJsonObject.entrySet().flatMap { values(it.value) }
        else -> listOf(e.asString)
    }

    // @field:value, @field:{a|b} or @field:[min, max] with -inf/+inf.
    private fun matches(doc: JsonObject, term: String): Boolean {
        val field = term.removePrefix("@").substringBefore(':')
        val want = term.substringAfter(':').trim()
        val have = values(doc.get(field))
        return when {
            want.startsWith("{") -> want.trim('{', '}').split('|').map { it.trim() }.any { it in have }
            want.startsWith("[") -> {
                val (min, max) = want.trim('[', ']').split(',').map { bound(it.trim()) }
                have.any { v -> v.toDoubleOrNull()?.let { it in min..max } == true }
            }
            else -> want.trim('"') in have
        }
    }

    /**
     * A leading '(' is dropped and the bound stays inclusive, unlike RediSearch, where '(' makes
     * that bound exclusive.
     */
    private fun bound(text: String) = when (text.trim('\'', '(')) {
        "-inf" -> Double.NEGATIVE_INFINITY
        "+inf" -> Double.POSITIVE_INFINITY
        else -> text.trim('\'', '(').toDouble()
    }
}
