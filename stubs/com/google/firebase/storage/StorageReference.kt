// Stand-in for Firebase Storage's StorageReference: a file path in the stand-in bucket folder (see FirebaseStorage.kt).
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.quatetia.journal.base.BaseApp
import java.io.File

class StorageReference internal constructor(private val path: String) {

    /** As in the real Storage, repeated and trailing '/' are collapsed: "a//b/" names "a/b". */
    fun child(pathString: String) =
        StorageReference("$path/$pathString".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    fun putFile(uri: Uri): Task<Void> = copy(File(uri.path!!), stored)

    fun getFile(destinationFile: File): Task<Void> = copy(stored, destinationFile)

    private val stored: File
        get() = File(File(BaseApp.context.filesDir, "firebase-storage"), path)

    private fun copy(from: File, to: File): Task<Void> = try {
        from.copyTo(to, overwrite = true)
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
