// Stand-in for the firebase-database-ktx extension: Firebase.database is the stand-in FirebaseDatabase.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()
