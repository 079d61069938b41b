/*
 * Holds a mutable list of JsonMusic entries, empty when created.
 */
package it.lannono.common.media.library

class JsonCatalog {
    var music: MutableList<JsonMusic> = ArrayList()
}
