/*
 * Checks what MusicService offers for browsing, against the data served by the RedisApi server. It
 * covers catalog loading and its order, and the root, home, program, logic, favorite and playlist
 * nodes. It also covers playback extras taken from a signed-in user's saved offsets, the reconnect
 * item shown on network failure, and cached artwork. Each test builds its AutoHost through
 * connect, which keeps it in host so the @After method closes it. A test that builds a second host
 * closes the first one itself.
 */
package it.lannono.common.media

import android.support.v4.media.MediaBrowserCompat.MediaItem
import it.lannono.common.media.extensions.mediaId
import it.lannono.common.media.library.Data
import it.lannono.common.media.library.STATE_ERROR
import it.lannono.common.media.library.STATE_INITIALIZED
import it.lannono.common.media.library.System as Lib
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import redisapi.RedisApi

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private var host: AutoHost? = null
    /**
     * The live stream's media id is the radio id from Data.
     */
    private val live = Data.radioId
    private val day = 86_400_000L
    /**
     * A fixed epoch timestamp in milliseconds, used as the newest episode's time; day is 24 hours
     * in milliseconds.
     */
    private val lastEpisode = 1_765_000_000_000L

    @After fun close() { host?.close() }

    private fun connect(user: String? = null, data: Map<String, Any> = emptyMap()) = AutoHost(user, data).also { host = it }

    private fun ids(items: List<MediaItem>?) = items?.map { it.mediaId }

    /**
     * The URL of an episode's audio on the API server. The md5 of this URL keys the user's saved
     * offset.
     */
    private fun file(name: String) = AutoHost.api.baseUrl + "/audio/$name.mp3"

    @Test
    fun catalogLoadsSettingsThenLiveProgramsLogicsCategories() {
        val h = connect()
        // The state is polled until it leaves the value 2, and it must then be initialized rather
        // than an error.
        AutoHost.idleUntil("catalog") { h.service.mediaSource.state != 2 }
        assertEquals(STATE_INITIALIZED, h.service.mediaSource.state)
        assertEquals(listOf(live, "P2", "P3", "P1", "P4", "L1", "L2", "C2", "C1", "C4"), h.service.mediaSource.map { it.mediaId })
        // The streaming URL in the loaded settings points at the API server's base URL.
        assertEquals(AutoHost.api.baseUrl + "/live/onda-viva.mp3", (Data.radioSettings["url"] as Map<*, *>)["streaming"])
        assertEquals("S1", Data.speakers.keys.single())
    }

    @Test
    fun rootListsHomeAndProgramsAndForASignedInUserFavoritesAndPlaylists() {
        val root = connect().children("/")!!
        assertEquals(listOf("Home", "Programmi"), root.map { it.description.title })
        assertEquals("android.resource://it.lannono/drawable/ic_home", root[0].description.iconUri.toString())
        assertEquals("android.resource://it.lannono/drawable/ic_podcasts", root[1].description.iconUri.toString())
        // The first host is closed here by hand, because the next connect overwrites host and only
        // the last host is closed after the test.
        host!!.close()
        val signedIn = connect("u-root").children("/")!!
        // A signed-in user also gets favorites and playlists after the two anonymous entries.
        assertEquals(listOf("Home", "Programmi", "Preferiti", "Playlist"), signedIn.map { it.description.title })
        assertEquals("android.resource://it.lannono/drawable/ic_playlists", signedIn[3].description.iconUri.toString())
    }

    @Test
    fun homeHoldsThePlayableLiveStreamAndTheAutomotiveLogics() {
        val home = connect().children("__HOME__")!!
        assertEquals(listOf(live, "L1", "L2"), ids(home))
        assertEquals(listOf("Onda Viva", "Ultime puntate", "I nostri programmi"), home.map { it.description.title })
        // The live stream is a playable leaf, while a logic is a browsable folder.
        assertTrue(home[0].isPlayable && home[1].isBrowsable)
        // A logic with no image of its own shows its newest item's.
        assertEquals(AutoHost.api.baseUrl + "/img/e3.png", home[1].description.extras!!.getString("it.lannono.common.JSON_ARTWORK_URI"))
        assertEquals(AutoHost.api.baseUrl + "/live/onda-viva.mp3", home[0].description.mediaUri.toString())
    }

    @Test
    fun programsListLiveCategoriesByIdOrderAndEachCategoryItsPrograms() {
        val h = connect()
        assertEquals(listOf("Informazione", "Musica", "Cultura"), h.children("__PODCASTS__")!!.map { it.description.title })
        // Programs on air by title, then those that start later.
        assertEquals(listOf("P3", "P1", "P4"), ids(h.children("C1")))
        assertEquals(listOf("P2"), ids(h.children("C2")))
    }

    @Test
    fun programListsLatestLiveEpisodesWithSubtitleOffsetAndStatus() {
        val user = "u-program"
        // P1 was last opened a day before the newest episode. E2 is saved at offset 40 and E1 at
        // offset 99.
        val h = connect(user, mapOf(
            "favorites/P1/last_opened_date" to lastEpisode - day,
            "offsets/${Lib.md5(file("e2"))}/offset" to 40.0,
            "offsets/${Lib.md5(file("e1"))}/offset" to 99.0))
        val episodes = h.children("P1")!!
        assertEquals(listOf("E3", "E2", "E1"), ids(episodes))
        assertEquals("Ep. 14 del 06/12/2025", episodes[0].description.subtitle)
        val status = episodes.map { it.description.extras!!.getInt("android.media.extra.PLAYBACK_STATUS", -1) }
        // The statuses 0, 1 and 2 mean not played, partly played and fully played: E3 has no
        // offset, E2 is at 40 and E1 is at 99.
        assertEquals(listOf(0, 1, 2), status)
        val e2 = episodes[1].description.extras!!
        // The offset is a percentage. For E2, which runs 30 minutes, 40 gives a completion of 0.4
        // and a start position of 0.4 × 1,800,000 ms = 720,000 ms.
        assertEquals(0.4, e2.getDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE"), 1e-9)
        assertEquals(720_000L, e2.getLong(MEDIA_DESCRIPTION_EXTRAS_START_PLAYBACK_POSITION_MS))
        // Schedulable category: the date alone.
        assertEquals(listOf("05/12/2025"), h.children("P2")!!.map { it.description.subtitle })
        // Browsing P1 moves its last-opened date in the user's node past the newest episode.
        val opened = AutoHost.userNode(user).child("favorites/P1/last_opened_date").get().result
        assertTrue((opened.value as Long) > lastEpisode)
    }

    @Test
    fun logicListsItsEpisodesOrItsProgramsByContentType() {
        val h = connect()
        val episodes = h.children("L1")!!
        // E7's program P9 is not in the catalog: it is listed, with no program title.
        assertEquals(listOf("E3", "E4", "E7", "E5"), ids(episodes))
        // An episode's subtitle is its program's title.
        assertEquals(listOf("Mattino Rock", "Giornale Radio", "", "Jazz Notte"), episodes.map { it.description.subtitle?.toString() })
        // Programs tagged as the logic asks, by title; P9, missing from the catalog, is left out.
        val programs = h.children("L2")!!
        assertEquals(listOf("P2", "P1"), ids(programs))
        // Programs listed by a logic are browsable folders.
        assertTrue(programs.all { it.isBrowsable })
    }

    @Test
    fun favoritesByNewestEpisodeAndPlaylistsWithTheirEpisodes() {
        val h = connect("u-lists", mapOf(
            "favorites/P2/last_opened_date" to 0L,
            "favorites/P1/last_opened_date" to 0L,
            "playlists/PL1" to mapOf("title" to "Da ascoltare", "items" to listOf("E1", "E9", "E2"))))
        assertEquals(listOf("P1", "P2"), ids(h.children("__FAVORITES__")))
        // For a signed-in user, the playlists join the source after the catalog's items.
        assertEquals("PL1", h.service.mediaSource.last().mediaId)
        val playlists = h.children("__PLAYLISTS__")!!
        assertEquals(listOf("Da ascoltare"), playlists.map { it.description.title })
        // E9 is no longer in the catalog: the API answers null for it, and the rest still shows.
        assertEquals(listOf("E1", "E2"), ids(h.children("PL1")))
    }

    @Test
    fun unreachableApiOrACutOffReplyGivesTheReconnectItemAndNetworkFailure() {
        // Binds an ephemeral port and closes it at once, so a connection there is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Answers each request with a 200 whose body ends before its Content-Length.
        val cutOff = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // Serves connections one at a time, forever. Running on a daemon thread, it does not
            // keep the JVM alive.
            while (true) cutOff.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader()
                val headers = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                // Reads the request line and headers up to the blank line, then as many body
                // characters as Content-Length gives, so the whole request is consumed before the
                // reply is sent.
                repeat(headers.firstOrNull { it.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0) { input.read() }
                // The reply declares 100 bytes but carries only one, and closing the socket cuts
                // it short.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[".toByteArray())
            }
        }
        AutoHost.api
        for (port in listOf(closedPort, cutOff.localPort)) try {
            // Points the API at the broken address before the host is built, so the catalog load
            // fails.
            java.lang.System.setProperty(RedisApi.PROPERTY, "http://127.0.0.1:$port/redis?")
            // Closes the previous iteration's host, since @After sees only the last one.
            host?.close()
            val h = connect()
            val events = h.recordSessionEvents()
            assertEquals(listOf(UAMP_RECONNECT_ID), ids(h.children("/")))
            assertEquals(listOf("it.lannono.common.media.session.NETWORK_FAILURE"), events)
            assertEquals(STATE_ERROR, h.service.mediaSource.state)
            assertTrue(h.service.mediaSource.fetchError && h.service.mediaSource.none())
        } finally {
            // Restores the API server's address so later tests reach it.
            java.lang.System.setProperty(RedisApi.PROPERTY, AutoHost.api.baseUrl + "/redis?")
        }
    }

    @Test
    fun artworkIsFetchedOnceIntoTheCacheAndOpenedForTheCaller() {
        val art = connect().children("C2")!!.single().description.iconUri!!
        // Artwork is handed out as a content URI instead of the server's HTTP URL.
        assertEquals("content", art.scheme)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Left open: closing a ParcelFileDescriptor under Robolectric on JDK 17 needs java.io opened.
        assertTrue(File("stubs/redisapi/img/p2.png").readBytes().contentEquals(resolver.openInputStream(art)!!.readBytes()))
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "albumart/" + art.lastPathSegment)
        // Overwriting the cached file and then reading that text back shows that a second open
        // reads the cache instead of fetching again.
        cached.writeText("cached")
        assertEquals("cached", resolver.openInputStream(art)!!.reader().readText())
    }
}
