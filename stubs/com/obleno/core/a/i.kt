// Stand-in for the ad SDK's kind of source behind a ProxyPlayer listener.
package com.obleno.core.a

enum class i { AD_PLAYER, MEDIA_PLAYER_STATE }
