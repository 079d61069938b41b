/*
 * Orders JsonMusic items by title with compareValues, which is case-sensitive and puts null first.
 */
package it.lannono.common.media.library

class TitleComparator : Comparator<JsonMusic> {
    override fun compare(o1: JsonMusic, o2: JsonMusic): Int {
        return compareValues(o1.title, o2.title)
    }
}
