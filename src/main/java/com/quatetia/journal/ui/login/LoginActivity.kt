/*
 * Signs a user in with Google, trades the Google ID token for a Firebase credential, then fetches
 * the user's purchases before opening the main screen. The sign-in button launches the Google
 * intent. onActivityResult reads the account and passes its token to firebaseAuthWithGoogle, which
 * stores the user's id and email and asks FirebaseHelper for purchases with this activity as
 * listener. The onGetPurchases callback writes subscription details to prefs, lifts the loader,
 * opens MainActivity and finishes. prepareGSOAndSignInClient must run before googleSignInClient is
 * touched. isLoggingIn, set only through showLoadingAndRestrictTouch, ties the loader to
 * back-press handling.
 */
package com.quatetia.journal.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.QuoteEntity
import com.quatetia.journal.data.firebase.FirebaseDataListener
import com.quatetia.journal.data.firebase.FirebaseHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.PurchaseHolder
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.selectionNotes.BackupNotesModel
import com.quatetia.journal.ui.selectionNotes.SelectableNoteModel
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.showToast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import timber.log.Timber

class LoginActivity : BaseActivity(),FirebaseDataListener {

    private lateinit var auth: FirebaseAuth

    /**
     * True while the loader is up; onBackPressed checks it so the user cannot leave mid-login.
     */
    private var isLoggingIn: Boolean = false
    private lateinit var gso: GoogleSignInOptions
    private lateinit var googleSignInClient: GoogleSignInClient

    override fun getLayout(): Int {
        return  R.layout.activity_login

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hideBottomNavigation()
       auth = FirebaseAuth.getInstance()

        prepareGSOAndSignInClient()
        // With no Firebase user, the Google client is signed out too, so a cached Google account
        // does not carry over into a fresh login.
        if (auth.currentUser == null) {
            googleSignInClient.signOut()
        }

        findViewById<AppCompatButton>(R.id.signIn).setOnClickListener {
            if (Constants.isNetworkAvailable()) {

                // RC_SIGN_IN is the request code that onActivityResult checks for.
                startActivityForResult(googleSignInClient.signInIntent, Constants.RC_SIGN_IN)
            } else {
                showToast(this, "Network not Available!")
            }
        }

        // themeType comes from BaseActivity; any value other than "light" or "dark" leaves the
        // layout's own background.
        if (themeType == "light")
        {
            findViewById<ConstraintLayout>(R.id.login_bg).setBackgroundColor(resources.getColor(android.R.color.white))
        }
        else if (themeType == "dark")
        {
            findViewById<ConstraintLayout>(R.id.login_bg).setBackgroundColor(resources.getColor(android.R.color.black))
        }
        findViewById<AppCompatTextView>(R.id.base_toolbar_done).hide()
    }

    override fun onBackPressed() {
        // Back presses are swallowed, not queued, while a login is in progress.
        if (!isLoggingIn) {
            super.onBackPressed()
        }
    }

