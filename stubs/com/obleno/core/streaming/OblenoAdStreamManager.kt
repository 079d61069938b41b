// Stand-in for the ad SDK's stream manager: decorateUrl hands back the URL it is given, as a Uri.
package com.obleno.core.streaming

import android.net.Uri

class OblenoAdStreamManager {
    companion object {
        fun decorateUrl(url: String): Uri = Uri.parse(url)
    }
}
