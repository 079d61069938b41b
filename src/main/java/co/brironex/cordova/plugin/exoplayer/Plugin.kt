/*
 * Connects Cordova JavaScript calls to a native Player and an ad SDK. execute dispatches each
 * action, and initialize must run first: it builds the Player, the ad dialog from the
 * companion_banner layout and the podcast ad manager, and player calls are posted to the
 * activity's UI thread. setStream loads and plays a URL, then requests ads, and handleResponse
 * either plays them through AdManager in the dialog or resumes content directly or through the
 * podcast manager. Module-level variables share the dialog, views, ad flags and countdown state
 * between execute, the timer helpers and the SDK listeners, and adPlaying makes seekTo wait for an
 * ad break to end.
 */
package co.brironex.cordova.plugin.exoplayer

import android.app.AlertDialog
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdBaseManagerListener
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.companion.AdCompanionView
import com.ad.core.podcast.AdPodcastManager
import com.ad.core.video.AdVideoPlayState
import com.ad.core.video.AdVideoView
import com.obleno.common.AdPlayer
import com.obleno.core.podcast.OblenoAdPodcastManager
import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.InteractivityListener
import com.obleno.sdk.OblenoSDK
import it.lannono.R
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Ad server address that setStream passes to each AdRequestConnection. It is dereferenced with !!,
 * so it must be assigned before the first stream, which initialize does.
 */
var SERVER_URL: String? = null
private var USER_AGENT: String? = null

/**
 * These are lateinit, so reading one before initialize's UI runnable assigns it throws
 * UninitializedPropertyAccessException. setStream pairs ZONE_ID with SERVER_URL for each ad
 * request.
 */
lateinit var ZONE_ID: String
lateinit var VIDEO_ZONE_ID: String

/**
 * Becomes true when handleResponse starts AdManager ads or a podcast ad break starts, and stays
 * true until an ad break end, skip, all-ads-completed or ad manager error clears it. seekTo waits
 * on it and getCurrentPosition reports it.
 */
var adPlaying = false
/**
 * Only adManagerListener writes this, as ReadyForPlay, DidStartPlaying, DidResumePlaying,
 * DidPausePlaying and AllAdsCompleted events arrive.
 */
var adManagerState: AdManagerState = AdManagerState.Unknown
/**
 * Holds the AdManager from the latest ad response that passed handleResponse's check.
 * handleResponse configures it there with the Player and adManagerListener.
 */
var adManager: AdManager? = null
/**
 * A new connection replaces this on every setStream, and its requestAds result goes to
 * handleResponse.
 */
private var adRequestConnection: AdRequestConnection? = null
/**
 * Created in initialize around the Player and podcastListener. The resume paths hand it the URLs
 * they do not load directly, calling stop before each play.
 */
lateinit var adPodcastManager: OblenoAdPodcastManager

/**
 * Holds the inflated companion_banner layout. initialize takes the companion view, video view,
 * image view and progress bar from it and wraps it in the dialog.
 */
private var customView :View? = null
private var dlgB : AlertDialog.Builder? = null
/**
 * The ad dialog is shown by handleResponse for AdManager ads and by adBaseListener for ads with a
 * companion. Ad end, skip, failure and error handlers dismiss it, and each of them checks
 * isShowing first.
 */
lateinit var dlg : AlertDialog

/**
 * videoView shows AdManager video ads and is hidden again when the dialog closes after them.
 * advImageView is hidden while a video ad or a displayed companion is on screen, and most dialog
 * closes show it again.
 */
lateinit var videoView : AdVideoView
lateinit var advImageView : ImageView

/**
 * Counts up through an ad's duration: max is the duration, and progressBarTimer advances it once
 * per second.
 */
lateinit var progressBar: SeekBar
var liveAutoPlay = false
/**
 * Countdown state shared by the four timer helpers. isPaused blocks tick updates, remainingTime
 * keeps the milliseconds left at the last tick for resume, and countDownTimer is the running
 * timer.
 */
var isPaused = false
var remainingTime: Long = 0
var countDownTimer: CountDownTimer? = null
/**
 * adBaseListener and adManagerListener reassign this for each ad whose duration is known. It is
 * cancelled when adBaseListener closes the dialog for an ad without a companion.
 */
lateinit var progressBarTimer: CountDownTimer

