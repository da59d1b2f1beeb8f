/*
 * Runs the lock settings screen, where the PIN and fingerprint switches are allowed only while a
 * subscription check passes. onCreate connects a BillingClient, and its setup callback loads
 * subscription details and raises isBillingSetup. After that, each touch-down queries active
 * subscriptions into purchasesResult; while isBillingSetup is raised, a match against the stored
 * order id sets purchaseOrderIdFind and writes the plan expiry to PrefManager. The switch
 * listeners check that state and then open either BuyPremiumActivity or a PinLockDialog, whose OK
 * and Cancel callbacks use lockType and the enable flags set just before it opened to decide which
 * PrefManager lock entries to write or clear. Turning fingerprint on first creates an AES key in
 * the Android keystore that needs user authentication, then starts authentication through
 * FingerprintHandler.
 */
package com.quatetia.journal.ui.security

import android.Manifest
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.FingerPrintDialog
import com.quatetia.journal.utils.FingerprintHandler
import com.quatetia.journal.utils.PinLockDialog
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.show
import com.quatetia.journal.utils.showToast
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import kotlinx.android.synthetic.main.activity_security.*
import timber.log.Timber

/**
 * Acts as the listener for the PIN dialog, the fingerprint dialog and billing purchase updates, so
 * the dialogs report back into this activity's shared fields.
 */
