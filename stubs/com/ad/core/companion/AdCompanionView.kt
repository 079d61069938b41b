// Stand-in for the ad SDK's companion banner view; it only keeps its listener.
package com.ad.core.companion

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View

class AdCompanionView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var listener: Listener? = null

    interface Listener {
        fun didFailToDisplayAd(adCompanionView: AdCompanionView, error: Error)
        fun onRenderProcessGone(adCompanionView: AdCompanionView, didCrash: Boolean)
        fun willLoadAd(adCompanionView: AdCompanionView)
        fun didDisplayAd(adCompanionView: AdCompanionView)
        fun didEndDisplay(adCompanionView: AdCompanionView)
        fun shouldOverrideClickThrough(adCompanionView: AdCompanionView, uri: Uri): Boolean
        fun willLeaveApplication(adCompanionView: AdCompanionView)
    }
}
