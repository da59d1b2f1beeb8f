// Stand-in for Firebase Auth's FirebaseUser (see FirebaseAuth.kt).
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String, val email: String?)
