/*
 * Presents either an AdPlayer or a MediaPlayerState to the ad SDK through one set of members.
 * Playback commands go only to the AdPlayer and do nothing without one, while time, duration,
 * volume, capabilities and state fall back to the MediaPlayerState. With a MediaPlayerState, the
 * constructor launches a coroutine that collects its status flow, records the last event, tracks
 * whether it is playing, and forwards each event to the registered listener wrappers. release
 * cancels that coroutine, or releases the AdPlayer otherwise.
 */
package com.ad.core

import android.content.Context
import android.view.Surface

import com.ad.core.adBaseManager.AdEvent
import com.obleno.common.AdPlayer
import com.obleno.common.MediaPlayerState
import com.obleno.common.Utils
import com.obleno.common.macro.PlayerCapabilities
import com.obleno.common.macro.PlayerState
import com.obleno.common.video.AdVideoState
import com.obleno.core.a.i
import com.obleno.core.a.j
import com.google.android.gms.common.util.VisibleForTesting

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ProxyPlayer {
    internal val adPlayer: AdPlayer?
    internal val mediaPlayerState: MediaPlayerState?

    constructor(adPlayer: AdPlayer, coroutineDispatcher: CoroutineDispatcher = Dispatchers.Main) :
            this(adPlayer, null, coroutineDispatcher)
    constructor(mediaPlayerState: MediaPlayerState, coroutineDispatcher: CoroutineDispatcher = Dispatchers.Main) :
            this(null, mediaPlayerState, coroutineDispatcher)
    /**
     * Property initializers, including job = null, run before this body, so the job launched here
     * is kept. The coroutine starts only for a MediaPlayerState and, through the other
     * constructors, by default on the main dispatcher.
     */
    constructor(
        adPlayer: AdPlayer?,
        mediaPlayerState: MediaPlayerState?,
        dispatcher: CoroutineDispatcher
    ) {
        this.adPlayer = adPlayer
        this.mediaPlayerState = mediaPlayerState
        if (mediaPlayerState != null) {
            job = CoroutineScope(dispatcher).launch {
                registerPlayerObserver()
            }
        }
    }

    @VisibleForTesting
    internal var lastState: MediaPlayerState.PlayerEvent? = null
    @VisibleForTesting
    internal val proxyListeners = CopyOnWriteArrayList<j>()

    private val playingFlag = AtomicBoolean(false)
    /**
     * Random for each instance and passed into every wrapper that addListener creates.
     */
    val instanceId = UUID.randomUUID().toString()

    val cacheAssetsHint: Boolean
        get() = adPlayer?.getCacheAssetsHint() ?: false

    /**
     * Example with no AdPlayer and package pkg at version 1.2: "mediaPlayerStatePlayer/1.2
     * pkg/1.2". Without an application context, both the package and version become unknown.
     */
    val clientUA: String
        get() {
            val packageName = AdSDK.applicationContext?.packageName ?: "unknown"
            val packVersion = AdSDK.applicationContext?.let { Utils.getPackageVersionName(it) } ?: "unknown"
            return (adPlayer?.getName() ?: "mediaPlayerStatePlayer") +
                    "/" + (adPlayer?.getVersion()?: packVersion) +
                    " " + packageName +
                    "/" + packVersion
        }

    // Cap playhead to stay within the player's duration
    val currentPlayHeadWithDurationCap: Double
        get() {
            // The guard also avoids coerceIn's exception on an empty range when duration is
            // negative. For example, duration 120 with time 130 gives 120, and time -3 gives 0.
            val duration = duration
            return if (duration <= 0) 0.0 else currentTime.coerceIn(0.0..duration)
        }

    val currentTime: Double
        get() {
            return if (mediaPlayerState != null)
                // Value in seconds
                mediaPlayerState.currentPlayhead.inWholeMilliseconds.toDouble() / 1000
            else
                adPlayer?.getCurrentTime() ?: 0.0
        }

    val duration: Double
        get() {
            // A non-null AdPlayer duration wins. Otherwise the state's duration is given in
            // seconds, e.g. 2500 ms gives 2.5, and with neither the result is 0.0.
            adPlayer?.getDuration()?.let {
                return it
            }
            return  mediaPlayerState?. let{
                // Value in seconds
                mediaPlayerState.currentDuration.inWholeMilliseconds.toDouble() / 1000
            } ?: return 0.0
        }

    val enqueueEnabledHint: Boolean
        get() = adPlayer?.getEnqueueEnabledHint() ?: true

    /**
     * Failure from either source maps to PlaybackError. lastState changes only while the observer
     * coroutine runs.
     */
    val errorEventType: AdEvent.Type
        get() {
            if (adPlayer?.status() == AdPlayer.Status.FAILED) {
                return AdEvent.Type.State.PlaybackError
            }
            if (lastState is MediaPlayerState.PlayerEvent.Failed){
                return AdEvent.Type.State.PlaybackError
            }
            return AdEvent.Type.Other.Error
        }

    val isBufferingWhilePaused: Boolean
        get() = adPlayer?.isBufferingWhilePaused() ?: false

    /**
     * With a MediaPlayerState this stays false until a StartPlaying or Resume event has been
     * collected.
     */
    val isPlaying: Boolean
        get() = if (mediaPlayerState != null) playingFlag.get() else adPlayer?.status() == AdPlayer.Status.PLAYING

    val playerCapabilities: List<PlayerCapabilities>?
        get() = adPlayer?.getPlayerCapabilities() ?: mediaPlayerState?.playerCapabilities

    val playerState: List<PlayerState>?
        get() = adPlayer?.getPlayerState() ?: mediaPlayerState?.playerState

    val volume: Float
        get() = adPlayer?.getVolume() ?: mediaPlayerState?.playerVolume ?: 0f
    private var job: Job? = null

    /**
     * The wrapper goes into proxyListeners, which processPlayerEvents walks, and onto the AdPlayer
     * when there is one, so events from either player kind reach it.
     */
    fun addListener(listener: ProxyPlayerOutEventListener, forUrl: List<String> = listOf()) {
        // We don't allow the same listener to be added twice
        proxyListeners.find { it.a == listener }?.let {
            return
        }
        // Make sure to pass the right type identifier for this proxy listener
        val type = if (mediaPlayerState != null) i.MEDIA_PLAYER_STATE else i.AD_PLAYER
        // Wrap the listener so that it can be registered with the AdPlayer
        val proxyListener = j(listener, type, forUrl, instanceId)
        proxyListeners.add(proxyListener)
        adPlayer?.addListener(proxyListener)
    }

    fun clearVideoSurface(surface: Surface) {
        adPlayer?.clearVideoSurface(surface)
    }
    fun dequeue(indx: Int) {
        adPlayer?.dequeue(indx)
    }
    // Forwards the events of the observed MediaPlayerState
    private suspend fun registerPlayerObserver() {
        // collect suspends while the flow emits, until release cancels the job. lastState is set
        // before forwarding, so errorEventType already sees the event.
        mediaPlayerState?.playerStatusFlow?.collect { event ->
            lastState = event
            processPlayerEvents(event)
        }
    }
    /**
     * Only StartPlaying, Resume and Pause change playingFlag; other events, including Failed,
     * leave it as it is.
     */
    private fun processPlayerEvents(event: MediaPlayerState.PlayerEvent) {
        when (event) {
            is MediaPlayerState.PlayerEvent.StartPlaying, is MediaPlayerState.PlayerEvent.Resume -> playingFlag.set(true)
            is MediaPlayerState.PlayerEvent.Pause -> playingFlag.set(false)
            else -> {}
        }
        // CopyOnWriteArrayList lets listeners be added or removed while this loop runs, without a
        // ConcurrentModificationException.
        proxyListeners.forEach { it.processPlayerEvents(event) }
    }
    fun enqueue(s: String, indx: Int ) {
        adPlayer?.enqueue(s, indx)
    }
    /**
     * Like the other commands here, this forwards only to the AdPlayer and does nothing for a
     * MediaPlayerState.
     */
    fun load(s: String) {
        adPlayer?.load(s)
    }
    fun pause() {
        adPlayer?.pause()
    }
    fun play() {
        adPlayer?.play()
    }
    /**
     * The MediaPlayerState itself is not released; it is simply no longer observed.
     */
    fun release() {
        if (mediaPlayerState != null) {
            // Stop observing the player's events
            job?.cancel()
        } else {
            adPlayer?.release()
        }
    }
    fun removeListener(listener: ProxyPlayerOutEventListener) {
        // An unregistered listener gives index -1 and is ignored. Otherwise its wrapper is removed
        // from both the list and the AdPlayer.
        proxyListeners.indexOfFirst { it.a == listener }.let {
            if (it != -1) {
                val proxyListener = proxyListeners.removeAt(it)
                adPlayer?.removeListener(proxyListener)
            }
        }
    }
    fun reset() {
        adPlayer?.reset()
    }
    fun seekTo(currentTime: Double) {
        adPlayer?.seekTo(currentTime)
    }
    fun seekToTrackEnd() {
        adPlayer?.seekToTrackEnd()
    }
    fun setVideoState(videoState: AdVideoState) {
        adPlayer?.setVideoState(videoState)
    }
    fun setVideoSurface(surface: Surface) {
        adPlayer?.setVideoSurface(surface)
    }
}
