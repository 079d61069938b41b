/*
 * Describes a media player's observable surface: lifecycle events arrive on a shared flow, each
 * tagged with a string id, while volume, duration, playhead, state and capabilities are read as
 * current values. Failures travel as events that wrap a categorized error around the underlying
 * exception.
 */
package com.obleno.common

import com.obleno.common.macro.PlayerCapabilities
import com.obleno.common.macro.PlayerState
import kotlinx.coroutines.flow.SharedFlow

interface MediaPlayerState {

    /**
     * Each subtype is a data class overriding id, so two events are equal only when their type, id
     * and any error match.
     */
    sealed class PlayerEvent(
        open val id: String
    ) {
        data class Loading(
            override val id: String
        ) : PlayerEvent(id)

        data class LoadingFinished(
            override val id: String
        ) : PlayerEvent(id)

        data class Failed(
            override val id: String,
            val error: PlayerError
        ) : PlayerEvent(id)

        data class Buffering(
            override val id: String
        ) : PlayerEvent(id)

        data class BufferingFinished(
            override val id: String
        ) : PlayerEvent(id)

        data class StartPlaying(
            override val id: String
        ) : PlayerEvent(id)

        data class Pause(
            override val id: String
        ) : PlayerEvent(id)

        data class Resume(
            override val id: String
        ) : PlayerEvent(id)

        data class Finished(
            override val id: String
        ) : PlayerEvent(id)

        /**
         * Unlike Failed, the error is optional and defaults to null, so a skip can be reported
         * with or without a cause.
         */
        data class SkipAd(
            override val id: String,
            val error: PlayerError? = null
        ) : PlayerEvent(id)
        
    }

    /**
     * Every category keeps the originating exception, so listeners can branch on the subtype and
     * still reach the raw cause.
     */
    sealed class PlayerError(
        open val error: Exception
    ) {
        data class GeneralError(
            override val error: Exception
        ) : PlayerError(error)
        data class FileNotFound(
            override val error: Exception
        ) : PlayerError(error)
        data class Timeout(
            override val error: Exception
        ) : PlayerError(error)
        data class MediaFileNotSupported(
            override val error: Exception
        ) : PlayerError(error)
        data class MediaFileDisplayError(
            override val error: Exception
        ) : PlayerError(error)
    }

    /**
     * Events are pushed here, whereas the properties below are read on demand.
     */
    val playerStatusFlow: SharedFlow<PlayerEvent>

    val playerVolume: Float

    val currentDuration: kotlin.time.Duration

    val currentPlayhead: kotlin.time.Duration

    val playerState: List<PlayerState>

    val playerCapabilities: List<PlayerCapabilities>
}
