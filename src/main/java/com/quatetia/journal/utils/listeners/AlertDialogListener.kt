/*
 * Callbacks for dialog button presses; empty defaults let implementers override only one.
 */
package com.quatetia.journal.utils.listeners

interface AlertDialogListener {
    fun onNegativeClick() {}
    fun onPositiveClick() {}
}
