/*
 * Shows one achievement in a dialog, picked by an integer code passed in at construction.
 * onCreateDialog builds a bare, untitled Dialog that spans the screen width, and onCreateView
 * inflates the achievement layout for it. onViewCreated then matches the code against Constants
 * and fills in the icon, title and description. Each achievement's earned and pending codes use
 * the same icon and title and differ only in the description string. Tapping the tv_achieve_click
 * text dismisses the dialog.
 */
package com.quatetia.journal.utils

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity

/**
 * dialogType is the only input that changes what is shown; activity is kept as a property, and
 * neither value is put into fragment arguments.
 */
class AchievementsDialog(val activity: BaseActivity, private val dialogType: Int) : DialogFragment() {

    /**
     * Creates the Dialog window; the view returned by onCreateView is what fills it, and the empty
     * ConstraintLayout is only its initial content.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val constraintLayout = ConstraintLayout(requireContext())
        constraintLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val dialog = Dialog(requireContext())
        // requestWindowFeature has to be called before setContentView, because the platform
        // refuses window features once content has been added.
        dialog.requestWindowFeature(STYLE_NO_TITLE)
        dialog.setContentView(constraintLayout)
        // This runs after setContentView, so the window is full width and only as tall as its
        // content instead of taking the default dialog size.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With attachToRoot true, inflate returns container when one is passed, and returns the
        // inflated dialog_achievement root when container is null.
        val rootView = inflater.inflate(R.layout.dialog_achievement, container, true)
        // A retained fragment keeps its instance through a configuration change, so dialogType and
        // activity, which come only through the constructor, are still set when the view is
        // rebuilt.
        retainInstance = true
        return rootView
    }

    /**
     * onCreateView has already returned the layout at this point, so requireView() finds all four
     * child views; each branch below sets the icon and both texts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // There is no else branch, so a code that matches nothing leaves the icon and texts as the
        // layout defines them. For example, HAT_TRICK_EARN and HAT_TRICK_PENDING both give
        // ic_thumbs_up and R.string.hatt, and only the second text differs between them.
        when (dialogType) {
            Constants.HAT_TRICK_EARN -> {
                // The drawable goes into background, not into the image source. If context were
                // null, let would yield null and the background would be cleared.
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.ic_thumbs_up) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.hatt)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.hat_discription)
            }
            Constants.HAT_TRICK_PENDING -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.ic_thumbs_up) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.hatt)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.hat_discription_pending)
            }
            Constants.COMPLICATED_EARN -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.ic_complicated) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.complex)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.complex_discription)
            }
            Constants.COMPLICATED_PENDING -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.ic_complicated) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.complex)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.complex_discription_pending)
            }
            // The pending text here is the plain dedicated_discription string, and the earned
            // branch further down uses dedicated_discription_earn.
            Constants.DEDICATED_PENDING -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.ic_dedicated) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.dedicated)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.dedicated_discription)
            }
            // This when has only a pending branch for hero, so any other code for it shows the
            // layout defaults.
            Constants.HERO_PENDING -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background = context?.let { ContextCompat.getDrawable(it, R.drawable.ic_hero) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.hero)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.hero_discription)
            }
            // Like hero, daredevil has only a pending branch here; the string names keep the
            // daredavil spelling.
            Constants.DARE_DAVIL_PENDING -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.ic_daredevil) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.daredavil)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.daredavil_discription)
            }
            Constants.DEDICATED_EARN -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.ic_dedicated) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.dedicated)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.dedicated_discription_earn)
            }
            // The earned and pending branches for this achievement both use ic_year and
            // what_a_year; only the second text changes.
            Constants.WHAT_A_YEAR_EARN -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background = context?.let { ContextCompat.getDrawable(it, R.drawable.ic_year) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.what_a_year)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.what_a_year_earn)
            }
            Constants.WHAT_A_YEAR_PENDING -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background = context?.let { ContextCompat.getDrawable(it, R.drawable.ic_year) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.what_a_year)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.what_a_year_pending)
            }
            // GOING_STRING_EARN and GOING_STRING_PENDING pair with the going_strong strings and
            // ic_strong.
            Constants.GOING_STRING_EARN -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.ic_strong) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.going_strong)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.going_strong_earn)
            }
            Constants.GOING_STRING_PENDING -> {
                requireView().findViewById<AppCompatImageView>(R.id.img_icon_achievement)
                    .background =
                    context?.let { ContextCompat.getDrawable(it, R.drawable.ic_strong) }
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_one)
                    .text = getString(R.string.going_strong)
                requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_two)
                    .text = getString(R.string.going_strong_pending)
            }
        }
        // The listener is set after the when for every dialogType, matched or not, so any dialog
        // can be closed from this text.
        requireView().findViewById<AppCompatTextView>(R.id.tv_achieve_click)
            .setOnClickListener {
                // dismiss() closes the dialog and removes this fragment.
                dismiss()
            }
    }


}