class SecurityActivity : BaseActivity(),
    PinLockDialog.PinLockListener,
    FingerPrintDialog.FingerPrintListener,
    PurchasesUpdatedListener {
    private lateinit var keyStore: KeyStore
    private lateinit var keyguardManager: KeyguardManager
    private lateinit var fingerprintManager: FingerprintManager
    private val helper = FingerprintHandler(this)
    /**
     * Stays null until cipherInit succeeds; checkFingerPrint wraps it in a CryptoObject only after
     * that.
     */
    private var cipher: Cipher? = null
    /**
     * Keystore alias shared by generateKey and cipherInit; both must use the same value or getKey
     * finds no key.
     */
    private val KEY_NAME = "androidHive"
    /**
     * Lowered while the code itself flips a switch, so the listener that fires does not open
     * another PIN dialog; each such block raises it again right after.
     */
    private var openDialog = true
    /**
     * Tells onOkDialogClick and onCanceldDialogClick whether the open dialog confirms turning the
     * PIN lock on (true) or off (false).
     */
    private var isPinLockEnable = false
    /**
     * Same role as isPinLockEnable for the fingerprint switch; set to true only after
     * authentication has started in checkFingerPrint.
     */
    private var isFingerPrintEnable = false
    /**
     * Holds "pin_lock" or "pinger_print" to pick the branch in the dialog callbacks; the same
     * strings are passed to PrefManager as lock keys.
     */
    private var lockType = ""
    private lateinit var billingClient: BillingClient
    /**
     * Null until the first touch-driven query completes; the switch listeners read whatever the
     * last completed query stored.
     */
    private var purchasesResult: List<Purchase>? = null
    private var skuList: List<SkuDetails>? = null
    /**
     * Raised once subscription details load, and lowered after the first non-empty purchase query,
     * so order matching runs once per successful setup.
     */
    private var isBillingSetup = false
    private var purchaseOrderIdFind = false

    override fun getLayout(): Int {
        return R.layout.activity_security
    }

    override fun setToolbarTitle(): String {
        return getString(R.string.security)
    }

    override fun isToolbarRequired(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keyguard and fingerprint services are fetched only above API M; fingerPrintManage
        // shows the fingerprint switch under the same test.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            keyguardManager =
                getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            fingerprintManager =
                getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        }
        setupBillingClient()
        hideBottomNavigation()
        // The base toolbar's done button is hidden because changes here are saved through the PIN
        // dialog rather than through a toolbar action.
        findViewById<AppCompatTextView>(R.id.base_toolbar_done).hide()
        setSwitches()
    }

    /**
     * Every touch-down starts an asynchronous subscription query, so purchase state is refreshed
     * whenever the user taps; the touch itself is always passed on unchanged.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
                purchasesResult = purchases
                // Matching runs only after setupBillingClient has loaded the SKUs and only when
                // the query returned at least one purchase.
                if (isBillingSetup && !purchases.isNullOrEmpty()) {
                    isBillingSetup = false
                    purchasesResult?.forEach { purchase ->
                        if (purchase.orderId == PrefManager.getSubOrderId()) {
                            purchaseOrderIdFind = true
                            if (purchase.orderId == PrefManager.getSubOrderId()) {
                                // Maps the last SKU of the purchase to a day count for
                                // compareAndCalculateDate, based on the stored default purchase
                                // time; for example, "sub_monthlly" passes 30, and an unknown SKU
                                // gives an empty plan name.
                                val planName = when (purchase.skus.last()) {
                                    "sub_wekly" -> Constants.compareAndCalculateDate(
                                        PrefManager.getDefaultPurchaseTime(), 7
                                    )!!
                                    "sub_monthlly" -> Constants.compareAndCalculateDate(
                                        PrefManager.getDefaultPurchaseTime(), 30
                                    )!!
                                    "sub_yearly" -> Constants.compareAndCalculateDate(
                                        PrefManager.getDefaultPurchaseTime(), 365
                                    )!!
                                    else -> ""
                                }
                                // A null order id ends only this iteration through return@forEach,
                                // and the loop goes on to the next purchase.
                                PrefManager.setSubscribeDetail(planName, purchase.orderId ?: return@forEach)
                            }
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun setupBillingClient() {
        // The activity itself is registered as the PurchasesUpdatedListener, and pending purchases
        // are enabled on the builder.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Timber.d("billing disconnected")
            }

            // Only an OK setup result queries the three subscription ids; any other code leaves
            // isBillingSetup false, so later touch queries refresh purchasesResult but never match
            // orders.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(listOf("sub_wekly", "sub_monthlly", "sub_yearly"))
                        .setType(BillingClient.SkuType.SUBS)
                        .build()
                    billingClient.querySkuDetailsAsync(params) { billingResult, skuList ->
                        // Process the result.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (skuList != null) {
                                // The qualified this is needed because the lambda parameter
                                // skuList hides the field of the same name.
                                this@SecurityActivity.skuList = skuList
                                isBillingSetup = true
                            } else Timber.d("Sku List Empty")
                        } else {
                            Timber.d("Sku Response Empty" + " Code : ${billingResult.responseCode}")
                        }
                    }
                }
            }
        })
    }

    override fun onSuccess() {

    }

    private fun setSwitches() {
        pinLockManage()
        fingerPrintManage()
        faceRecognitionManage()
    }

    private fun pinLockManage() {
        // The starting state comes from PrefManager and is set before the listener is attached, so
        // restoring it does not trigger the premium check or a dialog.
        sw_pin_lock.isChecked = PrefManager.getPinLock() != ""
        sw_pin_lock.setOnCheckedChangeListener { compoundButton, b ->
            updatePurchasesInPref()
            // The switch is allowed when either there are no queried purchases and the stored
            // default purchase time is non-empty and fails compareDate, or purchases exist and the
            // stored order id was found, or purchases exist without a match and the same
            // default-time test holds. For example, with purchasesResult null and an empty default
            // time, every branch fails and BuyPremiumActivity opens.
            if ((purchasesResult.isNullOrEmpty() &&
                        PrefManager.getDefaultPurchaseTime()!!.isNotEmpty() &&
                        !Constants.compareDate(PrefManager.getDefaultPurchaseTime())) ||
                (!purchasesResult.isNullOrEmpty() &&
                        purchaseOrderIdFind) ||
                (!purchasesResult.isNullOrEmpty() &&
                        !purchaseOrderIdFind &&
                        PrefManager.getDefaultPurchaseTime()!!.isNotEmpty() &&
                        !Constants.compareDate(PrefManager.getDefaultPurchaseTime()))
            ) {
                lockType = "pin_lock"
                setPinLock(b)
            } else {
                // Turning the switch back off fires this listener again with b false.
                sw_pin_lock.isChecked = false
                openActivity(BuyPremiumActivity::class.java)
            }
        }
    }

    /**
     * Both directions open the same dialog; only isPinLockEnable tells the callback whether to
     * save a new PIN or check the current one. Nothing happens while openDialog is lowered.
     */
    private fun setPinLock(b: Boolean) {
        if (b && openDialog) {
            isPinLockEnable = true
            openPinLockPopUp()
        }
        if (!b && openDialog) {
            isPinLockEnable = false
            openPinLockPopUp()
        }
    }

    /**
     * The fingerprint dialog callbacks do nothing; fingerprint state changes are confirmed through
     * the PIN dialog instead.
     */
    override fun onError(errString: CharSequence) {

    }

    override fun onFailure() {

    }

    override fun onHelp() {

    }

    private fun fingerPrintManage() {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            sw_finger_print.show()
        } else {
            sw_finger_print.hide()
        }
        // Any non-empty stored fingerprint value counts as enabled.
        sw_finger_print.isChecked = PrefManager.getFingerPrint() != ""
        sw_finger_print.setOnCheckedChangeListener { compoundButton, b ->
            updatePurchasesInPref()
            if ((purchasesResult.isNullOrEmpty() &&
                        PrefManager.getDefaultPurchaseTime()!!.isNotEmpty() &&
                        !Constants.compareDate(PrefManager.getDefaultPurchaseTime())) ||
                (!purchasesResult.isNullOrEmpty() &&
                        purchaseOrderIdFind) ||
                (!purchasesResult.isNullOrEmpty() &&
                        !purchaseOrderIdFind &&
                        PrefManager.getDefaultPurchaseTime()!!.isNotEmpty() &&
                        !Constants.compareDate(PrefManager.getDefaultPurchaseTime()))
            ) {
                // Turning the switch on runs the device checks before asking for a PIN, while
                // turning it off asks for the existing PIN to confirm.
                if (b) {
                    lockType = "pinger_print"
                    checkFingerPrint()
                } else if (!b && openDialog) {
                    lockType = "pinger_print"
                    isFingerPrintEnable = false
                    openPinLockPopUp()
                }
            } else {
                sw_finger_print.isChecked = false
                openActivity(BuyPremiumActivity::class.java)
            }
        }
    }

    private fun faceRecognitionManage() {
        sw_face_recognition.setOnCheckedChangeListener { compoundButton, b ->

        }
    }

    private fun openPinLockPopUp() {
        // The dialog reports to this activity through both the context and listener arguments.
        val pinlockDialog = PinLockDialog(this, this, 1)
        pinlockDialog.show(supportFragmentManager, pinlockDialog.tag)
        // Being non-cancelable means the dialog closes only through onOkDialogClick or
        // onCanceldDialogClick, so every toggle ends in one of them.
        pinlockDialog.isCancelable = false
    }

    override fun onOkDialogClick(pinValue: String) {
        if (lockType == "pin_lock") {
            if (isPinLockEnable) {
                openDialog = false
                sw_pin_lock.isChecked = true
                openDialog = true
                PrefManager.setSecurityLock(
                    pinValue,
                    "pin_lock"
                )
            }
            if (!isPinLockEnable) {
                // Disabling requires the entered value to equal the stored PIN; a mismatch shows a
                // toast and reopens the dialog until the user enters it or cancels.
                if (pinValue == PrefManager.getPinLock()) {
                    openDialog = false
                    sw_pin_lock.isChecked = false
                    openDialog = true
                    PrefManager.clearSecurityLock("pin_lock")
                    // The fingerprint lock is cleared along with the PIN, so fingerprint is not
                    // left on without a PIN.
                    if (PrefManager.getFingerPrint() != "") {
                        openDialog = false
                        sw_finger_print.isChecked = false
                        openDialog = true
                        PrefManager.clearSecurityLock("pinger_print")
                    }
                } else {
                    showToast("Pin lock wrong.")
                    openPinLockPopUp()
                }
            }
        }
        if (lockType == "pinger_print") {
            if (isFingerPrintEnable) {
                // With no PIN stored yet, the entered value becomes the PIN and both locks are
                // saved together. Otherwise the entered value must match the existing PIN first.
                if (PrefManager.getPinLock() == "") {
                    openDialog = false
                    sw_pin_lock.isChecked = true
                    openDialog = true
                    PrefManager.setSecurityLock(
                        pinValue,
                        "pin_lock"
                    )
                    PrefManager.setSecurityLock(
                        "pinger_print",
                        "pinger_print"
                    )
                    // Ends the fingerprint listening that checkFingerPrint started, once the PIN
                    // step has finished enabling the lock.
                    helper.stopFingerAuth()
                } else {
                    if (PrefManager.getPinLock() == pinValue) {
                        openDialog = false
                        sw_pin_lock.isChecked = true
                        openDialog = true
                        PrefManager.setSecurityLock(
                            pinValue,
                            "pin_lock"
                        )
                        PrefManager.setSecurityLock(
                            "pinger_print",
                            "pinger_print"
                        )
                        helper.stopFingerAuth()
                    } else {
                        showToast("Pin lock wrong.")
                        openPinLockPopUp()
                    }
                }
            }
            if (!isFingerPrintEnable) {
                // Disabling fingerprint alone still asks for the PIN but leaves the PIN lock in
                // place.
                if (pinValue == PrefManager.getPinLock()) {
                    openDialog = false
                    sw_finger_print.isChecked = false
                    openDialog = true
                    PrefManager.clearSecurityLock("pinger_print")
                } else {
                    showToast("Pin lock wrong.")
                    openPinLockPopUp()
                }
            }
        }
    }

    /**
     * Cancel puts the switch back to where it was before the user toggled it: an enable that was
     * cancelled turns it off, and a disable that was cancelled turns it back on. openDialog is
     * lowered so the reset does not reopen the dialog.
     */
    override fun onCanceldDialogClick() {
        if (lockType == "pin_lock") {
            if (isPinLockEnable) {
                openDialog = false
                sw_pin_lock.isChecked = false
                openDialog = true
            }
            if (!isPinLockEnable) {
                openDialog = false
                sw_pin_lock.isChecked = true
                openDialog = true
            }
        }
        if (lockType == "pinger_print") {
            if (isFingerPrintEnable) {
                openDialog = false
                sw_finger_print.isChecked = false
                openDialog = true
            }
            if (!isFingerPrintEnable) {
                openDialog = false
                sw_finger_print.isChecked = true
                openDialog = true
            }
        }
    }

    override fun registerFinger() {

    }

    /**
     * Checks run in order (sensor, permission, enrolled fingerprints, secure lock screen), and
     * each failure shows a toast; only when all four pass does authentication start and the PIN
     * dialog open.
     */
    private fun checkFingerPrint() {
        if (!fingerprintManager.isHardwareDetected) {
            showToast("Your Device does not have a Fingerprint Sensor")
        } else {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.USE_FINGERPRINT
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                this.showToast("Fingerprint authentication permission not enabled")
            } else {
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    this.showToast("Register at least one fingerprint in Settings")
                    // With no fingerprints enrolled, the system screen for setting a new password
                    // opens and the switch is turned off.
                    startActivity(Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD))
                    sw_finger_print.isChecked = false
                } else {
                    if (!keyguardManager.isKeyguardSecure) {
                        this.showToast("Lock screen security not enabled in Settings")
                    } else {
                        generateKey()
                        if (cipherInit()) {
                            val cryptoObject =
                                FingerprintManager.CryptoObject(cipher!!)
                            helper.startAuth(fingerprintManager, cryptoObject)
                            isFingerPrintEnable = true
                            // isPinLockEnable also becomes true here, but because lockType is
                            // "pinger_print" the OK callback takes the fingerprint branch.
                            setPinLock(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates an AES key under KEY_NAME in the Android keystore, using CBC and PKCS7 padding and
     * needing user authentication, so it can be used only through an authenticated operation.
     * Checked exceptions are rethrown as RuntimeException.
     */
    private fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val keyGenerator: KeyGenerator
        try {
            keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }


        try {
            // Loading with null is how the AndroidKeyStore provider is set up; it takes no input
            // stream or password.
            keyStore.load(null)
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7
                    )
                    .build()
            )
            keyGenerator.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: CertificateException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Returns true or throws a RuntimeException; it never returns false, so the test in
     * checkFingerPrint proceeds whenever no exception is thrown.
     */
    fun cipherInit(): Boolean {
        try {
            cipher =
                Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7
                )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        try {
            keyStore.load(null)
            // The key is fetched by the same alias it was generated under; the keystore needs no
            // password here, so null is passed.
            val key = keyStore.getKey(
                KEY_NAME,
                null
            ) as SecretKey
            // Encrypt mode prepares the cipher that the fingerprint CryptoObject carries into
            // authentication.
            cipher!!.init(Cipher.ENCRYPT_MODE, key)
            return true
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }
    }

    /**
     * Purchase updates sent to this listener are ignored; subscription state here is refreshed
     * only by the query in dispatchTouchEvent.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
    }

}
