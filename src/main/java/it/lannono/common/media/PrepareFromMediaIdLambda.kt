/*
 * Callback that ignores its Boolean argument. It finds mediaId in the service's media source, asks
 * the preparer for a playlist built around that item, has the service prepare that playlist, and
 * then publishes on the media session a playback state carrying the media id.
 */
package it.lannono.common.media

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import com.google.android.exoplayer2.C

class PrepareFromMediaIdLambda (private val musicService: MusicService, private val mediaId: String, private val preparer: MusicService.UampPlaybackPreparer, private val playWhenReady : Boolean) : (Boolean) -> Unit
{
    override fun invoke(value: Boolean) {
            val itemToPlay = musicService.mediaSource.find { item ->
                item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId
            }
            if (itemToPlay == null) {
                // When no item matches, the callback only logs. Nothing is prepared and the
                // session state stays as it was.
                Log.w("MusicService", "Content not found: MediaID=${mediaId}")
            } else {
                // The position becomes TIME_UNSET when the description has no extras or the extras
                // lack the key.
                val playbackStartPositionMs =
                    itemToPlay.description.extras?.getLong(
                        MEDIA_DESCRIPTION_EXTRAS_START_PLAYBACK_POSITION_MS,
                        C.TIME_UNSET
                    )
                        ?: C.TIME_UNSET

                musicService.preparePlaylist(
                    metadataList = preparer.buildPlaylist(itemToPlay),
                    itemToPlay = itemToPlay,
                    playWhenReady = playWhenReady,
                    playbackStartPositionMs = playbackStartPositionMs
                )


                    // This runs after preparePlaylist, and the state it sets carries only the
                    // media-id extra.
                    musicService.mediaSession.setPlaybackState(
                        PlaybackStateCompat.Builder()
                            .setExtras(Bundle().apply {
                                putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", mediaId)
                            })
                            .build())
            }
        }
    }
