// Stand-in for Firebase Auth's AuthResult and AdditionalUserInfo (see FirebaseAuth.kt).
package com.google.firebase.auth

class AuthResult internal constructor(val additionalUserInfo: AdditionalUserInfo?)

class AdditionalUserInfo internal constructor(val isNewUser: Boolean)
