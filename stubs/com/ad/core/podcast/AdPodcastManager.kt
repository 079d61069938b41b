// Stand-in for the ad SDK's podcast manager and its listener.
package com.ad.core.podcast

import android.net.Uri
import com.ad.core.adBaseManager.AdBaseManager

interface AdPodcastManager {
    fun play(url: Uri)
    fun stop()

    interface Listener {
        fun onError(adPodcastManager: AdPodcastManager, error: Error)
        fun willStartPlayingUrl(adPodcastManager: AdPodcastManager, url: Uri, adBaseManager: AdBaseManager?)
        fun didFinishPlayingUrl(adPodcastManager: AdPodcastManager, url: Uri)
        fun didPausePlayingUrl(adPodcastManager: AdPodcastManager, url: Uri)
        fun didResumePlayingUrl(adPodcastManager: AdPodcastManager, url: Uri)
        fun onPlayHeadReport(adPodcastManager: AdPodcastManager, elapsedSec: Double, durationSec: Double)
        fun adBreakStarted(adPodcastManager: AdPodcastManager, adBaseManager: AdBaseManager)
        fun adBreakEnded(adPodcastManager: AdPodcastManager, adBaseManager: AdBaseManager)
    }
}
