// Stand-in for the ad SDK's global settings: the application context the SDK runs in.
package com.ad.core

import android.content.Context

object AdSDK {
    var applicationContext: Context? = null
}
