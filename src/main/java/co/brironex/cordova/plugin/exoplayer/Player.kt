/*
 * Wraps one ExoPlayer and its PlayerView, which is added at the bottom of the activity's content.
 * The player is used both by the Cordova plugin and, through the AdPlayer interface, by ad
 * playback. ExoPlayer callbacks arrive on this object, which turns them into an AdPlayer.Status
 * and into PlayerEvents sent to each registered listener. The expected order is load, then play. A
 * seekTo made before the first READY state is held and applied on READY. close releases the
 * ExoPlayer, which cannot play again after that.
 */
package co.brironex.cordova.plugin.exoplayer

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.Surface
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerLibraryInfo
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.ui.PlayerView
import com.obleno.common.AdPlayer
import com.obleno.common.MediaPlayerState.PlayerError
import com.obleno.common.MediaPlayerState.PlayerEvent
import com.obleno.common.macro.PlayerCapabilities
import com.obleno.common.macro.PlayerState
import com.obleno.common.video.AdVideoState
import it.lannono.R
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaWebView
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import com.google.android.exoplayer2.Player as Exo

/**
 * The app's ExoPlayer, shown in the app's player layouts. It is also the ad SDK's AdPlayer: ads and
 * podcasts play on it, and its events go to the listeners added to it. Times are in seconds, except
 * getCurrentPosition and seekBy (ms).
 */
