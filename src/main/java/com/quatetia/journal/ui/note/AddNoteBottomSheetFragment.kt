/*
 * Shows a bottom sheet of nine note options; tapping one forwards it to the listener and closes
 * the sheet. The style is set in onCreate, before the dialog exists. The layout is inflated in
 * onCreateView, and click handlers are wired in onViewCreated once the view is available.
 */
package com.quatetia.journal.ui.note

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.quatetia.journal.R
import com.quatetia.journal.utils.listeners.BottomSheetListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Callbacks go to listener; themeType picks the sheet style. A copy the framework restores has
 * neither and closes itself.
 */
class AddNoteBottomSheetFragment(
	var listener: BottomSheetListener? = null,
	var themeType: String = ""
) : BottomSheetDialogFragment(),
	View.OnClickListener {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// dismiss() does not return early, so the style checks below still run for a sheet that is
		// closing.
		if (listener == null) dismiss()
		// Any other themeType, including the default empty string, keeps the fragment's default
		// style.
		if (themeType == "light")
			setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogLightTheme)
		else if (themeType == "dark")
			setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogDarkTheme)
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		// attachToRoot is false because the dialog adds the returned view itself.
		return inflater
			.inflate(R.layout.layout_add_note, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Must run here or later, since listeners() calls requireView(), which throws before the
		// view is created.
		listeners()
	}

	private fun listeners() {
		requireView().findViewById<AppCompatTextView>(R.id.img_video).setOnClickListener(this)
		requireView().findViewById<AppCompatTextView>(R.id.img_audio).setOnClickListener(this)
		requireView().findViewById<AppCompatTextView>(R.id.img_favourite).setOnClickListener(this)
		requireView().findViewById<AppCompatTextView>(R.id.img_tags).setOnClickListener(this)
		requireView().findViewById<AppCompatTextView>(R.id.img_date_time).setOnClickListener(this)
		requireView().findViewById<AppCompatTextView>(R.id.img_location).setOnClickListener(this)
		requireView().findViewById<AppCompatTextView>(R.id.img_mood).setOnClickListener(this)
		requireView().findViewById<AppCompatTextView>(R.id.img_activity).setOnClickListener(this)
		requireView().findViewById<AppCompatTextView>(R.id.img_images).setOnClickListener(this)
	}

	/**
	 * Each listed id calls its own listener method and then dismisses. With a null listener the
	 * safe call skips the callback, but the sheet still closes. Any other id does nothing.
	 */
	override fun onClick(view: View?) {
		when (view?.id) {
			R.id.img_video -> {
				listener?.onVideoClick()
				dismiss()
			}

			R.id.img_audio -> {
				listener?.onAudioClick()
				dismiss()
			}

			R.id.img_favourite -> {
				listener?.onFavouriteClick()
				dismiss()
			}

			R.id.img_tags -> {
				listener?.onTagsClick()
				dismiss()
			}

			R.id.img_date_time -> {
				listener?.onDateTimeClick()
				dismiss()
			}

			R.id.img_location -> {
				listener?.onLocationClick()
				dismiss()
			}

			R.id.img_mood -> {
				listener?.onMoodsClick()
				dismiss()
			}

			R.id.img_activity -> {
				listener?.onActivityClick()
				dismiss()
			}

			R.id.img_images -> {
				listener?.onImagesClick()
				dismiss()
			}
		}
	}
}
