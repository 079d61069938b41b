// Stand-in for the ad SDK's video state that a player is told about (no value is named by the project).
package com.obleno.common.video

enum class AdVideoState
