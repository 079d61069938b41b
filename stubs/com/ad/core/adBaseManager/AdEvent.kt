// Stand-in for the ad SDK's ad event: its type and the ad it concerns.
package com.ad.core.adBaseManager

class AdEvent(val type: Type, val ad: AdData?) {
    interface Type {
        enum class State : Type {
            FirstAdWillInitialize, Initialized, Unknown, PreparingForPlay, ReadyForPlay, WillStartBuffering,
            DidFinishBuffering, DidStartPlaying, DidResumePlaying, DidPausePlaying, DidFinishPlaying, Completed,
            AllAdsCompleted, DidSkip, NotUsed, AdUpdated, PlaybackError
        }
        enum class Position : Type { Start, FirstQuartile, Midpoint, ThirdQuartile, Complete }
        enum class Other : Type { Error }
    }
}