    private fun prepareGSOAndSignInClient() {
        // requestIdToken with the web client id is what makes account.idToken non-null;
        // firebaseAuthWithGoogle depends on that token.
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    override fun isToolbarRequired(): Boolean {
        return true
    }

    override fun setToolbarTitle(): String {
        return "Settings"

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constants.RC_SIGN_IN) {

            // The loader appears only on RESULT_OK. A cancelled or failed sign-in makes getResult
            // throw ApiException, which is caught and lifts the loader, so the screen stays usable.
            if (resultCode == RESULT_OK) {
                showLoadingAndRestrictTouch(true)
            }

            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                showToast(this,"Login Successful")
                // Success here only covers the Google step; the loader stays up until the Firebase
                // sign-in and the purchase fetch finish.
                firebaseAuthWithGoogle(account?.idToken!!)
            } catch (e: ApiException) {
                Timber.d("eeeeeeeeeeeeeee ${e.message}")
                // Lifting the loader also resets isLoggingIn, so back works again.
                showLoadingAndRestrictTouch(false)
            }
        }
    }

    private fun firebaseAuthWithGoogle(idToken: String) {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser
                    // The uid and email are saved before the purchase request, which runs after a
                    // successful sign-in.
                    PrefManager.putFirebaseUserId(user?.uid!!)
                    PrefManager.putFirebaseUserEmail(user.email!!)
                    // The answer arrives asynchronously in onGetPurchases, which is the only place
                    // that ends the successful flow.
                    FirebaseHelper.getPurchases(this)

                    // A new user gets the trial flag written as false in both Firebase and prefs;
                    // a returning user has the stored value fetched instead.
                    val isNewUser = task.result?.additionalUserInfo?.isNewUser!!

                    if (isNewUser) {
                        FirebaseHelper.putTrialAcquired(false)
                        PrefManager.putTrialAcquired(false)
                    } else {
                        FirebaseHelper.getTrialAcquired()
                    }
                } else {
                    // On a failed Firebase sign-in the user stays on this screen with touches
                    // re-enabled.
                    showLoadingAndRestrictTouch(false)
                    Timber.d("Login Failed ${task.exception}")
                }
            }
    }

    override fun onGetPurchases(purchaseList: java.util.ArrayList<PurchaseHolder>) {
        Timber.d("ppppppppp SIZE ${purchaseList.size}  ")
        if (purchaseList.isEmpty()){
            // No purchases clears the primary subscription detail with empty strings.
            PrefManager.setSubscribeDetail("","")
        } else {
            val packageOneDate = arrayListOf("", "", "")
            val packageOrderId = arrayListOf("","","")
            // Purchase i fills slot i. With two purchases where compareDate is true for the first,
            // that one is deleted and slot 0 stays empty, so only the secondary package pref is
            // written.
            for (i in purchaseList.indices) {
                if (Constants.compareDate(purchaseList[i].endDate)) {
                    FirebaseHelper.deleteUserPurchase(purchaseList[i].purchaseTitle)
                } else {
                 packageOneDate[i] = purchaseList[i].endDate
                 packageOrderId[i] = purchaseList[i].orderId
                }
            }
            // Set Package One Subscription Time and Order Id
            if(packageOneDate[0]!="")
            PrefManager.setSubscribeDetail(packageOneDate[0],packageOrderId[0])
            // Set Package Two Subscription Time and Order Id
            if (packageOneDate[1]!="")
            PrefManager.setSecondaryPackageTimeAndOrderId(packageOneDate[1],packageOrderId[1])
            // Set Package Three Subscription Time and Order Id
            if (packageOneDate[2]!="")
            PrefManager.setTernaryPackageTime(packageOneDate[2],packageOrderId[2])

            Timber.d("ddddd $packageOneDate")
        }
        // finish() removes the login screen, so back from MainActivity does not return here.
        showLoadingAndRestrictTouch(false)
        openActivity(this,MainActivity::class.java)
        finish()
    }

    /**
     * These listener methods only delegate to the interface defaults; login needs only purchases.
     */
    override fun onBackupsDownload(list: java.util.ArrayList<BackupNotesModel>) {
        super.onBackupsDownload(list)
    }

    override fun onNotesDownloaded(list: java.util.ArrayList<SelectableNoteModel>) {
        super.onNotesDownloaded(list)
    }

    override fun onSyncedNotesDownload(list: java.util.ArrayList<Note>) {
        super.onSyncedNotesDownload(list)
    }

    override fun onSyncedQuotesDownload(list: java.util.ArrayList<QuoteEntity>) {
        super.onSyncedQuotesDownload(list)
    }

    private fun showLoadingAndRestrictTouch(showLoader: Boolean) {
        isLoggingIn = showLoader
        if (showLoader) {
            showLoading()
            // FLAG_NOT_TOUCHABLE makes the window ignore all touches, so the sign-in button cannot
            // be tapped again while waiting.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        } else {
            hideLoading()
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }
}
