// Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no registry serves.
// The bucket is a folder of the app's own storage, so what is uploaded can be downloaded back.
package com.google.firebase.storage

class FirebaseStorage private constructor() {

    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseStorage()
    }
}