class Plugin: CordovaPlugin() {
    /**
     * Null until initialize's UI runnable runs. Every player action checks it and returns false
     * while it is null, and onDestroy closes it.
     */
    var player: Player? = null
    /**
     * type and url come from the latest setStream. handleResponse and the ad listeners reread them
     * to choose how to resume content, and being lateinit they throw if read before any setStream.
     */
    private lateinit var type:String
    private lateinit var url:String

    /**
     * Returns true when an action is accepted, even though most results are sent later from a
     * UI-thread runnable. It returns false when the player is missing, the action is unknown,
     * timer_stop ran, or a synchronous step threw. The catch covers only code run directly here,
     * such as argument parsing and casts, not the posted runnables.
     */
    @Throws(JSONException::class)
    override fun execute(
        action: String,
        data: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {
        try {

            when (action) {

                "playPause" -> {
                        if (player == null) {
                            return false
                        } else {
                            // Player calls run on the UI thread, so each one is posted there and
                            // the callback is answered from the same runnable.
                            cordova.activity.runOnUiThread {
                                player!!.playPause()
                                CallbackResponse(callbackContext).send(
                                    PluginResult.Status.NO_RESULT,
                                    true
                                )
                            }
                        }
                    }

                "getCurrentPosition" -> {
                    if (player == null) {
                        return false
                    } else {
                        cordova.activity.runOnUiThread {
                            val pos = player!!.getCurrentPosition()
                            val dur = player!!.getDuration()
                            val status = player!!.status()
                            val res = JSONObject()
                            res.put("adPlaying", adPlaying)
                            // pos is sent divided by 1000 while dur is sent unscaled, and
                            // adPlaying lets the page tell ad playback from content.
                            res.put("pos", pos/1000)
                            res.put("dur", dur)
                            res.put("status", status)
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.OK,
                                res, true
                            )
                        }
                    }
                }
                "seekBy" -> {
                    if (player == null) {
                        return false
                    } else {
                        // A missing or non-numeric argument defaults to 0, and seekBy's return
                        // value is sent back as it is.
                        val time = data.optLong(0, 0)
                        cordova.activity.runOnUiThread {
                            val res = player!!.seekBy(time)
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.OK,
                                res, true
                            )
                        }
                    }
                }
                "seekTo" -> {
                    if (player == null) {
                        return false
                    } else {
                        // optDouble yields NaN when the argument is missing or not a number, and
                        // that NaN is passed to seekTo.
                        val pos:Double = data.optDouble(0)
                        // Without an ad the seek runs at once. During an ad the Handler checks
                        // adPlaying right away and then every 500 ms, and seeks once the break has
                        // ended. For example, an ad ending 1.2 s after the call is noticed at the
                        // check near 1.5 s.
                        if(adPlaying == false){
                            cordova.activity.runOnUiThread {
                                player!!.seekTo(pos)
                            }
                        }else{
                            // Wait until the ad has finished before seeking
                            val handler = Handler()
                            handler.post(object : Runnable {
                                override fun run() {
                                    if (adPlaying == false) {
                                        // Drops any repost still queued for this runnable before
                                        // the final seek, so the polling stops.
                                        handler.removeCallbacks(this)
                                        cordova.activity.runOnUiThread {
                                            player!!.seekTo(pos)
                                            CallbackResponse(callbackContext).send(
                                                PluginResult.Status.NO_RESULT,
                                                true
                                            )
                                        }
                                    } else {
                                        handler.postDelayed(this, 500)
                                    }
                                }
                            })
                        }
                    }
                }
                "subTitleOff" -> {
                    if (player == null) {
                        return false
                    } else {
                        cordova.activity.runOnUiThread {
                            player!!.subTitleOff()
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.NO_RESULT,
                                true
                            )
                        }
                    }
                }
                "hideController" -> {
                    if (player == null) {
                        return false
                    } else {
                        cordova.activity.runOnUiThread {
                            player!!.hideController()
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.NO_RESULT,
                                true
                            )
                        }
                    }
                }

                "timer_pause" -> {
                    Log.i("timer_pause", "timer_pause")
                    // Cancels the countdown and answers success at once. remainingTime keeps the
                    // last tick's value for a timer_start with 0.
                    pauseCountdown(callbackContext)
                }
                "timer_start" -> {
                    Log.i("timer_start", "timer_start")
                    // An argument of 0 resumes from remainingTime. Any other value is cast to Int
                    // as seconds, and a JSON number that is not an Int makes the cast throw, which
                    // the catch reports as JSON_EXCEPTION.
                    if (data.get(0) == 0) {
                        resumeCountdown(callbackContext)
                    } else {
                        startCountdown((data.get(0) as Int), callbackContext)
                    }
                }

