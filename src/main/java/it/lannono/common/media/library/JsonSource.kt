/*
 * Builds the media browser catalog from the remote store and exposes it as MediaMetadataCompat
 * items. load runs updateCatalog on the IO dispatcher. It fetches radio settings, app settings and
 * speakers into Data, calls Profile.getData, then gathers the live entry, programs, logics,
 * program categories and playlists as JsonMusic lists; every fetch uses Data.get and blocks on
 * join. Each JsonMusic goes through the from extension and then gets artwork URIs, browse or play
 * flags, a resume position and content style extras. If any step fails, the load yields an empty
 * catalog and STATE_ERROR, and setting the state runs the callbacks queued through whenReady.
 */
package it.lannono.common.media.library

import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import androidx.core.net.toUri
import androidx.media.utils.MediaConstants
import com.google.gson.internal.LinkedTreeMap
import it.lannono.common.R
import it.lannono.common.media.MEDIA_DESCRIPTION_EXTRAS_START_PLAYBACK_POSITION_MS
import it.lannono.common.media.extensions.*
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * getLogics appends to both lists side by side, so index i of each refers to the same home entry;
 * it appends without clearing them first.
 */
internal var logicsTitles: ArrayList<String> = ArrayList<String>()
internal var logicsIds: ArrayList<String> = ArrayList<String>()

/**
 * Extension method to simplify construction of a MediaMetadataCompat object.
 */
fun MediaMetadataCompat.Builder.from(jsonMusic: JsonMusic): MediaMetadataCompat.Builder {
    // updateCatalog later overwrites the artwork URIs and the flags set here.
    id = jsonMusic.id
    title = jsonMusic.title
    album = jsonMusic.category_id
    artist = jsonMusic.category_id
    // Example: attach "" and file "a.mp3" give "a.mp3"; if all three are empty, the result is "".
    mediaUri =
        if(jsonMusic.attach!="") jsonMusic.attach else if(jsonMusic.file!="") jsonMusic.file else if (jsonMusic.file_last_episode!="") jsonMusic.file_last_episode else ""
    // item_active
    putString("it.lannono.common.media.METADATA_KEY_ACTIVE", jsonMusic.is_active.toString())
    albumArtUri = jsonMusic.image
    albumArt = null

    // album type
    putString("it.lannono.common.media.METADATA_KEY_TYPE", jsonMusic.type)
    // flags for media source (playable)
    putLong("it.lannono.common.media.METADATA_KEY_UAMP_FLAGS", MediaBrowserCompat.MediaItem.FLAG_PLAYABLE.toLong())

    displayTitle = jsonMusic.title
    displaySubtitle = jsonMusic.`abstract`
    displayIconUri = jsonMusic.image

    // Add downloadStatus to force the creation of an "extras" bundle in the resulting
    // MediaMetadataCompat object. This is needed to send accurate metadata to the
    // media session during updates.
    downloadStatus = MediaDescriptionCompat.STATUS_NOT_DOWNLOADED

    // Written here even when zero; updateCatalog writes it again, with duration and start
    // position, only when both are positive.
    putLong("it.lannono.common.media.METADATA_KEY_OFFSET", jsonMusic.offset)

    // Allow it to be used in the typical builder style.
    return this
}

/**
 * Source of [MediaMetadataCompat] objects built from the radio's remote data.
 */
