// Stand-in for the ad SDK's ad video view and its play states; it only keeps its listeners.
package com.ad.core.video

import android.content.Context
import android.util.AttributeSet
import android.view.View

enum class AdVideoPlayState

class AdVideoView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var listener: Listener? = null
    var playStateListener: PlayStateListener? = null

    interface Listener {
        fun onVideoStarted(adVideoView: AdVideoView)
        fun onVideoEnded(adVideoView: AdVideoView)
        fun onVideoBufferingStart(adVideoView: AdVideoView)
        fun onVideoBufferingEnd(adVideoView: AdVideoView)
        fun onVideoClickThroughChanged(adVideoView: AdVideoView, clickThroughUrl: String?)
        fun shouldOverrideVideoClickThrough(adVideoView: AdVideoView): Boolean
        fun willLeaveApplication(adVideoView: AdVideoView)
    }

    interface PlayStateListener {
        fun onVideoPlayStateChanged(adVideoView: AdVideoView, playState: AdVideoPlayState)
    }
}
