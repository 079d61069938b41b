/*
 * Pairs each visibility name with an integer; 0, 4 and 8 equal Android's View.VISIBLE, INVISIBLE
 * and GONE values.
 */
package co.brironex.cordova.plugin.exoplayer

enum class Visibility(val key: String, val value: Int) {
    VISIBLE("VISIBLE", 0),
    INVISIBLE("INVISIBLE",4),
    GONE("GONE", 8)
}