                "play" -> {
                    if (player == null) {
                        return false
                    } else {

                        cordova.activity.runOnUiThread {
                            player!!.play()
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.NO_RESULT,
                                true
                            )
                        }
                    }
                }
                "stop" -> {
                    if (player == null) {
                        return false
                    } else {

                        cordova.activity.runOnUiThread {
                            player!!.stop()
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.NO_RESULT,
                                true
                            )
                        }
                    }
                }

                "getDuration" -> {
                    if (player == null) {
                        return false
                    } else {
                        cordova.activity.runOnUiThread {
                            val dur = player!!.getDuration()
                            val res = JSONObject()
                            res.put("dur", dur)
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.OK,
                                res, true
                            )
                        }
                    }
                }

                "close" -> {
                    if (player == null) {
                        return false
                    } else {
                        cordova.activity.runOnUiThread {
                            player!!.close()
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.OK,
                                false
                            )
                        }
                    }
                }
                "pause" -> {
                    if (player == null) {
                        return false
                    } else {

                        cordova.activity.runOnUiThread {
                            player!!.pause()
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.NO_RESULT,
                                true
                            )
                        }
                    }
                }

                "setStream" -> {
                    if (player == null) {
                        return false
                    } else {

                        // A missing object or key, or a non-string value, throws here and is
                        // reported through the catch as JSON_EXCEPTION before anything is loaded.
                        val param: JSONObject? = data.optJSONObject(0)
                        url = param?.get("url") as String
                        type = (param?.get("type") as String)

                        player!!.setReadyToSeek(false)
                        cordova.activity.runOnUiThread {
                            // Content starts right away and the ad request follows in the same
                            // runnable. handleResponse may later replace this playback with ads or
                            // hand the URL to the podcast manager.
                            player!!.load(url)
                            player!!.play()
                    // Only a live stream clears the flag here. It is cleared before requestAds, so
                    // this very response can already play ads.
                    if(liveAutoPlay){
                        if(type == "live"){
                            liveAutoPlay = false
                        }
                    }
                    // SERVER_URL and ZONE_ID come from initialize. An exception here is thrown on
                    // the UI thread, outside execute's catch.
                    adRequestConnection = AdRequestConnection(SERVER_URL!!, ZONE_ID)
                    adRequestConnection!!.requestAds(::handleResponse)
                }

                        CallbackResponse(callbackContext).send(
                            PluginResult.Status.OK,
                            true
                        )
                        return true
                    }
                }

                "initialize" -> {
                    // All setup runs in one UI runnable, so player stays null, and player actions
                    // keep returning false, until it has run.
                    cordova.activity.runOnUiThread {
                        // The first argument must be a JSON object; the !! throws otherwise.
                        val configuration = Configuration(data.optJSONObject(0)!!)
                        player = Player(
                            configuration,
                            cordova.activity,
                            callbackContext,
                            webView,
                            cordova.getContext()
                        )
                        // Inflated with no parent because it becomes the dialog's content view
                        // below.
                        customView = cordova.activity.layoutInflater.inflate(R.layout.companion_banner, null)
                        // Listeners are attached before the dialog exists, so companion and video
                        // callbacks reach the handlers in this class.
                        customView!!.findViewById<AdCompanionView>(R.id.companionView)!!.listener = companionListener
                        videoView = customView!!.findViewById(R.id.adVideoView)!!
                        videoView.listener = videoListener
                        videoView.playStateListener = videoPlayStateListener
                        advImageView = customView!!.findViewById(R.id.advImageView)!!
                        progressBar = customView!!.findViewById(R.id.progressBar)!!
                        dlgB = AlertDialog.Builder(cordova.activity).setView(customView)
                        dlg = dlgB!!.create()
                        // Needs the Player built above and the podcastListener field, which is
                        // already initialized by the time execute runs.
                        adPodcastManager = OblenoAdPodcastManager(player!!, podcastListener)

                        // These assignments satisfy the !! and lateinit reads in setStream.
                        // setStream only passes its null check once player is set, and its read
                        // happens in a later UI runnable, after this one has finished.
                        SERVER_URL = ""
                        ZONE_ID = ""
                        VIDEO_ZONE_ID = ""
                        // Re-armed on every initialize, so the first stream afterwards skips ads
                        // unless it is live.
                        liveAutoPlay = true
                        CallbackResponse(callbackContext).send(
                            PluginResult.Status.OK,
                            true
                        )
                    }
                }
                "playbackRate" -> {
                    if (player == null) {
                        return false
                    } else {
                        // NaN when missing; converted to Float for playbackRate.
                        val num:Double = data.optDouble(0)
                        cordova.activity.runOnUiThread {
                        player!!.playbackRate(num.toFloat())
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.NO_RESULT,
                                true
                            )
                        }
                    }
                }


                "timer_stop" -> {
                    Log.i("timer_stop", "timer_stop")
                    // Cancels without clearing remainingTime, so a later timer_start with 0
                    // resumes from the last tick.
                    stopCountdown(callbackContext)
                    return false
                }


                "getState" -> {
                    if (player == null) {
                        return false
                    } else {

                        // Unlike the other player actions, this reads status on Cordova's thread
                        // pool rather than the UI thread. A null status sends nothing.
                        cordova.threadPool.execute {
                            val status = player!!.status()
                            val resultObj = JSONObject()
                            resultObj.put("status", status)
                            if (status != null) {
                                CallbackResponse(callbackContext).send(
                                    PluginResult.Status.OK,
                                    resultObj, true
                                )
                            }


                        }
                    }
                }

                else -> {
                    // Unknown action names are answered with INVALID_ACTION and a false return.
                    CallbackResponse(callbackContext).send(
                        PluginResult.Status.INVALID_ACTION,
                        false
                    )
                    return false
                }
            }
        }
        catch (err: Exception) {
            // Only exceptions thrown synchronously in execute arrive here, such as failed argument
            // casts and JSONException, and all are reported as JSON_EXCEPTION.
            CallbackResponse(callbackContext).send(
                PluginResult.Status.JSON_EXCEPTION,
                false
            )
            return false
        }
        return true
    }


    /**
     * Closes the Player when Cordova destroys the plugin; before initialize there is nothing to
     * close.
     */
    override fun onDestroy() {
        if (player != null) {

            player!!.close()
        }

    }

    private fun handleResponse(error: Error?, adM: AdManager?) {
        if (error == null && adM?.getAds()?.size != 0 && !liveAutoPlay) {
            adPlaying = true
            dlg.show()
            videoView.visibility= View.VISIBLE
            advImageView.visibility = View.GONE
            adManager = adM

            // Settings are applied before setListener, prepare and play. This binds the ad manager
            // to this Player and puts its listener in place when prepare starts raising events.
            adManager?.also {
            val adManagerSettings = AdManagerSettings.Builder()
                .videoViewId(1)
                .adPlayerInstance(player!!)
                .build()

                it.adManagerSettings = adManagerSettings

            }

            adManager?.setListener(adManagerListener)
            adManager?.prepare()
            adManager?.play()

        }else {


        if (dlg.isShowing) {
            dlg.dismiss()
            videoView.visibility = View.GONE
            }
            // The flag is cleared only on the direct-load path, so a URL sent to the podcast
            // manager leaves ads disabled for the next response.
            cordova.activity.runOnUiThread {
                if(url.contains("file://") || type == "live") {
                    player!!.load(url)
                    if(liveAutoPlay){
                        liveAutoPlay = false
                    }
                } else {
                    player!!.setSource(url)
                    // The podcast manager is stopped before each play, so only one URL plays
                    // through it at a time.
                    adPodcastManager.stop()
                    Log.i("play", url)
                    adPodcastManager.play(Uri.parse(url))
                }
            }
        }

    }

