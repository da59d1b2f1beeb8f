package com.quatetia.journal.utils

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal

/**
 * Runs one fingerprint scan and reports its outcome to the context, which is the screen's
 * FingerPrintDialog.FingerPrintListener. The constructor touches no system service, so it may run
 * before the activity is attached.
 */
@Suppress("DEPRECATION")
class FingerprintHandler(private val context: Context) : FingerprintManager.AuthenticationCallback() {

    private var cancellationSignal: CancellationSignal? = null
    private val listener get() = context as? FingerPrintDialog.FingerPrintListener

    fun startAuth(manager: FingerprintManager, cryptoObject: FingerprintManager.CryptoObject) {
        cancellationSignal = CancellationSignal()
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
    }

    fun stopFingerAuth() {
        cancellationSignal?.cancel()
        cancellationSignal = null
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        listener?.onSuccess()
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        listener?.onError(errString)
    }

    override fun onAuthenticationFailed() {
        listener?.onFailure()
    }

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) {
        listener?.onHelp()
    }
}
