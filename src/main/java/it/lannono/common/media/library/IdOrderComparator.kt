package it.lannono.common.media.library

class IdOrderComparator : Comparator<JsonMusic> {
    override fun compare(o1: JsonMusic, o2: JsonMusic): Int {
        // compareValues puts a null id_order before any value.
        return compareValues(o1.id_order, o2.id_order)
    }
}
