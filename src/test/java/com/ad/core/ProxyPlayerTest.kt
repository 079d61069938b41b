/*
 * Checks that ProxyPlayer offers one player interface over two kinds of source. Over an AdPlayer,
 * built here as a java.lang.reflect.Proxy that logs every call and answers a few getters from a
 * table, it forwards the controls in order, derives its readings from those answers and gives the
 * AdPlayer one wrapped listener per outside listener. Over a MediaPlayerState it collects the
 * status flow on the main looper, so each check idles that looper before reading state. On release
 * it stops collecting.
 */
package com.ad.core

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import com.ad.core.adBaseManager.AdEvent
import com.obleno.common.AdPlayer
import com.obleno.common.MediaPlayerState
import com.obleno.common.MediaPlayerState.PlayerEvent
import com.obleno.common.macro.PlayerCapabilities
import com.obleno.common.macro.PlayerState
import com.obleno.core.a.j
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class ProxyPlayerTest {
    /**
     * Each call made on the proxied AdPlayer, as method name and arguments. The proxy receives
     * null for a call with no arguments, and that is recorded as an empty list.
     */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    private val adPlayer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdPlayer::class.java)) { _, m, args ->
        calls += m.name to (args?.toList() ?: emptyList())
        // Answers by method name; every other method, the void controls included, gets null.
        mapOf("getCurrentTime" to 31.2, "getDuration" to 30.0, "status" to AdPlayer.Status.FAILED, "getVolume" to 0.5f,
            "getName" to "X", "getVersion" to "2.1")[m.name]
    } as AdPlayer
    private val got = mutableListOf<PlayerEvent>()
    /**
     * An outside listener that keeps every event it receives, in order.
     */
    private val out = object : ProxyPlayerOutEventListener { override fun onEvent(event: PlayerEvent) { got += event } }

    @Test
    fun overAnAdPlayerForwardsReportsAndWrapsEachListenerOnce() {
        val proxy = ProxyPlayer(adPlayer)
        val surface = Surface(SurfaceTexture(0))
        proxy.load("u"); proxy.play(); proxy.pause(); proxy.seekTo(4.0); proxy.seekToTrackEnd(); proxy.enqueue("v", 1)
        proxy.dequeue(1); proxy.reset(); proxy.setVideoSurface(surface); proxy.clearVideoSurface(surface); proxy.release()
        // Each control reaches the AdPlayer once, in call order, with its arguments unchanged.
        assertEquals(listOf("load" to listOf("u"), "play" to listOf(), "pause" to listOf(), "seekTo" to listOf(4.0),
            "seekToTrackEnd" to listOf(), "enqueue" to listOf("v", 1), "dequeue" to listOf(1), "reset" to listOf(),
            "setVideoSurface" to listOf(surface), "clearVideoSurface" to listOf(surface), "release" to listOf()), calls)
        // AdSDK.applicationContext is global, so it is set before the readings below and cleared
        // at the end of the test, keeping it from other tests.
        AdSDK.applicationContext = RuntimeEnvironment.getApplication()
        assertEquals(31.2, proxy.currentTime, 0.0)
        assertEquals(30.0, proxy.duration, 0.0)
        // The capped playhead is the smaller of the two readings: a current time of 31.2 s against
        // a duration of 30 s gives 30.0.
        assertEquals(30.0, proxy.currentPlayHeadWithDurationCap, 0.0)
        // With status answering FAILED, isPlaying is false and the error type is PlaybackError.
        assertFalse(proxy.isPlaying)
        assertEquals(0.5f, proxy.volume)
        // The client string joins getName and getVersion as X/2.1, then appends the SDK's own name
        // and version after a space.
        assertEquals("X/2.1 it.lannono/4.0.8", proxy.clientUA)
        assertEquals(AdEvent.Type.State.PlaybackError, proxy.errorEventType)
        calls.clear()
        proxy.addListener(out)
        // Adding the same listener twice reaches the AdPlayer only once.
        proxy.addListener(out)
        assertEquals(listOf("addListener"), calls.map { it.first })
        // The AdPlayer receives a j object rather than out itself, and the test checks that an
        // event passed to it arrives at out unchanged.
        val wrapper = calls[0].second[0] as j
        wrapper.onEvent(PlayerEvent.Finished("u"))
        assertEquals(listOf(PlayerEvent.Finished("u")), got)
        proxy.removeListener(out)
        // Removal hands the AdPlayer an object equal to the one that addListener gave it.
        assertEquals("removeListener" to listOf(wrapper), calls[1])
        AdSDK.applicationContext = null
    }

    @Test
    fun overAMediaPlayerStateObservesItsEventsUntilReleased() {
        // extraBufferCapacity lets tryEmit succeed without suspending while the collector lags.
        // The flow has no replay, so a value emitted while nothing collects is dropped.
        val flow = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = 4)
        val proxy = ProxyPlayer(object : MediaPlayerState {
            override val playerStatusFlow = flow
            override val playerVolume = 0.8f
            override val currentDuration = 30.seconds
            override val currentPlayhead = 12.5.seconds
            override val playerState = listOf<PlayerState>()
            override val playerCapabilities = listOf<PlayerCapabilities>()
        })
        proxy.addListener(out)
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        // This first idle lets the proxy start collecting before anything is emitted, so
        // StartPlaying is not lost.
        idle()
        flow.tryEmit(PlayerEvent.StartPlaying("a")); idle()
        assertTrue(proxy.isPlaying)
        flow.tryEmit(PlayerEvent.Pause("a")); idle()
        assertFalse(proxy.isPlaying)
        // Until a Failed event arrives, the error type is Other.Error.
        assertEquals(AdEvent.Type.Other.Error, proxy.errorEventType)
        val failed = PlayerEvent.Failed("a", MediaPlayerState.PlayerError.GeneralError(Exception("x")))
        flow.tryEmit(failed); idle()
        // The last event is kept as the very instance that was emitted.
        assertSame(failed, proxy.lastState)
        assertEquals(AdEvent.Type.State.PlaybackError, proxy.errorEventType)
        assertEquals(listOf(PlayerEvent.StartPlaying("a"), PlayerEvent.Pause("a"), failed), got)
        // currentTime is the 12.5 s playhead, expressed as a number of seconds.
        assertEquals(12.5, proxy.currentTime, 0.0)
        assertEquals(0.8f, proxy.volume)
        // After release no further event is forwarded: got stays at three events and the flow has
        // no collector left.
        proxy.release(); idle()
        flow.tryEmit(PlayerEvent.Resume("a")); idle()
        assertEquals(3, got.size)
        assertEquals(0, flow.subscriptionCount.value)
    }
}
