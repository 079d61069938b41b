// Stand-in for the ad SDK's macro values of a player's capabilities and state (none are named by the project).
package com.obleno.common.macro

enum class PlayerCapabilities

enum class PlayerState