/////////////////////////////////////////////Timer////////////////////////////////////////////////////
/////////////////////////////////////////////Timer////////////////////////////////////////////////////
    private fun startCountdown(durationInSeconds: Int, callbackContext: CallbackContext) {
        // Seconds become milliseconds, e.g. 90 gives 90000, and the timer ticks every 1000 ms.
        remainingTime = durationInSeconds * 1000L
        // A new countdown replaces the running one and shows its ticks.
        countDownTimer?.cancel()
        isPaused = false
         countDownTimer =
            object : CountDownTimer(remainingTime, 1000) {
                // Each tick stores the exact milliseconds left and reports whole seconds; e.g.
                // 89400 ms left reports 89. isPaused drops any tick that arrives after a pause has
                // begun.
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        if (!isPaused) {
                            remainingTime = millisUntilFinished
                            val secondsRemaining = millisUntilFinished / 1000
                            val result = JSONObject()
                            result.put("type", "onTick")
                            result.put(
                                "secondsRemaining",
                                secondsRemaining
                            )
                            CallbackResponse(callbackContext).send(
                                PluginResult.Status.OK,
                                result,
                                true
                            )
                        }
                    } catch (e: Exception) {
                        throw e
                    }
                }

                // Pauses the player on the UI thread. The onFinish message is sent with false as
                // the last argument, unlike onStart and onTick.
                override fun onFinish() {
                    cordova.activity.runOnUiThread {
                        if (player != null) {
                            player!!.pause()
                        }
                    }
                    var result = JSONObject()
                    result.put("type", "onFinish")
                    CallbackResponse(callbackContext).send(
                        PluginResult.Status.OK,
                        result,
                        false
                    )
                }
            }
        // onStart is sent right after start, before the first tick. With 0 seconds the timer
        // finishes at once, so onFinish can arrive first.
        countDownTimer?.start()

        var result = JSONObject()
        result.put("type", "onStart")
        CallbackResponse(callbackContext).send(
            PluginResult.Status.OK,
            result,
            true
        )
    }

    /**
     * The timer is cancelled, not suspended; resumeCountdown builds a new one from remainingTime.
     */
    private fun pauseCountdown(callbackContext: CallbackContext) {
        isPaused = true
        countDownTimer?.cancel()
        callbackContext.success()
    }

    private fun resumeCountdown(callbackContext: CallbackContext) {
        isPaused = false
        // remainingTime is truncated to whole seconds; e.g. 42700 ms left restarts a 42 s
        // countdown. With no earlier countdown it is 0, so the new countdown finishes at once and
        // pauses the player.
        startCountdown((remainingTime / 1000).toInt(), callbackContext)
    }

    private fun stopCountdown(callbackContext: CallbackContext) {
        // Leaves remainingTime and isPaused unchanged.
        countDownTimer?.cancel()
        callbackContext.success()
    }


