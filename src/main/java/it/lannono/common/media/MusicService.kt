/*
 * Runs a media browser service. On create it initializes two Firebase apps, opens an active media
 * session whose callback drives one ExoPlayer, and starts loading the JSON catalog on the main
 * dispatcher. Browse requests and play or prepare requests both go through mediaSource.whenReady
 * and are tied to the catalog load. preparePlaylist loads a list of metadata into the player and
 * keeps that same list for the player listener. After each batch of player events, the listener
 * publishes state, position and the current item's metadata on the session. onDestroy stops the
 * loading and releases the session and the player.
 */
package it.lannono.common.media

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem as PlayerItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import it.lannono.common.R
import it.lannono.common.media.extensions.album
import it.lannono.common.media.extensions.flag
import it.lannono.common.media.extensions.mediaUri
import it.lannono.common.media.extensions.title
import it.lannono.common.media.library.BrowseTree
import it.lannono.common.media.library.JsonSource
import it.lannono.common.media.library.MEDIA_SEARCH_SUPPORTED
import it.lannono.common.media.library.UAMP_BROWSABLE_ROOT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

const val MEDIA_DESCRIPTION_EXTRAS_START_PLAYBACK_POSITION_MS = "playback_start_position_ms"
/**
 * The media id of the item that createReconnectMediaItem returns.
 */
const val UAMP_RECONNECT_ID = "__RECONNECT__"

/**
 * The media browser service that Android Auto binds: it browses the radio's catalog and plays the
 * chosen items with an ExoPlayer driven by the media session.
 */
class MusicService : MediaBrowserServiceCompat() {

    /**
     * Set in onCreate, so reading any of these three before it throws.
     */
    lateinit var mediaSource: JsonSource
    lateinit var mediaSession: MediaSessionCompat
    lateinit var player: ExoPlayer

    // Built on first use, once the catalog has loaded, so that it sees the signed-in user.
    val browseTree: BrowseTree by lazy { BrowseTree(applicationContext, mediaSource) }

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, and onDestroy cancels
     * the scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val playbackPreparer = UampPlaybackPreparer()
    /**
     * Index-aligned with the player's media items, since PlayerEventListener reads it with the
     * player's current item index.
     */
    private var currentPlaylistItems: List<MediaMetadataCompat> = emptyList()

