package it.lannono.common.media.library

class IdOrderComparator : Comparator<JsonMusic> {
    override fun compare(o1: JsonMusic, o2: JsonMusic): Int {
        // id_order is compared as a number; compareValues puts one that is not before any value.
        return compareValues(o1.id_order.toDoubleOrNull(), o2.id_order.toDoubleOrNull())
    }
}