/////////////////////////////////////////////adPodcastManager////////////////////////////////////////////////////
/////////////////////////////////////////////adPodcastManager////////////////////////////////////////////////////
    private val podcastListener: AdPodcastManager.Listener =
        object : AdPodcastManager.Listener {
            // The two errors are matched by exact text, so any change in their wording makes the
            // error fall through to FAILED.
            override fun onError(adPodcastManager: AdPodcastManager, error: Error) {
                Log.i("LISTENER onError", error.toString())
                // Ad fetch failures: continue with plain playback instead of failing
                if (error.message == "error fetching VAST Playback stopped due to an error in receiving the VAST file from AIS. In this situation the ads inserted are not monetised, that is the reason for stopping the playback. / Server responded with http status code 403: Forbidden" ||
                    error.message == "error fetching sessionId Fetch Session Id failed: Response is missing 'listeningSessionID' query parameter or 'Set-Cookie' header"
                ) {
                    Log.i("LISTENER onError", "play")
                        if (player != null) {
                            // Reloads the current source only if one is set; play is called either
                            // way.
                            player!!.source?.let { player!!.load(it) }
                        }
                        player?.play()
                } else {
                    player?.setStatus(AdPlayer.Status.FAILED)
                }
            }

            override fun willStartPlayingUrl(
                adPodcastManager: AdPodcastManager, url: Uri,
                adBaseManager: AdBaseManager?
            ) {
                // The ad manager for this URL gets adBaseListener for companion handling and the
                // interactivity listener. With no ad manager, neither is set.
                adBaseManager?.setListener(adBaseListener)
                adBaseManager?.let {
                    OblenoSDK.setInteractivityListener(it, interactivityListener)
                }
                // URLs longer than 4000 characters are logged in two parts, split at index 4000.
                if (url.toString().length > 4000) {
                    Log.i("LISTENER willstartplayingurl",url.toString().substring(0,4000))
                    Log.i("LISTENER willstartplayingurl",url.toString().substring(4000))
                } else{
                Log.i("LISTENER willstartplayingurl", url.toString())
                }
            }

            override fun didFinishPlayingUrl(adPodcastManager: AdPodcastManager, url: Uri) {
                Log.i("LISTENER didFinishPlayingUrl", url.toString())
            }

            override fun didPausePlayingUrl(adPodcastManager: AdPodcastManager, url: Uri) {
                Log.i("LISTENER didPausePlayingUrl", url.toString())
            }

            override fun didResumePlayingUrl(adPodcastManager: AdPodcastManager, url: Uri) {
                Log.i("LISTENER didResumePlayingUrl", url.toString())
            }

            override fun onPlayHeadReport(
                adPodcastManager: AdPodcastManager,
                elapsedSec: Double,
                durationSec: Double
            ) {
            }

            override fun adBreakStarted(
                adPodcastManager: AdPodcastManager,
                adBaseManager: AdBaseManager
            ) {
                Log.i("LISTENER adBreakStarted", "START")
                // Set so that seekTo waits until the break ends.
                adPlaying =true
            }

            override fun adBreakEnded(
                adPodcastManager: AdPodcastManager,
                adBaseManager: AdBaseManager
            ) {
                Log.i("LISTENER adBreakEnded", "START")
                // Closes any dialog left open by a companion ad and clears adPlaying, which
                // releases a seek waiting in seekTo.
                if (dlg.isShowing) {
                    dlg.dismiss()
                    advImageView.visibility = View.VISIBLE
                }
                adPlaying = false
            }
        }


    private val companionListener: AdCompanionView.Listener =
        object : AdCompanionView.Listener {
            // A companion that fails to display, or whose renderer is gone, closes the dialog and
            // shows the image view again.
            override fun didFailToDisplayAd(adCompanionView: AdCompanionView, error: Error) {
                Log.i("LISTENER didFailToDisplayAd", "")
                if (dlg.isShowing) {
                    dlg.dismiss()
                    advImageView.visibility = View.VISIBLE
                }
            }
            override fun onRenderProcessGone(adCompanionView: AdCompanionView, didCrash: Boolean) {
                Log.i("LISTENER onRenderProcessGone", "")
                if (dlg.isShowing) {
                    dlg.dismiss()
                    advImageView.visibility = View.VISIBLE
                }
            }

            override fun willLoadAd(adCompanionView: AdCompanionView) {
                Log.i("LISTENER willLoadAd", "")
            }

            override fun didDisplayAd(adCompanionView: AdCompanionView) {
                Log.i("LISTENER didDisplayAd", "")
                // The displayed companion takes the image view's place.
                advImageView.visibility = View.GONE
            }

            override fun didEndDisplay(adCompanionView: AdCompanionView) {
                Log.i("LISTENER didEndDisplay", "")
            }

            override fun shouldOverrideClickThrough(
                adCompanionView: AdCompanionView,
                uri: Uri
            ): Boolean {
                Log.i("LISTENER shouldOverrideClickThrough", uri.toString())
                return false
            }

            override fun willLeaveApplication(adCompanionView: AdCompanionView) {
                Log.i("LISTENER willLeaveApplication", "")
            }
        }