    override fun onCreate() {
        super.onCreate()
        // Both the default app and the "standard" app are built from the same options, and neither
        // is created when the resources hold no Firebase options. The name check keeps an app name
        // from being initialized twice, which FirebaseApp rejects.
        FirebaseOptions.fromResource(this)?.let { options ->
            val apps = FirebaseApp.getApps(this).map { it.name }
            if (FirebaseApp.DEFAULT_APP_NAME !in apps) FirebaseApp.initializeApp(this, options)
            if ("standard" !in apps) FirebaseApp.initializeApp(this, options, "standard")
        }
        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setCallback(SessionCallback())
            isActive = true
        }
        // Browsers connect to the session through this token.
        sessionToken = mediaSession.sessionToken
        player = ExoPlayer.Builder(this).build().apply { addListener(PlayerEventListener()) }
        mediaSource = JsonSource(Uri.EMPTY)
        serviceScope.launch { mediaSource.load() }
    }

    override fun onDestroy() {
        // Cancelled first so the catalog load cannot continue after the session and player are
        // gone.
        serviceScope.cancel()
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    /**
     * Every caller gets the same root, and the extras advertise search support.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        BrowserRoot(UAMP_BROWSABLE_ROOT, Bundle().apply { putBoolean(MEDIA_SEARCH_SUPPORTED, true) })

    override fun onLoadChildren(parentId: String, result: Result<List<MediaItem>>) {
        // When whenReady returns false, the result is detached, so the LoadChildrenResultsSent
        // passed in can send it after this method returns.
        if (!mediaSource.whenReady(LoadChildrenResultsSent(parentId, this, result))) result.detach()
    }

    // The item a browser gets in place of a node when the catalog could not be loaded.
    fun createReconnectMediaItem() = MediaItem(
        MediaDescriptionCompat.Builder().setMediaId(UAMP_RECONNECT_ID).setTitle(getString(R.string.generic_error)).build(),
        MediaItem.FLAG_PLAYABLE
    )

    fun preparePlaylist(metadataList: List<MediaMetadataCompat>, itemToPlay: MediaMetadataCompat?, playWhenReady: Boolean, playbackStartPositionMs: Long) {
        // Assigned before the player changes, so the listener's index lookup matches the new
        // items.
        currentPlaylistItems = metadataList
        player.playWhenReady = playWhenReady
        player.stop()
        // indexOf gives -1 when itemToPlay is null or not in the list, and maxOf then starts at
        // the first item. With itemToPlay third in the list, playback starts at index 2, at
        // playbackStartPositionMs.
        player.setMediaItems(metadataList.map {
            PlayerItem.Builder().setMediaId(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)).setUri(it.mediaUri)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(it.title).build()).build()
        }, maxOf(0, metadataList.indexOf(itemToPlay)), playbackStartPositionMs)
        // Begins loading, and playback starts once ready only if playWhenReady was set true.
        player.prepare()
    }

    /**
     * Filters the whole catalog on every call. When two playable items of the album share a media
     * id, the first one met is kept.
     */
    inner class UampPlaybackPreparer {
        // The playable items of the item's album, once each, by track number.
        fun buildPlaylist(item: MediaMetadataCompat): List<MediaMetadataCompat> =
            mediaSource.filter { it.album == item.album && it.flag == MediaItem.FLAG_PLAYABLE }
                .distinctBy { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) }
                .sortedWith(TrackNumberComparator())
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        /**
         * Play and prepare requests share one path that differs only in playWhenReady. The search
         * extras are passed on, while the media id extras are not used.
         */
        override fun onPrepareFromMediaId(mediaId: String, extras: Bundle?) = prepareFromMediaId(mediaId, false)
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) = prepareFromMediaId(mediaId, true)
        override fun onPrepareFromSearch(query: String, extras: Bundle?) = prepareFromSearch(query, extras, false)
        override fun onPlayFromSearch(query: String, extras: Bundle?) = prepareFromSearch(query, extras, true)
        override fun onPlay() = player.play()
        override fun onPause() = player.pause()
        override fun onSeekTo(pos: Long) = player.seekTo(pos)
        override fun onStop() = player.stop()

        private fun prepareFromMediaId(mediaId: String, playWhenReady: Boolean) {
            mediaSource.whenReady(PrepareFromMediaIdLambda(this@MusicService, mediaId, playbackPreparer, playWhenReady))
        }

        private fun prepareFromSearch(query: String, extras: Bundle?, playWhenReady: Boolean) {
            mediaSource.whenReady(PrepareFromSearchLambda(this@MusicService, query, extras, playWhenReady))
        }
    }

    // Publishes the player's state and current item on the session; the state's extras name the item.
    private inner class PlayerEventListener : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Checked in this order: BUFFERING first, then IDLE or ENDED as STOPPED, then
            // playWhenReady. So READY with playWhenReady true is PLAYING, and with false it is
            // PAUSED.
            val state = when {
                player.playbackState == Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
                player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
                player.playWhenReady -> PlaybackStateCompat.STATE_PLAYING
                else -> PlaybackStateCompat.STATE_PAUSED
            }
            // Speed is always reported as 1 and the actions as PLAYBACK_ACTIONS. The extras carry
            // the current media id, which is null when there is no item.
            mediaSession.setPlaybackState(PlaybackStateCompat.Builder()
                .setState(state, player.currentPosition, 1f)
                .setActions(PLAYBACK_ACTIONS)
                .setExtras(Bundle().apply { putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", player.currentMediaItem?.mediaId) })
                .build())
            // getOrNull skips the metadata update when currentPlaylistItems has no entry at the
            // player's index, for example when it is empty.
            currentPlaylistItems.getOrNull(player.currentMediaItemIndex)?.let { mediaSession.setMetadata(it) }
        }
    }
}

/**
 * The actions the session advertises to controllers on every state update.
 */
private const val PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_STOP or
    PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
    PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
