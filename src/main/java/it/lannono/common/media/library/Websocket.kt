/*
 * Keeps Firebase Realtime Database value listeners in a registry keyed by caller-chosen ids, so a
 * listener attached in startListening can later be detached by id. Both maps use the same id as
 * key. stopListening and stopAll look up the reference and listener together and detach the
 * listener before dropping the entries.
 */
package it.lannono.common.media.library

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.ConcurrentHashMap

object Websocket {

    private val databaseReferences = ConcurrentHashMap<String, DatabaseReference>()
    private val valueEventListeners = ConcurrentHashMap<String, ValueEventListener>()

    /**
     * If the id is already present, both entries are replaced and the earlier listener stays
     * attached to its reference.
     */
    fun startListening(id: String, path: String, onDataChange: (DataSnapshot) -> Unit) {
        val databaseReference = FirebaseDatabase.getInstance().getReference(path)
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                onDataChange.invoke(snapshot)
            }

            // Errors are only printed, and the caller's callback is not invoked on cancellation.
            override fun onCancelled(error: DatabaseError) {
                println("Database error: ${error.message}")
            }
        }

        databaseReference.addValueEventListener(valueEventListener)

        databaseReferences[id] = databaseReference
        valueEventListeners[id] = valueEventListener
    }

    fun stopListening(id: String) {
        val valueEventListener = valueEventListeners[id]
        // For an unknown id nothing is detached, and the removals below do nothing.
        if (valueEventListener != null) {
            databaseReferences[id]?.removeEventListener(valueEventListener)
        }
        databaseReferences.remove(id)
        valueEventListeners.remove(id)
    }

    fun stopAll() {
        valueEventListeners.forEach { (id, listener) ->
            databaseReferences[id]?.removeEventListener(listener)
        }
        databaseReferences.clear()
        valueEventListeners.clear()
    }
}
