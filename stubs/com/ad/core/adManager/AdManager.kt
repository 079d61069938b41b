// Stand-in for the ad SDK's ad manager: plays its ads one after another on the settings' AdPlayer.
package com.ad.core.adManager

import com.ad.core.ProxyPlayer
import com.ad.core.ProxyPlayerOutEventListener
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.obleno.common.AdPlayer
import com.obleno.common.MediaPlayerState.PlayerEvent

class AdManager(private val ads: List<AdData>) : ProxyPlayerOutEventListener {
    var adManagerSettings: AdManagerSettings? = null
    private var listener: AdManagerListener? = null
    private var proxy: ProxyPlayer? = null
    private var index = -1

    fun getAds() = ads
    fun setListener(listener: AdManagerListener) { this.listener = listener }

    fun prepare() {
        proxy = ProxyPlayer(adManagerSettings!!.adPlayer).also { it.addListener(this, ads.map { ad -> ad.mediaUrl }) }
    }

    fun play() {
        val ad = ads.getOrNull(++index)
        if (ad == null) {
            proxy?.removeListener(this)
            report(AdEvent.Type.State.AllAdsCompleted, null)
            return
        }
        report(AdEvent.Type.State.Initialized, ad)
        proxy!!.load(ad.mediaUrl)
        report(AdEvent.Type.State.ReadyForPlay, ad)
        proxy!!.play()
    }

    override fun onEvent(event: PlayerEvent) {
        val ad = ads.getOrNull(index) ?: return
        when (event) {
            is PlayerEvent.StartPlaying -> report(AdEvent.Type.State.DidStartPlaying, ad)
            is PlayerEvent.Finished -> { report(AdEvent.Type.State.Completed, ad); play() }
            is PlayerEvent.Failed -> listener?.onEventErrorReceived(this, ad, Error(event.error.error))
            else -> {}
        }
    }

    private fun report(type: AdEvent.Type, ad: AdData?) = listener?.onEventReceived(this, AdEvent(type, ad))
}

interface AdManagerListener {
    fun onEventReceived(adManager: AdManager, adEvent: AdEvent)
    fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error)
}

class AdManagerSettings(val adPlayer: AdPlayer, val videoViewId: Int) {
    class Builder {
        private var adPlayer: AdPlayer? = null
        private var videoViewId = 0
        fun videoViewId(id: Int) = apply { videoViewId = id }
        fun adPlayerInstance(player: AdPlayer) = apply { adPlayer = player }
        fun build() = AdManagerSettings(adPlayer!!, videoViewId)
    }
}