/////////////////////////////////////////////InteractivityListener////////////////////////////////////////////////////
/////////////////////////////////////////////InteractivityListener////////////////////////////////////////////////////
    private val interactivityListener: InteractivityListener =
        object : InteractivityListener {

            // Logs only the skip and extend events and ignores all others.
            override fun onReceiveInteractivityEvent(
                adBaseManager: AdBaseManager,
                adData: AdData, interactivityEvent: InteractivityEvent
            ) {
                when (interactivityEvent) {
                    InteractivityEvent.AD_WILL_BE_SKIPPED -> Log.i(
                        "LISTENER AD_WILL_BE_SKIPPED",
                        ""
                    )
                    InteractivityEvent.SKIP_AD ->
                        Log.i(
                            "LISTENER SKIP_AD",
                            ""
                        )
                    InteractivityEvent.EXTEND_AD ->
                        Log.i("LISTENER EXTEND_AD", "")
                    else -> {}
                }
            }

            override fun shouldOverrideCouponPresenting(
                adBaseManager: AdBaseManager, couponUri: Uri
            ): Boolean {
                Log.i("LISTENER shouldOverrideCouponPresenting", couponUri.toString())
                return false
            }
        }

/////////////////////////////////////////////AdBaseManagerListener////////////////////////////////////////////////////
/////////////////////////////////////////////AdBaseManagerListener////////////////////////////////////////////////////
    private val adBaseListener: AdBaseManagerListener = object : AdBaseManagerListener {
        override fun onEventReceived(adBaseManager: AdBaseManager, adEvent: AdEvent) {
            Log.i("LISTENER onEventReceived", adEvent.type.toString())
            Log.i("LISTENER onEventReceived hasCompanion", adEvent.ad?.hasCompanion.toString())
            Log.i("LISTENER onEventReceived id", adEvent.ad?.id.toString())

            // Companion handling runs only on FirstAdWillInitialize and Initialized. An ad with a
            // companion opens the dialog once and starts the progress bar, an ad reported without
            // one closes it, and a null hasCompanion changes nothing.
            if (adEvent.type == AdEvent.Type.State.FirstAdWillInitialize || adEvent.type == AdEvent.Type.State.Initialized) {
                if (adEvent.ad?.hasCompanion == true) {
                    if (!dlg.isShowing) {
                        dlg.show()
                        // toInt truncates the duration. For example, 30 sets max to 30, a tick
                        // with 27000 ms left sets progress to 3, and onFinish sets it to 30.
                        val duration = adEvent.ad?.duration?.toInt()

                        if (duration != null) {
                            progressBar.max = duration
                            progressBar.progress = 0

                            progressBarTimer = object: CountDownTimer(duration.toLong()*1000, 1000) {
                                override fun onFinish() {
                                    progressBar.progress = duration
                                }
                                override fun onTick(millisUntilFinished: Long) {
                                    progressBar.progress = (duration - millisUntilFinished / 1000).toInt()
                                }
                            }
                            progressBarTimer.start()

                        }
                    }
                } else {
                    if (adEvent.ad?.hasCompanion == false) {
                        if (dlg.isShowing) {
                            dlg.dismiss()
                            advImageView.visibility = View.VISIBLE
                            progressBarTimer.cancel()
                        }
                    }
                }
            }
        }

        override fun onEventErrorReceived(
            adBaseManager: AdBaseManager,
            adEvent: AdEvent,
            error: Error
        ) {
                Log.i("LISTENER ERROR AdEvent: ", error.toString())
        }
    }


