// Stand-in for Firebase Realtime Database's DatabaseError: why a read was cancelled (see FirebaseDatabase.kt).
package com.google.firebase.database

class DatabaseError internal constructor(val message: String)
