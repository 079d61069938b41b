package it.lannono.common.media.library

import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * The signed-in user and the logs the app keeps for them: favorite programs, playback offsets and
 * playlists.
 */
object Profile {
    val userID: String get() = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    var favorites = HashMap<String, Any>()
    var offsets = HashMap<String, Any>()
    var playlists = HashMap<String, Any>()

    // Reads the user's node of the "standard" database; blocks, so call it off the main thread.
    fun getData() {
        favorites = HashMap()
        offsets = HashMap()
        playlists = HashMap()
        if (userID == "") return
        val node = Tasks.await(
            FirebaseDatabase.getInstance(FirebaseApp.getInstance("standard"))
                .getReference("groups/" + Data.groupId + "/radios/" + Data.radioId + "/logs/users/" + userID).get()
        ).value as? Map<String, Any> ?: return
        (node["favorites"] as? HashMap<String, Any>)?.let { favorites = it }
        (node["offsets"] as? HashMap<String, Any>)?.let { offsets = it }
        (node["playlists"] as? HashMap<String, Any>)?.let { playlists = it }
    }
}
