// Stand-in for the ad SDK's ad request: answers on the main thread with the ads that a run or a test queued.
package com.ad.core.adFetcher

import android.os.Handler
import android.os.Looper
import com.ad.core.adBaseManager.AdData
import com.ad.core.adManager.AdManager

class AdRequestConnection(val serverUrl: String, val zoneId: String) {
    fun requestAds(completion: (Error?, AdManager?) -> Unit) {
        val ads = queuedAds.toList()
        queuedAds.clear()
        Handler(Looper.getMainLooper()).post { completion(null, AdManager(ads)) }
    }

    companion object {
        val queuedAds = mutableListOf<AdData>()
    }
}
