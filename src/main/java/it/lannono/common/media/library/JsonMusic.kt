/*
 * Mutable record for one catalog entry, such as a live stream, program, logic, episode or
 * playlist, with every field given a non-null default. copy pulls another entry's values into this
 * one, and transfer pushes this one's values into another. Each returns the object it wrote to,
 * and each overwrites only the fields it assigns.
 */
package it.lannono.common.media.library

class JsonMusic {
    var id: String = ""
    var sortType: String = ""
    var sortDir: String = ""
    var limit: String = ""
    var title: String = ""
    /**
     * from() uses category_id as both the album and the artist of the built metadata.
     */
    var category_id: String = ""
    var artist: String = ""
    /**
     * from() picks the media URI as the first non-empty value of attach, file and
     * file_last_episode, in that order.
     */
    var attach: String = ""
    var file: String = ""
    var file_video: String = ""
    var file_last_episode: String = ""
    var content_type: String = ""
    var image: String = ""
    var `abstract`: String = ""
    var data: String = ""
    var is_active: Boolean = true
    var type: String = ""
    /**
     * -1 means no known duration; JsonSource sets a playback position only when duration and
     * offset are both above zero.
     */
    var duration: Long = -1
    /**
     * Read as a percentage of duration: offset 40 with duration 1800000 gives a start position of
     * 720000.
     */
    var offset:Long = 0
    var date_last_episode: String = ""
    var group_id: String = ""
    var radio_id: String = ""
    var vanity: String = ""
    var player_id: String = ""
    var tags: String = ""
    var id_order: String = ""
    var program_id: String = ""
    var created_at: String = ""

    /**
     * Copies the metadata of [jsonMusic] into this object.
     * @return this object.
     */
    fun copy(jsonMusic: JsonMusic): JsonMusic {
        limit = jsonMusic.limit
        sortType = jsonMusic.sortType
        sortDir = jsonMusic.sortDir
        id = jsonMusic.id
        title = jsonMusic.title
        category_id = jsonMusic.category_id
        artist = jsonMusic.artist
        image = jsonMusic.image
        file = jsonMusic.file
        file_video = jsonMusic.file_video
        file_last_episode = jsonMusic.file_last_episode
        content_type = jsonMusic.content_type
        attach = jsonMusic.attach
        `abstract` = jsonMusic.`abstract`
        data = jsonMusic.data
        duration = jsonMusic.duration
        group_id = jsonMusic.group_id
        radio_id = jsonMusic.radio_id
        is_active = jsonMusic.is_active
        type = jsonMusic.type
        offset = jsonMusic.offset
        image = jsonMusic.image
        vanity = jsonMusic.vanity
        tags = jsonMusic.tags
        created_at = jsonMusic.created_at
        return this
    }

    /**
     * Mirror of copy: writes this entry's values into the argument and returns the argument.
     */
    fun transfer(jsonMusic: JsonMusic): JsonMusic {
        jsonMusic.limit = limit
        jsonMusic.sortType = sortType
        jsonMusic.sortDir = sortDir
        jsonMusic.id = id
        jsonMusic.title = title
        jsonMusic.category_id = category_id
        jsonMusic.artist = artist
        jsonMusic.image = image
        jsonMusic.file = file
        jsonMusic.file_video = file_video
        jsonMusic.file_last_episode = file_last_episode
        jsonMusic.content_type = content_type
        jsonMusic.attach = attach
        jsonMusic.`abstract` = `abstract`
        jsonMusic.data = data
        jsonMusic.duration = duration
        jsonMusic.group_id = group_id
        jsonMusic.radio_id = radio_id
        jsonMusic.is_active = is_active
        jsonMusic.type = type
        jsonMusic.offset = offset
        jsonMusic.image = image
        jsonMusic.vanity = vanity
        jsonMusic.tags = tags
        return jsonMusic
    }

}
