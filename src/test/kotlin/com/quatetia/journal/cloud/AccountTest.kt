/*
 * Runs the Google sign-in screen end to end without the real sign-in activity. signIn taps the
 * button, captures the started request and replies with a built account. The tests then inspect
 * preferences, the current Firebase user and values in the database, read through stored. The
 * three tests cover a first sign-in, a returning account whose stored trial flag and purchases are
 * loaded, and a token the sign-in cannot accept.
 */
package com.quatetia.journal.cloud

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.view.WindowManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.data.firebase.FirebaseHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.login.LoginActivity
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {

    /** A Google ID token naming the account, as the sign-in activity hands it back (unsigned). */
    private fun idToken(sub: String, email: String): String {
        // Encodes URL-safe Base64 with no padding or line breaks, the form JWT segments use.
        val encode = { json: String ->
            Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        // Header and payload are joined by dots with a fixed third segment, giving the three-part
        // token shape with sub and email in the payload.
        return encode("""{"alg":"RS256"}""") + "." + encode("""{"sub":"$sub","email":"$email"}""") + ".sig"
    }

    /** Opens the sign-in screen, taps the button and delivers the result the Google sign-in activity would. */
    private fun signIn(sub: String, email: String, idToken: String = idToken(sub, email)): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.signIn).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(898, request.requestCode)
        // The account carries the given sub, token and email.
        val account = GoogleSignInAccount.zaa(sub, idToken, email, null, null, null, null, 0L, sub, emptySet())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        // Lets the sign-in and database work that follows the result finish before the caller
        // inspects anything.
        idle()
        return activity
    }

    private fun stored(path: String): Any? {
        var value: Any? = null
        // A single-value listener fires once with the current value, and idle lets it be
        // delivered. The method returns null when the path holds nothing or no answer came.
        Firebase.database.reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    @Test
    fun newAccountSignsInWithoutTrialOrPurchaseAndOpensTheMainScreen() {
        val activity = signIn("google-1", "ann@example.com")

        assertEquals("google-1", PrefManager.getLoggedInUserId())
        assertEquals("google-1", FirebaseAuth.getInstance().currentUser?.uid)
        // A first sign-in writes trialAcquired false under the user's node and mirrors it into
        // preferences.
        assertEquals(false, stored("users/google-1/trialAcquired"))
        assertFalse(PrefManager.getTrialAcquired())
        // With no purchase stored, the default purchase time stays empty.
        assertEquals("", PrefManager.getDefaultPurchaseTime())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun returningAccountReadsItsTrialFlagAndValidPurchasesWhileExpiredOnesAreDeleted() {
        signIn("google-2", "bob@example.com")
        val purchases = Firebase.database.reference.child("users").child("google-2").child("purchases")
        // Sets the trial flag through the helper while google-2 is signed in.
        FirebaseHelper.putTrialAcquired(true)
        val validEnd = Constants.getIncrementedDaysCurrentDateTimeString(20)
        purchases.child("BASIC").child("startDate").setValue(Constants.getIncrementedDaysCurrentDateTimeString(-10))
        purchases.child("BASIC").child("endDate").setValue(validEnd)
        purchases.child("BASIC").child("orderId").setValue("GPA.1")
        purchases.child("PRO").child("startDate").setValue(Constants.getIncrementedDaysCurrentDateTimeString(-5))
        // PRO ended one day ago, so the next sign-in should drop it.
        purchases.child("PRO").child("endDate").setValue(Constants.getIncrementedDaysCurrentDateTimeString(-1))
        purchases.child("PRO").child("orderId").setValue("GPA.2")
        // Preferences are cleared before signing in again, so whatever they hold afterwards can
        // only come from the database.
        PrefManager.putTrialAcquired(false)
        PrefManager.setSubscribeDetail("", "")

        val activity = signIn("google-2", "bob@example.com")

        assertTrue(PrefManager.getTrialAcquired())
        assertEquals(validEnd, PrefManager.getDefaultPurchaseTime())
        assertEquals("GPA.1", PrefManager.getSubOrderId())
        // Only BASIC is still valid, so it fills the default slot and secondary stays empty.
        assertEquals("", PrefManager.getSecondaryPackageTime())
        // The expired PRO node is deleted from the database, not just skipped.
        assertNull(stored("users/google-2/purchases/PRO"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun failedSignInLeavesTheScreenUsable() {
        // A malformed token makes the sign-in fail after the account result arrives.
        val activity = signIn("google-3", "cy@example.com", idToken = "not-a-token")

        // The stored user id stays at "~" and no Firebase user exists.
        assertEquals("~", PrefManager.getLoggedInUserId())
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The loading overlay is hidden and the window accepts touches again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.frameLayout_base).visibility)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // Drains every started activity until none is left, so a MainActivity start anywhere in
        // the queue fails the check.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }
        assertFalse(MainActivity::class.java.name in started.toList())
        // Back still closes the screen after the failure.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
