package it.lannono.common.media.library

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import it.lannono.common.media.extensions.displaySubtitle
import it.lannono.common.media.extensions.flag
import it.lannono.common.media.extensions.title

private const val TAG = "MusicSource"

/**
 * States for [MusicSource].
 */
const val STATE_CREATED = 1
/**
 * Each state is a plain Int and is compared by value, so every constant must stay distinct.
 */
const val STATE_INITIALIZING = 2
const val STATE_INITIALIZED = 3
const val STATE_ERROR = 4

/**
 * A catalog of [MediaMetadataCompat] items, loaded once and then iterated, searched and extended.
 */
interface MusicSource : Iterable<MediaMetadataCompat> {
    suspend fun load()

    /**
     * Runs [performAction] with whether loading succeeded, now if loading has ended, else once it
     * ends. Returns true if it ran now.
     */
    fun whenReady(performAction: (Boolean) -> Unit): Boolean

    fun search(query: String, extras: Bundle): List<MediaMetadataCompat>

    fun add(item: MediaMetadataCompat)
}

abstract class AbstractMusicSource : MusicSource {
    private val onReadyListeners = mutableListOf<(Boolean) -> Unit>()

    var state: Int = STATE_CREATED
        set(value) {
            val listeners = synchronized(onReadyListeners) {
                field = value
                if (value != STATE_INITIALIZED && value != STATE_ERROR) return
                onReadyListeners.toList().also { onReadyListeners.clear() }
            }
            listeners.forEach { it(value == STATE_INITIALIZED) }
        }

    override fun whenReady(performAction: (Boolean) -> Unit): Boolean {
        synchronized(onReadyListeners) {
            if (state == STATE_CREATED || state == STATE_INITIALIZING) {
                onReadyListeners += performAction
                return false
            }
        }
        performAction(state == STATE_INITIALIZED)
        return true
    }

    // Playable items whose title or subtitle holds the query, ignoring case.
    override fun search(query: String, extras: Bundle): List<MediaMetadataCompat> = filter {
        it.flag == MediaItem.FLAG_PLAYABLE &&
            (it.title?.contains(query, true) == true || it.displaySubtitle?.contains(query, true) == true)
    }
}
