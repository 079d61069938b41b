// Stand-in for the ad SDK's interactive-ad events and their listener.
package com.obleno.interactivead

import android.net.Uri
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData

enum class InteractivityEvent { AD_WILL_BE_SKIPPED, SKIP_AD, EXTEND_AD }

interface InteractivityListener {
    fun onReceiveInteractivityEvent(adBaseManager: AdBaseManager, adData: AdData, interactivityEvent: InteractivityEvent)
    fun shouldOverrideCouponPresenting(adBaseManager: AdBaseManager, couponUri: Uri): Boolean
}
