// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no registry serves.
// The database is one JSON tree kept in a file of the app's own storage, so what is written can be read back.
package com.google.firebase.database

import com.quatetia.journal.base.BaseApp
import org.json.JSONObject
import java.io.File

class FirebaseDatabase private constructor() {

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    private val file: File
        get() = File(BaseApp.context.filesDir, "firebase-database.json")

    internal fun read(): JSONObject = if (file.exists()) JSONObject(file.readText()) else JSONObject()

    /** Writes the value at the path; a null value removes the node and the parents it leaves empty. */
    internal fun write(path: List<String>, value: Any?) {
        val root = read()
        val parents = arrayListOf(root)
        for (key in path.dropLast(1)) {
            val next = parents.last().optJSONObject(key) ?: JSONObject().also { parents.last().put(key, it) }
            parents.add(next)
        }
        if (value == null) parents.last().remove(path.last()) else parents.last().put(path.last(), value)
        for (i in parents.lastIndex downTo 1) if (parents[i].length() == 0) parents[i - 1].remove(path[i - 1])
        file.writeText(root.toString())
    }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseDatabase()
    }
}
