// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of one node of the stand-in JSON tree.
package com.google.firebase.database

import org.json.JSONObject

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {

    /** A leaf's String, Boolean or number; a Map for a node with children; null when nothing is stored. */
    val value: Any?
        get() = toValue(node)

    /** Children in the real database's key order: integer keys by number first, then the others by name. */
    val children: Iterable<DataSnapshot>
        get() {
            val json = node as? JSONObject ?: return emptyList()
            return json.keys().asSequence()
                .sortedWith(compareBy<String>({ it.toIntOrNull() == null }, { it.toIntOrNull() }, { it }))
                .map { DataSnapshot(it, json.get(it)) }.toList()
        }

    val childrenCount: Long
        get() = (node as? JSONObject)?.length()?.toLong() ?: 0L

    fun child(path: String): DataSnapshot {
        var child: Any? = node
        val segments = pathSegments(path)
        for (key in segments) child = (child as? JSONObject)?.opt(key)
        return DataSnapshot(segments.lastOrNull() ?: key, child)
    }

    private fun toValue(json: Any?): Any? =
        if (json is JSONObject) json.keys().asSequence().associateWith { toValue(json.get(it)) } else json
}
