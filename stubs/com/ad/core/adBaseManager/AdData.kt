// Stand-in for the ad SDK's description of one ad: its id, media, length in seconds and companion flag.
package com.ad.core.adBaseManager

class AdData(val id: String, val mediaUrl: String, val duration: Double? = null, val hasCompanion: Boolean? = false)
