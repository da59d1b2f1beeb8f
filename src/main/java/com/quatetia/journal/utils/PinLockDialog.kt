/*
 * Shows a five-digit PIN keypad in a dialog and hands the finished PIN back through
 * PinLockListener. onCreateDialog builds a full-width window with no title bar, onCreateView
 * inflates the keypad layout, and onViewCreated wires the buttons to onClick. Each tap in onClick
 * edits the shared pinValue string, and updateDotsView then repaints the five indicator dots from
 * its length. OK passes the PIN on only when exactly five digits are present, and Cancel reports
 * cancellation; both close the dialog.
 */
package com.quatetia.journal.utils

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import timber.log.Timber

/**
 * The activity is used only as the context for the message shown when OK is pressed too early.
 * Because listener is a var, it can be replaced after construction.
 */
class PinLockDialog(
    private val activity: BaseActivity,
    var listener: PinLockListener,
    type: Int
) :
    DialogFragment(), View.OnClickListener {

    /**
     * Digits entered so far, in tap order. onClick keeps it between 0 and 5 characters, and a new
     * instance starts empty.
     */
    private var pinValue: String = ""

    /**
     * The empty ConstraintLayout is only the first content view. DialogFragment places the keypad
     * view returned by onCreateView into this dialog afterwards.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val viewGroup = ConstraintLayout(requireContext())
        viewGroup.layoutParams = ViewGroup.LayoutParams(340, ViewGroup.LayoutParams.WRAP_CONTENT)

        val dialog = Dialog(requireContext())
        // requestWindowFeature must run before setContentView, because Android throws if a window
        // feature is requested after content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(viewGroup)
        // The window is stretched to the full screen width and sized to its content's height. The
        // safe call skips this step when there is no window.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return dialog
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates the keypad layout with the ten digit keys, OK, Cancel, delete and the dots
        // v_one to v_five.
        val rootView = inflater.inflate(R.layout.dialog_pinlock, container, true)
        // Keeps this fragment instance, and with it pinValue, across configuration changes such as
        // rotation, instead of recreating it.
        retainInstance = true
        return rootView
    }


    /**
     * Click listeners need the inflated view, so they are set up here. Before onCreateView has
     * returned, requireView would throw.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listeners()
    }

    /**
     * Routes every keypad button to onClick.
     */
    private fun listeners() {
        requireView().findViewById<AppCompatTextView>(R.id.tv_ok_pin_lock).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_pin_lock).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.tv_delete).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_one).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_two).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_three).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_four).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_five).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_six).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_seven).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_eight).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_nine).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_zero).setOnClickListener(this)


    }

    /**
     * Chooses the action by the tapped view's id. A null view or an unknown id matches no branch
     * and does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {

            R.id.tv_ok_pin_lock -> {
                // Only exactly five digits are accepted. With "1234" the warning is shown and the
                // dialog stays open; with "12345" the listener receives "12345" and the dialog
                // closes.
                if (pinValue.length == 5) {
                    listener.onOkDialogClick(pinValue)
                    dismiss()
                } else {
                    showToast(activity, "Please enter 5 digits.")
                }

            }

            R.id.tv_cancel_pin_lock -> {
                // Cancel does not check or clear pinValue; it always reports cancellation and
                // closes the dialog.
                listener.onCanceldDialogClick()
                dismiss()
            }

            R.id.tv_delete -> {

                // Deleting from an empty PIN leaves it empty. The dots are repainted in both
                // cases, so "123" becomes "12" and two dots stay coloured.
                if (pinValue.length > 0)
                    pinValue = pinValue.dropLast(1)
                updateDotsView(pinValue.length)
            }

            R.id.tv_one -> {
                // Each digit key adds its digit only while fewer than five are entered, so a tap
                // on "12345" leaves it unchanged. The empty-string branch gives the same result as
                // appending, so "" followed by a tap on 1 becomes "1".
                if (pinValue.length < 5)
                    pinValue = if (pinValue != "") pinValue + "1" else "1"
                updateDotsView(pinValue.length)
                // Logs only the new length, not the digits.
                Timber.d("sizeString   " + pinValue.length)
            }

            R.id.tv_two -> {
                if (pinValue.length < 5)
                    pinValue = if (pinValue != "") pinValue + "2" else "2"
                updateDotsView(pinValue.length)
            }

            R.id.tv_three -> {
                if (pinValue.length < 5)
                    pinValue = if (pinValue != "") pinValue + "3" else "3"
                updateDotsView(pinValue.length)
            }

            R.id.tv_four -> {
                if (pinValue.length < 5)
                    pinValue = if (pinValue != "") pinValue + "4" else "4"
                updateDotsView(pinValue.length)
            }

            R.id.tv_five -> {
                if (pinValue.length < 5)
                    pinValue = if (pinValue != "") pinValue + "5" else "5"
                updateDotsView(pinValue.length)
            }

            R.id.tv_six -> {
                if (pinValue.length < 5)
                    pinValue = if (pinValue != "") pinValue + "6" else "6"
                updateDotsView(pinValue.length)
            }

            R.id.tv_seven -> {
                if (pinValue.length < 5)
                    pinValue = if (pinValue != "") pinValue + "7" else "7"
                updateDotsView(pinValue.length)
            }

            R.id.tv_eight -> {
                if (pinValue.length < 5)
                    pinValue = if (pinValue != "") pinValue + "8" else "8"
                updateDotsView(pinValue.length)
            }

            R.id.tv_nine -> {
                if (pinValue.length < 5)
                    pinValue = if (pinValue != "") pinValue + "9" else "9"
                updateDotsView(pinValue.length)
            }

            // Zero follows the same rule as the other digits, so "00000" is a valid five-digit
            // PIN.
            R.id.tv_zero -> {
                if (pinValue.length < 5)
                    pinValue = if (pinValue != "") pinValue + "0" else "0"
                updateDotsView(pinValue.length)
            }

        }
    }

    /**
     * Colours the first size dots with pin_dot_color and the rest with pin_dot_grey; for size 3,
     * v_one to v_three are coloured and v_four and v_five are grey. Only sizes 0 to 5 have a
     * branch, and onClick's five-digit cap keeps size inside that range.
     */
    private fun updateDotsView(size: Int) {
        Timber.d("size" + size)
        when (size) {

            0 -> {
                // If the fragment has no context, context?.let yields null and the dot's
                // background is cleared. requireView still throws if the view no longer exists.
                requireView().findViewById<View>(R.id.v_one).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

                requireView().findViewById<View>(R.id.v_two).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

                requireView().findViewById<View>(R.id.v_three).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

                requireView().findViewById<View>(R.id.v_four).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

                requireView().findViewById<View>(R.id.v_five).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

            }

            1 -> {
                requireView().findViewById<View>(R.id.v_one).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_two).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

                requireView().findViewById<View>(R.id.v_three).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

                requireView().findViewById<View>(R.id.v_four).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

                requireView().findViewById<View>(R.id.v_five).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }
            }

            2 -> {
                requireView().findViewById<View>(R.id.v_one).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_two).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_three).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

                requireView().findViewById<View>(R.id.v_four).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

                requireView().findViewById<View>(R.id.v_five).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }
            }

            3 -> {
                requireView().findViewById<View>(R.id.v_one).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_two).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_three).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_four).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }

                requireView().findViewById<View>(R.id.v_five).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }
            }

            4 -> {
                requireView().findViewById<View>(R.id.v_one).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_two).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_three).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_four).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_five).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_grey) }
            }

            // All five dots are coloured, the state in which OK is accepted.
            5 -> {
                requireView().findViewById<View>(R.id.v_one).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_two).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_three).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_four).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }

                requireView().findViewById<View>(R.id.v_five).background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.pin_dot_color) }
            }
        }
    }

    /**
     * Both callbacks have empty default bodies, so an implementer overrides only the ones it
     * needs. onOkDialogClick always receives exactly five digit characters.
     */
    interface PinLockListener {
        fun onOkDialogClick(pinValue: String) {}
        fun onCanceldDialogClick() {}
    }

}
