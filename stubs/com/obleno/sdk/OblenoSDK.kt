// Stand-in for the ad SDK's entry point: keeps the interactivity listener given for each ad manager.
package com.obleno.sdk

import com.ad.core.adBaseManager.AdBaseManager
import com.obleno.interactivead.InteractivityListener

object OblenoSDK {
    val interactivityListeners = mutableMapOf<AdBaseManager, InteractivityListener>()

    fun setInteractivityListener(adBaseManager: AdBaseManager, listener: InteractivityListener) {
        interactivityListeners[adBaseManager] = listener
    }
}
