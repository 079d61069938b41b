/*
 * Orders JsonMusic items by created_at with compareValues, which puts null first.
 */
package it.lannono.common.media.library

class CreatedAtComparator : Comparator<JsonMusic> {
    override fun compare(o1: JsonMusic, o2: JsonMusic): Int {
        return compareValues(o1.created_at, o2.created_at)
    }
}
