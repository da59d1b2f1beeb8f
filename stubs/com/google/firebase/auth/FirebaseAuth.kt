// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), a sign-in service that is not rebuilt.
// It signs in the account that the Google ID token of the credential names (its "sub" and "email" claims)
// and keeps the signed-in user and the accounts seen before in the app's own preferences.
package com.google.firebase.auth

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.quatetia.journal.base.BaseApp
import org.json.JSONObject

class FirebaseAuth private constructor() {

    private val prefs
        get() = BaseApp.context.getSharedPreferences("firebase_auth", Context.MODE_PRIVATE)

    val currentUser: FirebaseUser?
        get() = prefs.getString("uid", null)?.let { FirebaseUser(it, prefs.getString("email", null)) }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val payload = credential.idToken!!.split('.')[1]
        val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE)))
        val uid = claims.getString("sub")
        val knownAccounts = prefs.getStringSet("accounts", emptySet())!!
        prefs.edit().putString("uid", uid).putString("email", claims.optString("email").ifEmpty { null })
            .putStringSet("accounts", knownAccounts + uid).apply()
        Tasks.forResult(AuthResult(AdditionalUserInfo(uid !in knownAccounts)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun signOut() {
        prefs.edit().remove("uid").remove("email").apply()
    }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseAuth()
    }
}
