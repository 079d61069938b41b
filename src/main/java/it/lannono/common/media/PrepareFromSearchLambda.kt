/*
 * Callback that ignores its Boolean argument and searches the media source for the query, using
 * empty extras when none are given. If there are results, it prepares all of them, starting at the
 * first one, with no start position. If there are none, it does nothing.
 */
package it.lannono.common.media

import android.os.Bundle
import com.google.android.exoplayer2.C

class PrepareFromSearchLambda (private val musicService: MusicService, private val query: String, private val extras: Bundle?, private val playWhenReady : Boolean) : (Boolean) -> Unit
{
     override fun invoke(value: Boolean) {
                val metadataList = musicService.mediaSource.search(query, extras ?: Bundle.EMPTY)
                if (metadataList.isNotEmpty()) {
                    musicService.preparePlaylist(
                        metadataList = metadataList,
                        itemToPlay = metadataList[0],
                        playWhenReady = playWhenReady,
                        playbackStartPositionMs = C.TIME_UNSET
                    )
                }
            }
}