/////////////////////////////////////////////AdVideoView.Listener////////////////////////////////////////////////////
/////////////////////////////////////////////AdVideoView.Listener////////////////////////////////////////////////////
    private val videoListener: AdVideoView.Listener = object : AdVideoView.Listener {
        // Only logs; the video ad flow is driven by adManagerListener.
        override fun onVideoStarted(adVideoView: AdVideoView) {
            Log.i("LISTENER onVideoStarted", adVideoView.toString())
        }

        override fun onVideoEnded(adVideoView: AdVideoView) {
            Log.i("LISTENER onVideoEnded", adVideoView.toString())
        }

        override fun onVideoBufferingStart(adVideoView: AdVideoView) {
            Log.i("LISTENER onVideoBufferingStart", adVideoView.toString())
        }

        override fun onVideoBufferingEnd(adVideoView: AdVideoView) {
            Log.i("LISTENER onVideoBufferingEnd", adVideoView.toString())
        }

        override fun onVideoClickThroughChanged(
            adVideoView: AdVideoView,
            clickThroughUrl: String?
        ) {
            Log.i("LISTENER onVideoClickThroughChanged", clickThroughUrl.toString())
        }

        override fun shouldOverrideVideoClickThrough(adVideoView: AdVideoView): Boolean {
            Log.i("LISTENER shouldOverrideVideoClickThrough", adVideoView.toString())
            return false
        }

        override fun willLeaveApplication(adVideoView: AdVideoView) {
            Log.i("LISTENER willLeaveApplication", adVideoView.toString())
        }
    }

    private val videoPlayStateListener = object : AdVideoView.PlayStateListener {
        override fun onVideoPlayStateChanged(adVideoView: AdVideoView, playState: AdVideoPlayState) {
            Log.i("LISTENER onVideoPlayStateChanged", playState.toString())
        }
    }
