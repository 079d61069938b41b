// Stand-in for Firebase Realtime Database: one in-memory tree for each FirebaseApp, with value listeners.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

class DataSnapshot(val value: Any?)

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any>()
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    fun getReference(path: String) = DatabaseReference(this, split(path))

    internal fun snapshot(path: List<String>) = synchronized(this) { DataSnapshot(copy(read(root, path))) }

    internal fun update(path: List<String>, values: Map<String, Any?>) {
        val touched = synchronized(this) {
            values.forEach { (k, v) ->
                val full = path + split(k)
                var node = root
                full.dropLast(1).forEach { seg -> node = node[seg] as? HashMap<String, Any> ?: HashMap<String, Any>().also { node[seg] = it } }
                // Deleting the last child leaves its parent as an empty map, so a snapshot there
                // gives an empty map, unlike Firebase, which keeps no empty nodes and gives null.
                if (v == null) node.remove(full.last()) else node[full.last()] = copy(v)!!
            }
            listeners.filter { (p, _) -> values.keys.any { k -> related(p, path + split(k)) } }
        }
        // Listeners run synchronously here, inside updateChildren and likewise inside
        // addValueEventListener, whereas Firebase delivers value events later on the main thread.
        touched.forEach { (p, l) -> l.onDataChange(snapshot(p)) }
    }

    internal fun addListener(path: List<String>, listener: ValueEventListener) {
        synchronized(this) { listeners += path to listener }
        listener.onDataChange(snapshot(path))
    }

    internal fun removeListener(path: List<String>, listener: ValueEventListener) = synchronized(this) {
        listeners.removeAll { it.first == path && it.second === listener }
    }

    private fun related(a: List<String>, b: List<String>) = a.take(b.size) == b.take(a.size)

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic fun getInstance(): FirebaseDatabase = getInstance(FirebaseApp.getInstance())

        @JvmStatic fun getInstance(app: FirebaseApp): FirebaseDatabase = synchronized(instances) {
            instances.getOrPut(app.name) { FirebaseDatabase() }
        }

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        private fun read(node: Any?, path: List<String>): Any? = path.fold(node) { n, k -> (n as? Map<*, *>)?.get(k) }

        private fun copy(v: Any?): Any? = when (v) {
            is Map<*, *> -> HashMap<String, Any>().also { m -> v.forEach { (k, x) -> if (x != null) m[k.toString()] = copy(x)!! } }
            is List<*> -> ArrayList(v.map { copy(it) })
            else -> v
        }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun child(path: String) = DatabaseReference(db, this.path + FirebaseDatabase.split(path))

    fun updateChildren(values: Map<String, Any?>): Task<Void> {
        db.update(path, values)
        return Tasks.forResult(null)
    }

    fun get(): Task<DataSnapshot> = Tasks.forResult(db.snapshot(path))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.addListener(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        db.removeListener(path, listener)
    }
}
