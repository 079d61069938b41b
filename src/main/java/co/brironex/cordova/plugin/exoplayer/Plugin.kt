package co.brironex.cordova.plugin.exoplayer

import android.app.AlertDialog
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar

import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adManager.AdManager
import com.ad.core.video.AdVideoView
import com.obleno.core.podcast.OblenoAdPodcastManager

/**
 * Package-level state that lives for the whole process and is shared by every caller.
 */
var SERVER_URL: String? = null
private var USER_AGENT: String? = null

/**
 * lateinit: reading either before assignment throws UninitializedPropertyAccessException.
 */
lateinit var ZONE_ID: String
lateinit var VIDEO_ZONE_ID: String

var adPlaying = false
var adManagerState: AdManagerState = AdManagerState.Unknown
var adManager: AdManager? = null
private var adRequestConnection: AdRequestConnection? = null
var adPodcastManager: OblenoAdPodcastManager? = null

private var customView :View? = null
private var dlgB : AlertDialog.Builder? = null
var dlg : AlertDialog? = null

var videoView : AdVideoView? = null
var advImageView : ImageView? = null

var progressBar: SeekBar? = null
var liveAutoPlay = false
var isPaused = false
var remainingTime: Long = 0
var countDownTimer: CountDownTimer? = null
var progressBarTimer: CountDownTimer? = null