/////////////////////////////////////////////AdManagerListener////////////////////////////////////////////////////
/////////////////////////////////////////////AdManagerListener////////////////////////////////////////////////////
private val adManagerListener = object : AdManagerListener {
    override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) {
        println("onEventReceived Error - ${error.message} for ad: " + ad?.id)
        if (dlg.isShowing) {
            dlg.dismiss()
            videoView.visibility =  View.GONE

        }
        adPlaying = false
        cordova.activity.runOnUiThread {
            if(url.contains("file://") || url.contains(".m3u8") || url.contains("company.aac")) {
                player!!.load(url)
            } else {
                player!!.setSource(url)
                adPodcastManager.stop()
                adPodcastManager.play(Uri.parse(url))
            }
        }
    }

    // Five states change adManagerState. Initialized restarts the progress bar, and
    // AllAdsCompleted and DidSkip close the dialog, clear adPlaying and resume content. Every
    // other event is only printed.
    override fun onEventReceived(adManager: AdManager, adEvent: AdEvent) {
        when (adEvent.type) {
            AdEvent.Type.State.FirstAdWillInitialize -> {
                println("onEventReceived Ad - first ad will initialize")
            }
            AdEvent.Type.State.Initialized -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - initialized")

                // Same progress setup as in adBaseListener, but it runs for every initialized ad,
                // with or without a companion.
                val duration = adEvent.ad?.duration?.toInt()

                if (duration != null) {
                    progressBar.max = duration
                    progressBar.progress = 0

                    progressBarTimer = object: CountDownTimer(duration.toLong()*1000, 1000) {
                        override fun onFinish() {
                            progressBar.progress = duration
                        }
                        override fun onTick(millisUntilFinished: Long) {
                            progressBar.progress = (duration - millisUntilFinished / 1000).toInt()
                        }
                    }
                    progressBarTimer.start()
                }
            }
            AdEvent.Type.State.Unknown -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - in unknown state")
            }
            AdEvent.Type.State.PreparingForPlay -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - preparing for play")
            }
            AdEvent.Type.State.ReadyForPlay -> {
                adManagerState = AdManagerState.ReadyForPlay
                println("onEventReceived Ad ${adEvent.ad?.id} - ready for play")
            }
            AdEvent.Type.State.WillStartBuffering -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - will start buffering")
            }
            AdEvent.Type.State.DidFinishBuffering -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - did finish buffering")
            }
            AdEvent.Type.State.DidStartPlaying -> {
                adManagerState = AdManagerState.Playing
                println("onEventReceived Ad ${adEvent.ad?.id} - did start playing")
            }
            AdEvent.Type.State.DidResumePlaying -> {
                adManagerState = AdManagerState.Playing
                println("onEventReceived Ad ${adEvent.ad?.id} - did resume playing")
            }
            AdEvent.Type.State.DidPausePlaying -> {
                adManagerState = AdManagerState.Paused
                println("onEventReceived Ad ${adEvent.ad?.id} - did pause playing")
            }
            AdEvent.Type.State.DidFinishPlaying -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - did finish playing")
            }
            AdEvent.Type.State.Completed -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - completed")
            }
            AdEvent.Type.State.AllAdsCompleted -> {
                adManagerState = AdManagerState.AllAdsCompleted
                println("onEventReceived Ad - all ads completed")
                if (dlg.isShowing) {
                    dlg.dismiss()
                    videoView.visibility =  View.GONE
                    advImageView.visibility = View.VISIBLE

                }
                // As in setStream, a seek waits until the stream that follows is ready.
                player!!.setReadyToSeek(false)
                adPlaying = false
                cordova.activity.runOnUiThread {
                    if(url.contains("file://") || type == "live") {
                        Handler().postDelayed({
                            player!!.load(url)
                        }, 300)
                    } else {
                        player!!.setSource(url)
                        adPodcastManager.stop()
                        adPodcastManager.play(Uri.parse(url))
                    }
                }
            }
            AdEvent.Type.State.DidSkip -> {
                    println("onEventReceived Ad ${adEvent.ad?.id} - did skip playing")
                    if (dlg.isShowing) {
                        dlg.dismiss()
                        videoView.visibility =  View.GONE
                        advImageView.visibility = View.VISIBLE

                    }
                    // Unlike AllAdsCompleted, this branch neither calls setReadyToSeek(false) nor
                    // delays the direct load.
                    adPlaying = false
                    cordova.activity.runOnUiThread {
                        if(url.contains("file://") || type == "live") {
                        player!!.load(url)
                        } else {
                            player!!.setSource(url)
                            adPodcastManager.stop()
                            adPodcastManager.play(Uri.parse(url))
                        }
                    }
            }
            AdEvent.Type.State.NotUsed -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - not used for playing")
            }
            AdEvent.Type.State.AdUpdated -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - ad updated")
            }
            // Quartile positions are only printed.
            AdEvent.Type.Position.Start-> {
                println("onEventReceived Ad ${adEvent.ad?.id} - 0% start")
            }
            AdEvent.Type.Position.FirstQuartile -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - 25% first quartile")
            }
            AdEvent.Type.Position.Midpoint -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - 50% midpoint")
            }
            AdEvent.Type.Position.ThirdQuartile -> {
                println("AonEventReceived d ${adEvent.ad?.id} - 75% third quartile")
            }
            AdEvent.Type.Position.Complete -> {
                println("onEventReceived Ad ${adEvent.ad?.id} - 100% complete")
            }
        }
    }
}
}
