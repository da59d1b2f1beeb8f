package com.quatetia.journal.base

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.quatetia.journal.utils.showToast

/**
 * Base of the main screen's tabs: the toast, screen-opening and alert helpers of BaseActivity,
 * reached through the host activity.
 */
abstract class BaseFragment : Fragment() {

    fun showToast(msg: String?) {
        activity?.showToast(msg)
    }

    /**
     * extras fills the Bundle put on the intent; the Bundle is both its receiver and its argument.
     */
    fun <T> openActivity(cls: Class<T>, extras: Bundle.(Bundle) -> Unit = {}) {
        val intent = Intent(activity, cls)
        val bundle = Bundle()
        bundle.extras(bundle)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun alert(title: String, msg: String, alertDialogListener: AlertDialogListener? = null) {
        (activity as BaseActivity).alert(title, msg, alertDialogListener)
    }
}
