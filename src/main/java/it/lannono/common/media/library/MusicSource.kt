package it.lannono.common.media.library

private const val TAG = "MusicSource"

/**
 * States for [MusicSource].
 */
const val STATE_CREATED = 1
/**
 * Each state is a plain Int and is compared by value, so every constant must stay distinct.
 */
const val STATE_INITIALIZING = 2
const val STATE_INITIALIZED = 3
const val STATE_ERROR = 4
