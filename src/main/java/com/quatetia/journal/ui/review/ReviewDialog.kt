/*
 * Shows a rating dialog where the user drags a seek bar that snaps to poor, average or good and
 * can add a comment. onCreateDialog builds a titleless, full-width window, and onCreateView
 * supplies the review layout that DialogFragment then sets as its content. While the user drags,
 * onProgressChanged only records a snap target; on release that target is written back, so the UI
 * updates for the exact values 0, 50 and 100. Done stores the review flag, opens the host's store
 * listing and passes the typed comment to the listener.
 */
package com.quatetia.journal.ui.review

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.makeVisible
import kotlinx.android.synthetic.main.review_dialog.view.*

class ReviewDialog(host: BaseActivity? = null, val listener: ReviewDialogListener? = null): DialogFragment() {

    // A copy the framework restores (rotation, process restart) has no host passed in, so it
    // takes back the activity that shows it.
    private val baseActivity by lazy { host ?: activity as BaseActivity }

    // Level (0, 50 or 100) picked by the latest in-range progress change and applied when the drag
    // ends; it starts at 0.
    private var snapProgress = 0

    // Host callbacks; onDoneClick receives the comment field's text after the store page has been
    // launched.
    interface ReviewDialogListener {
        fun onDoneClick(comment: String)
        fun onAddCommentClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is only placeholder content: DialogFragment later sets the view returned by
        // onCreateView as the dialog's content.
        val root = ConstraintLayout(baseActivity)
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val dialog = Dialog(baseActivity)
        // Android requires window features to be requested before content is set, so this line
        // must stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        // Applied after setContentView so the window spans the full screen width instead of the
        // default dialog width.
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
    ): View {
        return inflater.inflate(R.layout.review_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A maximum of 100 lets the three levels sit at 0, 50 and 100, with the snap ranges
        // between them.
        requireView().sb_rate.max = 100
        requireView().sb_rate.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // For example, a drag released at 62 falls in 51..75 and sets snapProgress to 50.
            // Release then sets the progress to 50, which re-enters here and reaches the 50
            // branch, showing the average text, icon and tint.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Ranges only record the snap target; the exact values 0, 50 and 100 update the UI
                when (progress) {
                    in 1..25 -> {
                        snapProgress = 0
                    }
                    in 26..49 -> {
                        snapProgress = 50
                    }
                    in 51..75 -> {
                        snapProgress = 50

                    }
                    in 76..99 -> {
                        snapProgress = 100

                    }
                    0 -> {
                        requireView().tv_experience.text = getString(R.string.poor)
                        requireView().img_smiley.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_poor,
                            0,
                            0,
                            0
                        )
                        // The background image's drawable is tinted in place with the level's
                        // colour.
                        DrawableCompat.setTint(
                            requireView().img_background_item.drawable,
                            ContextCompat.getColor(view.context, (R.color.experiencePoor))
                        )
                    }
                    50 -> {
                        requireView().tv_experience.text = getString(R.string.avg)
                        requireView().img_smiley.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_average,
                            0,
                            0,
                            0
                        )
                        DrawableCompat.setTint(
                            requireView().img_background_item.drawable,
                            ContextCompat.getColor(view.context, (R.color.experienceAverage))
                        )
                    }
                    100 -> {
                        requireView().tv_experience.text = getString(R.string.good)
                        requireView().img_smiley.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_good,
                            0,
                            0,
                            0
                        )
                        DrawableCompat.setTint(
                            requireView().img_background_item.drawable,
                            ContextCompat.getColor(view.context, (R.color.experienceGood))
                        )
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Setting progress here calls onProgressChanged again (fromUser false) whenever the
            // value changes, and that call draws the final level.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.progress = snapProgress
            }
        })
        // Called from onViewCreated because requireView throws until onCreateView has returned a
        // view.
        setListeners()

    }

    private fun setListeners() {
        requireView().btn_review_done.setOnClickListener {
            dismiss()
            // The flag is written before the store is opened, so it is set even if both launches
            // below fail.
            PrefManager.putReviewDone(true)
            val comment = requireView().et_comment.text.toString()
            val uri: Uri = Uri.parse("market://details?id=${baseActivity.packageName}")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store screen off the back stack; NEW_DOCUMENT with
            // MULTIPLE_TASK opens it as a separate task.
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            // If no app handles market: URIs, startActivity throws ActivityNotFoundException and
            // the web listing is opened instead.
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=${baseActivity.packageName}")
                    )
                )
            }

            // The comment is an empty string if nothing was typed.
            listener?.onDoneClick(comment)
        }

        requireView().tv_add_cmnt.setOnClickListener {
            // The comment field's text is read on Done whether or not this was tapped.
            requireView().et_comment.makeVisible()

        }

        requireView().tv_close.setOnClickListener {
            // Closing neither stores the review flag nor notifies the listener.
            dismiss()
        }
    }
}
