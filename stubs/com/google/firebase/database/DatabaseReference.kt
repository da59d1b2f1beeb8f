// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the stand-in FirebaseDatabase's JSON tree.
// Reads are answered on the main thread, as the real database answers them.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {

    fun child(pathString: String) = DatabaseReference(database, path + pathSegments(pathString))

    /** Takes a String, Boolean, number or list (stored as a node keyed "0", "1", ...); null removes. */
    fun setValue(value: Any?): Task<Void> = try {
        database.write(path, toJson(value))
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun removeValue(): Task<Void> = setValue(null)

    /** Writes each value under its child key and leaves the node's other children as they are. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> = try {
        update.forEach { (key, value) -> database.write(path + pathSegments(key), toJson(value)) }
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val mainThread = Handler(Looper.getMainLooper())
        try {
            var node: Any? = database.read()
            for (key in path) node = (node as? JSONObject)?.opt(key)
            val snapshot = DataSnapshot(path.lastOrNull(), node)
            mainThread.post { listener.onDataChange(snapshot) }
        } catch (e: Exception) {
            mainThread.post { listener.onCancelled(DatabaseError(e.toString())) }
        }
    }

    private fun toJson(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Number -> value
        is List<*> -> JSONObject().also { node ->
            value.forEachIndexed { index, item -> toJson(item)?.let { node.put(index.toString(), it) } }
        }.takeIf { it.length() > 0 }
        else -> throw IllegalArgumentException("Unsupported value type ${value.javaClass.name}")
    }
}

/** Like the real database, empty segments of a path ("a//b", "/a/") are dropped. */
internal fun pathSegments(pathString: String) = pathString.split('/').filter { it.isNotEmpty() }
