/*
 * States that adManagerListener records in adManagerState; Unknown is only the starting value.
 */
package co.brironex.cordova.plugin.exoplayer

enum class AdManagerState {
    Unknown,
    ReadyForPlay,
    Playing,
    Paused,
    AllAdsCompleted
}
