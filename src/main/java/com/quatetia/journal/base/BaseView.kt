/*
 * Contract a screen implements so shared code can drive loading indicators, retry prompts, toolbar
 * and bottom navigation visibility, and alert dialogs.
 */
package com.quatetia.journal.base

import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.quatetia.journal.utils.pixabay.RetryInterface

interface BaseView{

    fun showLoading()
    fun hideLoading()
    fun showRetry(message: String, retry: RetryInterface)
    fun setToolbarTitle(): String
    fun hideToolbarBackIcon()
    fun showToobar()
    fun hideToolbar()
    fun hideBottomNavigation()

    fun onDoneClick()

    /**
     * The button labels default to OK and CANCEL.
     */
    fun alert(title: String, message: String, listener: AlertDialogListener? = null,
              positiveBtnText: String = "OK", negativeBtnText: String = "CANCEL")

}