class JsonSource(
    private val source: Uri
) : AbstractMusicSource() {

     companion object {
        /**
         * The metadata key holding the original artwork URI of an item.
         */
        const val ORIGINAL_ARTWORK_URI_KEY = "it.lannono.common.JSON_ARTWORK_URI"
    }

    /**
     * true if loading the catalog failed
     */
     var fetchError = false

    /**
     * load and add replace this list as a whole, so an iterator already handed out keeps walking
     * the list it started on.
     */
    private var catalog: List<MediaMetadataCompat> = emptyList()

    /**
     * Starting in INITIALIZING makes whenReady queue its callbacks until load sets INITIALIZED or
     * ERROR.
     */
    init {
        state = STATE_INITIALIZING
    }

    override fun iterator(): Iterator<MediaMetadataCompat> = catalog.iterator()

    /**
     * The catalog is assigned before the state because the state setter runs the queued whenReady
     * callbacks, and those iterate this source.
     */
    override suspend fun load() {
        updateCatalog()?.let { updatedCatalog ->
            catalog = updatedCatalog
            state = STATE_INITIALIZED
            fetchError = false
        } ?: run {
            catalog = emptyList()
            state = STATE_ERROR
            fetchError = true
        }
    }

    override fun add(item: MediaMetadataCompat) {
        catalog = catalog.plus(item)
    }

    /**
     * Fetches the settings and the content of the radio and turns them into
     * [MediaMetadataCompat] objects. Returns null if any request fails.
     */
    private suspend fun updateCatalog(): List<MediaMetadataCompat>? {
        // Runs on the IO dispatcher because every fetch below blocks its thread on join.
        return withContext(Dispatchers.IO) {
            try {
                // Settings come first because getLive reads Data.radioSettings and getLogics reads
                // Data.appSettings. Each catch turns any exception, including a failed cast of an
                // unset result, into a null catalog.
                Data.radioSettings = getRadioSettings()
            } catch (exception: Exception) {
                return@withContext null
            }
            try {
                Data.appSettings = getAppSettings()
            } catch (exception: Exception) {
                return@withContext null
            }
            try {
                Data.speakers = getSpeakers()
            } catch (exception: Exception) {
                return@withContext null
            }
            Profile.getData()
            val musicCat = try {
                // The concatenation fixes the catalog order: live entry, programs, logics, program
                // categories, then playlists. A failure inside these fetches comes out of join as
                // a CompletionException and is caught here.
                getLive() + getPrograms() + getLogics() + getProgramCategories() + getPlaylists()
            } catch (exception: Exception) {
                return@withContext null
            }
            val mediaMetadataCompats = musicCat.map { music ->
                val source = music.image.toUri()

                var model = ""
                // An empty image, or one that is only this query suffix, keeps model empty, so
                // both artwork keys are written as empty strings.
                if (source.toString() != "" && source.toString() != "?r=576x576&filter=app"){
                    model = AlbumArtContentProvider.mapUri(source).toString()
                }
                // Only episode, embedded, live and recent entries are playable; every other type,
                // such as logic or playlist, is browsable.
                var flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                if (music.type == "episode" || music.type == "embedded" || music.type == "live" || music.type == "recent") {
                    flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                }
                MediaMetadataCompat.Builder().from(music).apply {
                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, model)
                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, model)
                    // Keep the original artwork URI.
                    putString(ORIGINAL_ARTWORK_URI_KEY, source.toString())
                    if (music.type == "recent"){ // set group title
                        putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Ultimi ascoltati")
                    }
                    putLong("it.lannono.common.media.METADATA_KEY_UAMP_FLAGS", flags.toLong())

                    // Example: offset 40 and duration 1800000 give a start position of 720000; the
                    // default duration of -1 skips this block.
                    if ((music.offset > 0) && (music.duration > 0)) {
                        putLong("it.lannono.common.media.METADATA_KEY_OFFSET", music.offset)
                        putLong(MediaMetadataCompat.METADATA_KEY_DURATION, music.duration)
                        putLong(MEDIA_DESCRIPTION_EXTRAS_START_PLAYBACK_POSITION_MS, (music.offset * music.duration)/100)
                    }
                }.build()
            }.toList()
            // Add description extras
            mediaMetadataCompats.forEach {
                // Copies the whole metadata bundle into the description extras so browsing clients
                // see the custom keys. The ?. skips items whose description has no extras, which
                // from avoids by setting downloadStatus.
                it.description.extras?.putAll(it.bundle)
                // logic, podcast and explore entries get list style, recent entries get grid
                // style, and other types get no style hint; a missing type reads as the text
                // "null" and matches none of these.
                if (it.getString("it.lannono.common.media.METADATA_KEY_TYPE").toString() == "logic" || it.getString("it.lannono.common.media.METADATA_KEY_TYPE").toString() == "podcast" || it.getString("it.lannono.common.media.METADATA_KEY_TYPE").toString() == "explore" ) {
                    it.description.extras?.putInt(
                        MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_SINGLE_ITEM,
                        MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
                    )
                } else if (it.getString("it.lannono.common.media.METADATA_KEY_TYPE").toString() == "recent") {
                    it.description.extras?.putInt(
                        MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_SINGLE_ITEM,
                        MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM
                    )
                }
            }
            mediaMetadataCompats
        }
    }

    /**
     * Moves the blocking loadBitmapFromUrl call onto the IO dispatcher.
     */
    suspend fun getBitmapFromUrl(urlString: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            loadBitmapFromUrl(urlString)
        }
    }

    /**
     * Returns an empty list when Profile.userID is empty. Otherwise it keeps the offset entries
     * that have both timestamp and episode_id, orders them with recentsComparator and keeps the
     * first 10. It then fetches their episode records in one jsonmget call with comma-joined keys,
     * and recentsHandler adds the results to music.
     */
    @Throws(IOException::class)
    private fun getRecents(): List<JsonMusic> {
        val music = mutableListOf<JsonMusic>()
        val recents = mutableListOf<String>()
        if (Profile.userID == ""){
            return music
        }
        val sortedRecents =
            Profile.offsets.entries.filter { entry -> (entry.value as HashMap<String, Any>).containsKey("timestamp") && (entry.value as HashMap<String, Any>).containsKey(
                "episode_id"
            ) }.sortedWith(recentsComparator()).take(10)
        if(sortedRecents.count() == 0){
            return music
        }
        sortedRecents.forEach(fun(ob: Map.Entry<String, Any>) {
            recents += "modules:episodes_all:groups:" + Data.groupId + ":radios:" + Data.radioId + ":" + (ob.value as HashMap<String, Any>)["episode_id"]
        })
        // The IOException thrown inside exceptionally reaches the caller from join, wrapped in a
        // CompletionException.
        Data.get(recents.toTypedArray(), "jsonmget", null, null, null, null, null, null, null).thenAccept(
            recentsHandler(0, music)
        ).exceptionally(fun(e:Throwable?):Void {
            println("recents Error: ${e!!.message}")
            throw IOException("Error getting recents")
        }).join()
        return music
    }

    /**
     * Builds one synthetic entry whose explore type gives it list style and a browsable flag when
     * it is mapped.
     */
    @Throws(IOException::class)
    private fun getExploreContainer(): List<JsonMusic> {
        val music = mutableListOf<JsonMusic>()
        val m = JsonMusic()
        m.id = "__EXPLORE__"
        m.title = "Ascolta per argomento"
        m.image = "android.resource://it.lannono/drawable/ic_explore"
        m.type = "explore"
        music += m
        return music
    }

    /**
     * Returns an empty list when Profile.userID is empty or there are no playlists. Every playlist
     * entry puts the same generated category id in category_id.
     */
    @Throws(IOException::class)
    private fun getPlaylists(): List<JsonMusic> {
        val music = mutableListOf<JsonMusic>()
        if (Profile.userID == ""){
            return music
        }
        if (Profile.playlists.size == 0){
            return music
        }

        val m = JsonMusic()
        val cat = JsonMusic()
        cat.id = System.key(false)
        cat.title = "Le mie Playlist"
        cat.type = "podcast"
        cat.image = "android.resource://it.lannono/drawable/ic_playlists"

        if (Profile.playlists.size == 0) {
            m.title = "La mia playlist"
            m.image = "android.resource://it.lannono/drawable/placeholder_playlist.png"
            m.is_active = true
            m.type = "playlist"
            m.category_id = cat.id
            music += m
        } else {
            // Each playlist becomes an entry keyed by its map key. If it has a non-empty items
            // list, the first item's episode record is fetched and handed to PlaylistEntryParser
            // with the entry, the output list and the key. If the list is empty, the entry gets a
            // placeholder and is added directly. If there is no items key, the entry is not added
            // here.
            for ((k,v) in Profile.playlists){
                val p = (v as HashMap<String, Any>)
                val m = JsonMusic()
                m.id = k
                m.title = p["title"].toString()
                m.is_active = true
                m.type = "playlist"
                m.category_id = cat.id
                if (p["items"] != null) {
                    val items = p["items"] as ArrayList<String>
                    if (items.count() != 0) {
                        val ix = items[0]
                        // The segments are joined with colons, giving
                        // modules:episodes_all:groups:<groupId>:radios:<radioId>:<first item>.
                        Data.get(
                            arrayOf("modules","episodes_all","groups",Data.groupId,"radios",Data.radioId,ix), "jsonget", null, null, null, null, null, null, null
                        ).thenAccept(
                         PlaylistEntryParser(m, music, k)
                        ).exceptionally(fun(e:Throwable?):Void {
                            println("playlists Error: ${e!!.message}")
                            throw IOException("Error getting playlists")
                        }).join()
                    } else {
                        // This is the drawable's numeric resource id as text, not a URI.
                        m.image = R.drawable.placeholder_playlist.toString()
                        Data.categories[k] = "playlist"
                        music += m
                    }
                }
            }
        }
        return music
    }

    /**
     * Reads the home layout from Data.appSettings, so getAppSettings must have run first. The as?
     * cast checks only that home is an ArrayList, because generic arguments are erased; any other
     * type gives null and an empty result with no request.
     */
    @Throws(IOException::class)
    private fun getLogics(): List<JsonMusic> {
        val home = Data.appSettings["home"] as? ArrayList<LinkedTreeMap<String, Any?>>
        val music = mutableListOf<JsonMusic>()
        val logics = mutableListOf<String>()
        home?.forEach { h ->
            if (h["list"] == "logics" && h["is_automotive"].toString() != "false") {
                // as binds tighter than +, so only logic_id is cast; a missing or non-string
                // logic_id throws and fails the whole load.
                logics += "modules:logics:groups:" + Data.groupId + ":radios:" + Data.radioId + ":" + h["logic_id"] as String
                logicsTitles += h["title"].toString()
                logicsIds += h["logic_id"].toString()
            }
        }
        home?.let {
            Data.get(logics.toTypedArray(), "jsonmget", null, null, null, null, null, null, null).thenAccept(
                LogicsParser(music)
            ).exceptionally(fun(e:Throwable?):Void {
                println("logics Error: ${e!!.message}")
                throw IOException("Error getting logics")
            }).join()
        }
        return music
    }

    /**
     * Fetches live programs sorted by title, ascending. programsHandler receives the future, music
     * and now lists. The result is now, sorted with TitleComparator, followed by future, sorted
     * with CreatedAtComparator.
     */
    @Throws(IOException::class)
    private fun getPrograms(): List<JsonMusic> {
        val music = mutableListOf<JsonMusic>()
        var now = mutableListOf<JsonMusic>()
        var future = mutableListOf<JsonMusic>()
        Data.get(arrayOf("modules","programs","groups",Data.groupId,"radios",Data.radioId), "search", "0", "-1", "title", "'-inf'", "+inf","@status:live","asc").thenAccept(
            programsHandler(future, music, now)
        ).exceptionally(fun(e:Throwable?):Void {
            println("programs Error: ${e!!.message}")
            throw IOException("Error getting programs")
        }).join()
        now = now.sortedWith(TitleComparator()).toMutableList()
        future = future.sortedWith(CreatedAtComparator()).toMutableList()
        now.addAll(future)
        return now
    }

    /**
     * Builds the live entry locally, with no request. Its id is the radio id and its stream URL is
     * radioSettings url.streaming, or empty when that is absent, so getRadioSettings must have run
     * first. The entry is also recorded in Data.categories and Data.live.
     */
    @Throws(IOException::class)
    private fun getLive(): List<JsonMusic> {
        val music = mutableListOf<JsonMusic>()
        val m = JsonMusic()
        m.id = Data.radioId
        m.type = "live"
        m.is_active = true
        m.title = "Onda Viva"
        m.abstract = "Ascolta la diretta"
        m.image = "https://cdn.onda-viva.example/img/logo.png"
        val config = Data.radioSettings["url"] as? LinkedTreeMap<String, Any?>
        // as String? throws if streaming is present but is not text.
        m.attach = config?.get("streaming") as String? ?: ""
        music += m
        Data.categories[Data.radioId] = "live"
        Data.live = m
        return music
    }

    /**
     * The ObjectRef is a holder that AppSettingsParser can write into from the callback. After
     * join, an unset element makes the cast throw, and updateCatalog treats that as a failed load.
     */
    @Throws(IOException::class)
    private fun getRadioSettings(): HashMap<String, Any> {
        val settings = Ref.ObjectRef<HashMap<String, Any?>?>()
        Data.get(arrayOf("_radios",Data.radioId), "jsonget", null, null, null, null, null, null, null).thenAccept(
            AppSettingsParser(settings)
        ).exceptionally(fun(e:Throwable?):Void {
            println("Radio settings Error: ${e!!.message}")
            throw IOException("Error getting radio settings")
        }).join()
        return settings.element as HashMap<String, Any>
    }

    private fun getAppSettings(): HashMap<String, Any> {
        val settings = Ref.ObjectRef<HashMap<String, Any?>?>()
        Data.get(arrayOf("configs","radio","groups",Data.groupId,"radios",Data.radioId), "jsonget", null, null, null, null, null, null, null).thenAccept(
            AppSettingsParser(settings)
        ).exceptionally(fun(e:Throwable?):Void {
           println("configs radio Error: ${e!!.message}")
           throw IOException("Error getting configs radio")
        }).join()
        return settings.element as HashMap<String, Any>
    }

    /**
     * zrange goes through the fallback branch of Data.get with start 0, end -1 and sortBy
     * id_order; the parsed entries are then ordered with IdOrderComparator.
     */
    private fun getProgramCategories() : List<JsonMusic> {
        var music = mutableListOf<JsonMusic>()
        Data.get(arrayOf("categories","programs","groups",Data.groupId,"radios",Data.radioId),"zrange", "0", "-1", "id_order", null, null, null, null).thenAccept(
            ProgramCategoriesParser(music)
        ).exceptionally(fun(e:Throwable?):Void {
            println("program categories Error: ${e!!.message}")
            throw IOException("Error getting program categories")
        }).join()
        music = music.sortedWith(IdOrderComparator()).toMutableList()
        return music
    }

    private fun getSpeakerCategories() : HashMap<String, Any> {
        val categories = hashMapOf<String, Any>()
        Data.get(arrayOf("categories","speakers","groups",Data.groupId,"radios",Data.radioId),"search", "0", "-1", "title", "'-inf'", "+inf","@status:live","asc").thenAccept(
            speakerCategoriesHandler(categories)
        ).exceptionally(fun(e:Throwable?):Void {
            println("speaker categories Error: ${e!!.message}")
            throw IOException("Error getting speaker categories")
        }).join()
        return categories
    }

    /**
     * updateCatalog stores the result in Data.speakers, and a failure here fails the whole load.
     */
    private fun getSpeakers() : HashMap<String, Any> {
        val speakers = hashMapOf<String, Any>()
        Data.get(arrayOf("modules","speakers","groups",Data.groupId,"radios",Data.radioId), "search", "0", "-1", "title", "'-inf'", "+inf","@status:live","asc").thenAccept(
            speakersHandler(speakers)
        ).exceptionally(fun(e:Throwable?):Void {
            println("speakers Error: ${e!!.message}")
            throw IOException("Error getting speakers")
        }).join()
        return speakers
    }
}
