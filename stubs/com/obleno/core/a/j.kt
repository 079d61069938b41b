// Stand-in for the ad SDK's listener wrapper: hands a player's events (of forUrl, or all) to a ProxyPlayerOutEventListener.
package com.obleno.core.a

import com.ad.core.ProxyPlayerOutEventListener
import com.obleno.common.AdPlayer
import com.obleno.common.MediaPlayerState

class j(val a: ProxyPlayerOutEventListener, val type: i, val forUrl: List<String>, val instanceId: String) : AdPlayer.Listener {
    fun processPlayerEvents(event: MediaPlayerState.PlayerEvent) {
        if (forUrl.isEmpty() || event.id in forUrl) a.onEvent(event)
    }

    override fun onEvent(event: MediaPlayerState.PlayerEvent) = processPlayerEvents(event)
}
