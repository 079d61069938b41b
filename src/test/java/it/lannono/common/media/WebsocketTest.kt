/*
 * Checks that Websocket listeners, registered under a name for a database path, get that node's
 * values until stopListening or stopAll detaches them. The database stub runs listeners during
 * each call, so the assertions need no waiting.
 */
package it.lannono.common.media

import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import it.lannono.common.media.library.Websocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebsocketTest {
    @Test
    fun listensToANodeUntilStopped() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        val radio = FirebaseDatabase.getInstance().getReference("ws/radio")
        val live = mutableListOf<Any?>()
        val news = mutableListOf<Any?>()
        Websocket.startListening("live", "ws/radio/live") { live += it.value }
        Websocket.startListening("news", "ws/radio/news") { news += it.value }
        radio.updateChildren(mapOf("live/title" to "Mattino"))
        Websocket.stopListening("live")
        radio.updateChildren(mapOf("live/title" to "Sera", "news/title" to "Ore 8"))
        Websocket.stopAll()
        radio.updateChildren(mapOf("news/title" to "Ore 9"))
        // Each list opens with null, which is the first snapshot of an empty node. News never sees
        // Mattino, because that write is outside its path.
        assertEquals(listOf(null, mapOf("title" to "Mattino")), live)
        assertEquals(listOf(null, mapOf("title" to "Ore 8")), news)
    }
}