class Player(
    configuration: Configuration,
    activity: Activity,
    callbackContext: CallbackContext,
    webView: CordovaWebView,
    context: Context
) : AdPlayer, Exo.Listener {
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()
    /**
     * Inflated without a parent. init attaches it to the activity at full width and content
     * height, with bottom gravity.
     */
    val view = activity.layoutInflater.inflate(R.layout.exo_simple_player_view, null) as PlayerView
    /**
     * Copy-on-write, so emit iterates a snapshot and a listener may add or remove listeners from
     * inside onEvent. addIfAbsent keeps each listener only once.
     */
    private val listeners = CopyOnWriteArrayList<AdPlayer.Listener>()
    private var status = AdPlayer.Status.IDLE
    private var url = ""
    /**
     * False after each load until playback first starts, so the first start emits StartPlaying and
     * later ones emit Resume.
     */
    private var started = false
    /**
     * Set true on READY and not cleared by load. While it is false, seekTo stores its target in
     * pendingSeekMs, and only the latest target is kept.
     */
    private var readyToSeek = false
    private var pendingSeekMs: Long? = null
    /**
     * Set only through setSource and independent of the url passed to load.
     */
    private var sourceUrl: String? = null
    val source: String? get() = sourceUrl

    init {
        exoPlayer.addListener(this)
        view.player = exoPlayer
        // The layout must contain both title views, since the !! throws otherwise.
        view.findViewById<TextView>(R.id.exo_title)!!.text = configuration.title
        view.findViewById<TextView>(R.id.exo_subtitle)!!.text = configuration.subtitle
        activity.addContentView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setSource(url: String) { sourceUrl = url }
    fun setStatus(status: AdPlayer.Status) { this.status = status }
    fun setReadyToSeek(ready: Boolean) { readyToSeek = ready }
    fun getCurrentPosition(): Long = exoPlayer.currentPosition
    /**
     * Decides by playWhenReady, not isPlaying, so a player that is buffering with play requested
     * counts as playing and gets paused.
     */
    fun playPause() = if (exoPlayer.playWhenReady) pause() else play()
    fun stop() = exoPlayer.stop()
    fun hideController() = view.hideController()
    fun playbackRate(rate: Float) = exoPlayer.setPlaybackSpeed(rate)

    fun subTitleOff() {
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    }

    fun seekBy(ms: Long): JSONObject {
        // A relative seek in ms whose result reports whole seconds. At 1000 ms, seekBy(500) moves
        // to 1500 and returns pos 1.
        exoPlayer.seekTo(exoPlayer.currentPosition + ms)
        return JSONObject().put("pos", exoPlayer.currentPosition / 1000)
    }

    fun close() {
        exoPlayer.release()
        (view.parent as? ViewGroup)?.removeView(view)
        status = AdPlayer.Status.IDLE
    }

    override fun load(url: String) {
        this.url = url
        // Cleared so that the first start of this url emits StartPlaying. Loading is emitted
        // before prepare, so it comes ahead of the Buffering event that prepare leads to.
        started = false
        emit(PlayerEvent.Loading(url))
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
    }

    override fun play() {
        // After stop, or before any prepare, the player is IDLE and would not start without being
        // prepared again.
        if (exoPlayer.playbackState == Exo.STATE_IDLE) exoPlayer.prepare()
        exoPlayer.play()
    }
    override fun pause() = exoPlayer.pause()

    override fun seekTo(time: Double) {
        // Converts seconds to ms with truncation: 9.0 gives 9000 and 1.2345 gives 1234.
        val ms = (time * 1000).toLong()
        if (readyToSeek) exoPlayer.seekTo(ms) else pendingSeekMs = ms
    }

    override fun seekToTrackEnd() = exoPlayer.seekTo(exoPlayer.duration)
    override fun enqueue(url: String, index: Int) = exoPlayer.addMediaItem(index, MediaItem.fromUri(url))
    override fun dequeue(index: Int) = exoPlayer.removeMediaItem(index)
    override fun reset() = exoPlayer.clearMediaItems()
    override fun release() = close()
    override fun setVideoSurface(surface: Surface) = exoPlayer.setVideoSurface(surface)
    override fun clearVideoSurface(surface: Surface) = exoPlayer.clearVideoSurface(surface)
    override fun setVideoState(videoState: AdVideoState) {}
    override fun status() = status
    override fun getName() = "ExoPlayer"
    override fun getVersion(): String = ExoPlayerLibraryInfo.VERSION
    override fun getCurrentTime() = exoPlayer.currentPosition / 1000.0
    /**
     * C.TIME_UNSET, used while the duration is unknown, is reported as 0.0. Otherwise ms become
     * seconds, so 2085 ms gives 2.085.
     */
    override fun getDuration() = if (exoPlayer.duration == C.TIME_UNSET) 0.0 else exoPlayer.duration / 1000.0
    override fun getVolume() = exoPlayer.volume
    override fun getCacheAssetsHint() = false
    override fun getEnqueueEnabledHint() = true
    override fun isBufferingWhilePaused() = exoPlayer.playbackState == Exo.STATE_BUFFERING && !exoPlayer.playWhenReady
    override fun getPlayerCapabilities() = emptyList<PlayerCapabilities>()
    override fun getPlayerState() = emptyList<PlayerState>()
    override fun addListener(listener: AdPlayer.Listener) { listeners.addIfAbsent(listener) }
    override fun removeListener(listener: AdPlayer.Listener) { listeners.remove(listener) }

    override fun onPlaybackStateChanged(state: Int) {
        // IDLE changes nothing here, and status keeps its last value until close or setStatus.
        when (state) {
            Exo.STATE_BUFFERING -> { status = AdPlayer.Status.BUFFERING; emit(PlayerEvent.Buffering(url)) }
            Exo.STATE_READY -> {
                readyToSeek = true
                // When READY with playback running, onIsPlayingChanged sets PLAYING instead.
                if (!exoPlayer.isPlaying) status = AdPlayer.Status.PAUSED
                // A seek held by seekTo is applied once and then dropped.
                pendingSeekMs?.let { exoPlayer.seekTo(it) }
                pendingSeekMs = null
            }
            Exo.STATE_ENDED -> { status = AdPlayer.Status.FINISHED; emit(PlayerEvent.Finished(url)) }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            status = AdPlayer.Status.PLAYING
            emit(if (started) PlayerEvent.Resume(url) else PlayerEvent.StartPlaying(url))
            started = true
        } else if (exoPlayer.playbackState == Exo.STATE_READY) {
            status = AdPlayer.Status.PAUSED
            emit(PlayerEvent.Pause(url))
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        status = AdPlayer.Status.FAILED
        emit(PlayerEvent.Failed(url, PlayerError.GeneralError(error)))
    }

    private fun emit(event: PlayerEvent) = listeners.forEach { it.onEvent(event) }
}
