// Stand-in for the ad SDK's receiver of the player events that a ProxyPlayer hands on.
package com.ad.core

import com.obleno.common.MediaPlayerState

interface ProxyPlayerOutEventListener {
    fun onEvent(event: MediaPlayerState.PlayerEvent)
}
