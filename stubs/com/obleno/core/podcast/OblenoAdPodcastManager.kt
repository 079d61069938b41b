// Stand-in for the ad SDK's podcast manager: plays a podcast URL on an AdPlayer and tells its listener.
package com.obleno.core.podcast

import android.net.Uri
import com.ad.core.ProxyPlayer
import com.ad.core.ProxyPlayerOutEventListener
import com.ad.core.podcast.AdPodcastManager
import com.obleno.common.AdPlayer
import com.obleno.common.MediaPlayerState.PlayerEvent

class OblenoAdPodcastManager(private val adPlayer: AdPlayer, private val listener: AdPodcastManager.Listener) :
    AdPodcastManager, ProxyPlayerOutEventListener {
    private var proxy: ProxyPlayer? = null
    private var url: Uri? = null

    override fun play(url: Uri) {
        this.url = url
        proxy = ProxyPlayer(adPlayer).also { it.addListener(this, listOf(url.toString())) }
        listener.willStartPlayingUrl(this, url, null)
        proxy!!.load(url.toString())
        proxy!!.play()
    }

    override fun stop() {
        proxy?.removeListener(this)
        proxy?.pause()
        proxy = null
    }

    override fun onEvent(event: PlayerEvent) {
        when (event) {
            is PlayerEvent.Finished -> listener.didFinishPlayingUrl(this, url!!)
            is PlayerEvent.Failed -> listener.onError(this, Error(event.error.error))
            else -> {}
        }
    }
}
