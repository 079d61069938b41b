package it.lannono.common.media.library

class IdOrderComparator : Comparator<JsonMusic> {
    override fun compare(o1: JsonMusic, o2: JsonMusic): Int {
        // Compared as numbers; compareValues puts an id_order that is not a number first.
        return compareValues(o1.id_order.toDoubleOrNull(), o2.id_order.toDoubleOrNull())
    }
}
