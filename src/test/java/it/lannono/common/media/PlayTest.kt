/*
 * Drives MusicService's player through session commands sent as Android Auto's package, after a
 * signed-in user has opened program P1. Playing an item by id queues its whole album and starts
 * from the user's saved position. A search plays the first playable match, or a folder's episodes
 * when the match is a folder. The transport commands reach the player directly.
 */
package it.lannono.common.media

import it.lannono.common.media.library.Data
import it.lannono.common.media.library.System as Lib
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    private var host: AutoHost? = null
    /**
     * The package name that the commands carry as their caller.
     */
    private val auto = "com.google.android.projection.gearhead"

    @After fun close() { host?.close() }

    // Signed in with 40% of E2 heard (30 minutes long); Android Auto has opened program P1.
    private fun hostInProgram(): AutoHost {
        val h = AutoHost("u-play", mapOf("offsets/${Lib.md5(AutoHost.api.baseUrl + "/audio/e2.mp3")}/offset" to 40.0)).also { host = it }
        h.children("P1")
        return h
    }

    /**
     * The media ids queued in the player, in order.
     */
    private fun playlist(h: AutoHost) = (0 until h.service.player.mediaItemCount).map { h.service.player.getMediaItemAt(it).mediaId }

    @Test
    fun playFromMediaIdPlaysTheItemsAlbumFromItsSavedPosition() {
        val h = hostInProgram()
        h.command { onPlayFromMediaId(auto, 0, 0, "E2", null) }
        val player = h.service.player
        assertEquals(listOf("E3", "E2", "E1"), playlist(h))
        // E2 sits in the middle of the album, at index 1, and starts at 40% of 30 minutes, which
        // is 720,000 ms.
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(720_000L, player.currentPosition)
        assertTrue(player.playWhenReady)
        // The session's playback state names the item that is on.
        assertEquals("E2", h.service.mediaSession.controller.playbackState.extras!!.getString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID"))
        // An unknown id is ignored, so the current item stays E2.
        h.command { onPrepareFromMediaId(auto, 0, 0, "unknown", null) }
        assertEquals("E2", player.currentMediaItem!!.mediaId)
        // The live stream has no saved position: it starts where the player puts it.
        h.command { onPrepareFromMediaId(auto, 0, 0, Data.radioId, null) }
        assertEquals(listOf(Data.radioId), playlist(h))
        assertEquals(AutoHost.api.baseUrl + "/live/onda-viva.mp3", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(0L, player.currentPosition)
        // After a prepare, the player is not set to play.
        assertFalse(player.playWhenReady)
    }

    @Test
    fun playFromSearchPlaysTheFirstPlayableTitleOrSubtitleMatch() {
        val h = hostInProgram()
        h.command { onPlayFromSearch(auto, 0, 0, "no such words", null) }
        // A search with no match queues nothing.
        assertEquals(0, h.service.player.mediaItemCount)
        h.command { onPlayFromSearch(auto, 0, 0, "ASSOLI", null) }
        // Matching ignores case: ASSOLI finds E3, which then plays alone.
        assertEquals(listOf("E3"), playlist(h))
        // Program P1 ("Mattino Rock") is a folder: its episodes play, and the session names the one on.
        h.command { onPlayFromMediaId(auto, 0, 0, "E1", null) }
        h.command { onPlayFromSearch(auto, 0, 0, "rock", null) }
        // A lowercase rock matches P1's title, and the search replaces the queue that E1's album
        // had set.
        assertEquals(listOf("E3", "E2", "E1"), playlist(h))
        assertEquals("E3", h.service.mediaSession.controller.playbackState.extras!!.getString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID"))
    }

    @Test
    fun transportControlsReachThePlayer() {
        val h = hostInProgram()
        h.command { onPlayFromMediaId(auto, 0, 0, "E1", null) }
        val player = h.service.player
        // Each command is handled before command returns, so the player can be checked at once.
        h.command { onPause(auto, 0, 0) }
        assertFalse(player.playWhenReady)
        h.command { onSeekTo(auto, 0, 0, 5_000L) }
        assertEquals(5_000L, player.currentPosition)
        h.command { onPlay(auto, 0, 0) }
        assertTrue(player.playWhenReady)
    }
}
