package com.quatetia.journal.utils

/**
 * Fingerprint prompt of the security screen. Only its listener is used: FingerprintHandler reports
 * each scan to the screen through it.
 */
class FingerPrintDialog {

    interface FingerPrintListener {
        fun onSuccess()
        fun onError(errString: CharSequence)
        fun onFailure()
        fun onHelp()
        fun registerFinger()
    }
}
