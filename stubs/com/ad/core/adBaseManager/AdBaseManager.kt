// Stand-in for the ad SDK's base ad manager and its listener.
package com.ad.core.adBaseManager

interface AdBaseManager {
    fun setListener(listener: AdBaseManagerListener)
}

interface AdBaseManagerListener {
    fun onEventReceived(adBaseManager: AdBaseManager, adEvent: AdEvent)
    fun onEventErrorReceived(adBaseManager: AdBaseManager, adEvent: AdEvent, error: Error)
}
