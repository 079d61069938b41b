// Stand-in for the ad SDK's player interface, which an app's player implements to play ads.
package com.obleno.common

import android.view.Surface
import com.obleno.common.macro.PlayerCapabilities
import com.obleno.common.macro.PlayerState
import com.obleno.common.video.AdVideoState

interface AdPlayer {
    enum class Status { IDLE, BUFFERING, PLAYING, PAUSED, FINISHED, FAILED }

    interface Listener {
        fun onEvent(event: MediaPlayerState.PlayerEvent)
    }

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun status(): Status
    fun getName(): String
    fun getVersion(): String
    fun getCurrentTime(): Double
    fun getDuration(): Double
    fun getVolume(): Float
    fun getCacheAssetsHint(): Boolean
    fun getEnqueueEnabledHint(): Boolean
    fun isBufferingWhilePaused(): Boolean
    fun getPlayerCapabilities(): List<PlayerCapabilities>
    fun getPlayerState(): List<PlayerState>
    fun load(url: String)
    fun play()
    fun pause()
    fun seekTo(time: Double)
    fun seekToTrackEnd()
    fun enqueue(url: String, index: Int)
    fun dequeue(index: Int)
    fun reset()
    fun release()
    fun setVideoSurface(surface: Surface)
    fun clearVideoSurface(surface: Surface)
    fun setVideoState(videoState: AdVideoState)
}
