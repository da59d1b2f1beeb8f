/*
 * Lets the user build or edit a custom mood from a typed name, one of 41 icons and one of five
 * colour circles, and hands the finished Mood back to the caller as an activity result. onCreate
 * loads every stored mood through MoodViewModel so that names can be checked for duplicates, and
 * if an EDIT_MOOD extra carries a Mood it fills the form from that mood. Clicking an icon records
 * its icon name, point value and type name, greys every icon and tints the chosen one; clicking a
 * circle fills it, whitens the others and retints the current icon. The handlers share state
 * through the activity fields, so onCreate must set selectedColor and selectedImage before any
 * tint is drawn. On done, the fields are copied into the Mood, the name is checked for blankness
 * and duplicates, and the Mood is returned under the "mood" key.
 */
package com.quatetia.journal.ui.note.mood

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Mood
import com.quatetia.journal.utils.blinkAnimation
import com.quatetia.journal.utils.showToast
import kotlinx.android.synthetic.main.activity_add_new_mood.*
import timber.log.Timber

/**
 * Acts as the single click listener for every icon and colour circle, and uses the done action
 * from BaseActivity to validate the form and submit it.
 */
class AddNewMoodActivity : BaseActivity() {
    private lateinit var viewModel: MoodViewModel
    /**
     * Becomes true only when getIntentData finds an EDIT_MOOD parcel. It decides whether onCreate
     * applies the defaults (img_m1 and colorFive) or keeps the values taken from the edited mood.
     */
    private var isEdited: Boolean = false
    /**
     * Holds a colour resource id, not a resolved ARGB value: every use passes it to
     * ContextCompat.getColor or compares it with R.color ids. The initial -1 is replaced before
     * any tint is drawn, either by setImageCircleColor in new mode or by the edited mood's colour.
     */
    private var selectedColor = -1

    override fun getLayout(): Int = R.layout.activity_add_new_mood

    override fun setToolbarTitle(): String {
        return getString(R.string.custom_moods)
    }

    override fun isToolbarRequired(): Boolean = true
    /**
     * Icon that a circle click retints. In new mode onCreate sets it to img_m1, in edit mode
     * setEditIcon sets it, and afterwards each icon click replaces it.
     */
    private lateinit var selectedImage: AppCompatImageView
    /**
     * Layout id of the chosen icon kept as text, for example "img_m7". It is saved as
     * moodIconName, and setEditIcon maps it back to a view.
     */
    private var moodIcon: String? = null
    /**
     * Point value paired with the chosen icon in onClick. In that table the values run from 4
     * (img_m18) to 24 (img_m1, img_m11).
     */
    private var moodPoint: Int = 0
    /**
     * One of the five type labels used in onClick: happy, sad, sleepy, angry or crying.
     */
    private var moodTypeName = ""
    /**
     * Object that is filled and returned. In edit mode it is the parcelled mood itself, so any
     * fields that getMoodData does not overwrite keep their incoming values.
     */
    private var mood = Mood()
    /**
     * Snapshot of the stored moods, minus the one being edited, that onDoneClick searches for a
     * duplicate name. It stays empty until the observer first delivers, so until then no name
     * counts as taken.
     */
    private var moodList = arrayListOf<Mood>()
    /**
     * Original name of the mood being edited, used by the observer to drop that mood from
     * moodList. It stays "" in new mode.
     */
    private var moodNameEdit = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(MoodViewModel::class.java)
        // The observer is registered before the intent is read, but it only reads moodNameEdit
        // when data arrives, and that normally happens after onCreate has set the field.
        setUpViewModel()
        hideBottomNavigation()
        // Every icon is greyed first, so that the single icon tinted later by getIntentData or by
        // the new-mode branch is the only coloured one.
        setGreyColorToDrawable()
        getIntentData()
        setListeners()
        // This whitens all circles, which also clears the fill that getIntentData has just applied
        // in edit mode. The else branch below puts that fill back.
        setImageSolidWhite()
        setImageCircleColor()
        // New mode defaults to img_m1 with point 24 and type "happy", the same values as its click
        // branch.
        if (!isEdited) {
            // This must run after setImageCircleColor, which replaces the initial -1 with
            // colorFive, because the tint resolves selectedColor through ContextCompat.getColor.
            setSelectedColor(img_m1)
            selectedImage = img_m1
            moodIcon = "img_m1"
            moodPoint = 24
            moodTypeName = "happy"
        } else {
            // Refills the circle that matches the edited colour, after setImageSolidWhite has
            // whitened it again.
            setSelectedColor()
        }
    }

    /**
     * Refreshes moodList each time the stored mood list emits, so the duplicate check always uses
     * the latest data rather than a one-time read.
     */
    private fun setUpViewModel() {
        viewModel.getAllMoods().observe(this, Observer { it ->
            moodList.clear()
            moodList.addAll(it)
            // The mood being edited is left out so its own name doesn't count as a duplicate
            var moodToRemove = -1
            // moodToRemove keeps the last index that matches, so if several stored moods share the
            // edited name, only one of them is dropped. The rest still count as duplicates.
            moodList.forEach {
                if (it.moodName == moodNameEdit) {
                    moodToRemove = moodList.indexOf(it)
                }
            }
            if (moodToRemove != -1) {
                moodList.removeAt(moodToRemove)
            }
        })
    }

    /**
     * Switches to edit mode when the extras hold a Mood under EDIT_MOOD. Without that extra, every
     * field keeps its default and onCreate applies the new-mood values.
     */
    private fun getIntentData() {
        intent.extras?.let { it ->
            it.getParcelable<Mood>(EDIT_MOOD)?.let {
                isEdited = true
                mood = it
                et_add_mood.setText(mood.moodName)
                moodPoint = mood.moodPoint!!
                moodIcon = mood.moodIconName
                mood.moodName?.let {
                    moodNameEdit = it
                }
                mood.typeName?.let {
                    moodTypeName = it
                }
                Timber.d("color" + mood.moodIconColor.toString())
                // The colour is stored before setEditIcon runs, so the restored icon is tinted
                // with the mood's own colour and not the -1 default.
                mood.moodIconColor?.let {
                    selectedColor = it
                    setSelectedColor()
                }
                Timber.d("selectedColor" + selectedColor)

                // Maps the saved icon name back to its view, which also sets selectedImage for
                // later circle clicks.
                mood.moodIconName?.let {
                    setEditIcon(it)
                }

            }
        }
    }

    companion object {
        /**
         * Intent extra key for a Mood parcel. When a caller supplies it, the screen edits that
         * mood instead of creating a new one.
         */
        const val EDIT_MOOD = "edit_mood"
    }

    /**
     * All 46 views share this activity as their listener, and onClick tells them apart by id. A
     * new icon has to be added here, in onClick, in setGreyColorToDrawable and in setEditIcon.
     */
    private fun setListeners() {
        img_blue_circle.setOnClickListener(this)
        img_yellow_circle.setOnClickListener(this)
        img_red_circle.setOnClickListener(this)
        img_green_circle.setOnClickListener(this)
        img_pink_circle.setOnClickListener(this)
        img_m1.setOnClickListener(this)
        img_m2.setOnClickListener(this)
        img_m3.setOnClickListener(this)
        img_m4.setOnClickListener(this)
        img_m5.setOnClickListener(this)
        img_m6.setOnClickListener(this)
        img_m7.setOnClickListener(this)
        img_m8.setOnClickListener(this)
        img_m9.setOnClickListener(this)
        img_m10.setOnClickListener(this)
        img_m11.setOnClickListener(this)
        img_m12.setOnClickListener(this)
        img_m13.setOnClickListener(this)
        img_m14.setOnClickListener(this)
        img_m15.setOnClickListener(this)
        img_m16.setOnClickListener(this)
        img_m17.setOnClickListener(this)
        img_m18.setOnClickListener(this)
        img_m19.setOnClickListener(this)
        img_m20.setOnClickListener(this)
        img_m21.setOnClickListener(this)
        img_m22.setOnClickListener(this)
        img_m23.setOnClickListener(this)
        img_m24.setOnClickListener(this)
        img_m25.setOnClickListener(this)
        img_m26.setOnClickListener(this)
        img_m27.setOnClickListener(this)
        img_m28.setOnClickListener(this)
        img_m29.setOnClickListener(this)
        img_m30.setOnClickListener(this)
        img_m31.setOnClickListener(this)
        img_m32.setOnClickListener(this)
        img_m33.setOnClickListener(this)
        img_m34.setOnClickListener(this)
        img_m35.setOnClickListener(this)
        img_m36.setOnClickListener(this)
        img_m37.setOnClickListener(this)
        img_m38.setOnClickListener(this)
        img_m39.setOnClickListener(this)
        img_m40.setOnClickListener(this)
        img_m41.setOnClickListener(this)
    }

    /**
     * The base handler runs first, then the view id picks one branch. Ids not listed here do
     * nothing beyond that base call.
     */
    override fun onClick(view: View?) {
        super.onClick(view)
        // Each icon branch sets the name, point and type together, so the saved mood stays
        // consistent. For example, img_m3 gives "img_m3", 8 and "angry". In this table the points
        // fall in bands by type: crying 4–5, angry 6–10, sleepy 11–15, sad 16–20 and happy 21–24.
        when (view?.id) {
            R.id.img_m1 -> {
                moodIcon = "img_m1"
                // onMoodClick only repaints views and reads selectedColor, so its position among
                // these assignments does not change the result.
                onMoodClick(img_m1)
                moodPoint = 24
                moodTypeName = "happy"
                selectedImage = img_m1
            }
            R.id.img_m2 -> {
                moodIcon = "img_m2"
                onMoodClick(img_m2)
                moodPoint = 23
                moodTypeName = "happy"
                selectedImage = img_m2
            }
            R.id.img_m3 -> {
                moodIcon = "img_m3"
                onMoodClick(img_m3)
                moodPoint = 8
                moodTypeName = "angry"
                selectedImage = img_m3
            }
            R.id.img_m4 -> {
                moodIcon = "img_m4"
                onMoodClick(img_m4)
                moodPoint = 11
                moodTypeName = "sleepy"
                selectedImage = img_m4
            }
            R.id.img_m5 -> {
                moodIcon = "img_m5"
                onMoodClick(img_m5)
                moodPoint = 12
                moodTypeName = "sleepy"
                selectedImage = img_m5
            }
            R.id.img_m6 -> {
                moodIcon = "img_m6"
                onMoodClick(img_m6)
                moodPoint = 12
                moodTypeName = "sleepy"
                selectedImage = img_m6
            }
            R.id.img_m7 -> {
                moodIcon = "img_m7"
                onMoodClick(img_m7)
                moodPoint = 21
                moodTypeName = "happy"
                selectedImage = img_m7
            }
            R.id.img_m8 -> {
                moodIcon = "img_m8"
                onMoodClick(img_m8)
                moodPoint = 23
                moodTypeName = "happy"
                selectedImage = img_m8
            }
            R.id.img_m9 -> {
                moodIcon = "img_m9"
                onMoodClick(img_m9)
                moodPoint = 21
                moodTypeName = "happy"
                selectedImage = img_m9
            }
            R.id.img_m10 -> {
                moodIcon = "img_m10"
                onMoodClick(img_m10)
                moodPoint = 22
                moodTypeName = "happy"
                selectedImage = img_m10
            }
            R.id.img_m11 -> {
                moodIcon = "img_m11"
                onMoodClick(img_m11)
                moodPoint = 24
                moodTypeName = "happy"
                selectedImage = img_m11
            }
            R.id.img_m12 -> {
                moodIcon = "img_m12"
                onMoodClick(img_m12)
                moodPoint = 21
                moodTypeName = "happy"
                selectedImage = img_m12
            }
            R.id.img_m13 -> {
                moodIcon = "img_m13"
                onMoodClick(img_m13)
                moodPoint = 19
                moodTypeName = "sad"
                selectedImage = img_m13
            }
            R.id.img_m14 -> {
                moodIcon = "img_m14"
                onMoodClick(img_m14)
                moodPoint = 17
                moodTypeName = "sad"
                selectedImage = img_m14
            }
            R.id.img_m15 -> {
                moodIcon = "img_m15"
                onMoodClick(img_m15)
                moodPoint = 21
                moodTypeName = "happy"
                selectedImage = img_m15
            }
            R.id.img_m16 -> {
                moodIcon = "img_m16"
                onMoodClick(img_m16)
                moodPoint = 19
                moodTypeName = "sad"
                selectedImage = img_m16
            }
            R.id.img_m17 -> {
                moodIcon = "img_m17"
                onMoodClick(img_m17)
                moodPoint = 5
                moodTypeName = "crying"
                selectedImage = img_m17
            }
            R.id.img_m18 -> {
                moodIcon = "img_m18"
                onMoodClick(img_m18)
                moodPoint = 4
                moodTypeName = "crying"
                selectedImage = img_m18
            }
            R.id.img_m19 -> {
                moodIcon = "img_m19"
                onMoodClick(img_m19)
                moodPoint = 9
                moodTypeName = "angry"
                selectedImage = img_m19
            }
            R.id.img_m20 -> {
                moodIcon = "img_m20"
                onMoodClick(img_m20)
                moodPoint = 17
                moodTypeName = "sad"
                selectedImage = img_m20
            }
            R.id.img_m21 -> {
                moodIcon = "img_m21"
                onMoodClick(img_m21)
                moodPoint = 9
                moodTypeName = "angry"
                selectedImage = img_m21
            }
            R.id.img_m22 -> {
                moodIcon = "img_m22"
                onMoodClick(img_m22)
                moodPoint = 16
                moodTypeName = "sad"
                selectedImage = img_m22
            }
            R.id.img_m23 -> {
                moodIcon = "img_m23"
                onMoodClick(img_m23)
                moodPoint = 19
                moodTypeName = "sad"
                selectedImage = img_m23
            }
            R.id.img_m24 -> {
                moodIcon = "img_m24"
                onMoodClick(img_m24)
                moodPoint = 14
                moodTypeName = "sleepy"
                selectedImage = img_m24
            }
            R.id.img_m25 -> {
                moodIcon = "img_m25"
                onMoodClick(img_m25)
                moodPoint = 13
                moodTypeName = "sleepy"
                selectedImage = img_m25
            }
            R.id.img_m26 -> {
                moodIcon = "img_m26"
                onMoodClick(img_m26)
                moodPoint = 6
                moodTypeName = "angry"
                selectedImage = img_m26
            }
            R.id.img_m27 -> {
                moodIcon = "img_m27"
                onMoodClick(img_m27)
                moodPoint = 10
                moodTypeName = "angry"
                selectedImage = img_m27
            }
            R.id.img_m28 -> {
                moodIcon = "img_m28"
                onMoodClick(img_m28)
                moodPoint = 21
                moodTypeName = "happy"
                selectedImage = img_m28
            }
            R.id.img_m29 -> {
                moodIcon = "img_m29"
                onMoodClick(img_m29)
                moodPoint = 20
                moodTypeName = "sad"
                selectedImage = img_m29
            }
            R.id.img_m30 -> {
                moodIcon = "img_m30"
                onMoodClick(img_m30)
                moodPoint = 19
                moodTypeName = "sad"
                selectedImage = img_m30
            }
            R.id.img_m31 -> {
                moodIcon = "img_m31"
                onMoodClick(img_m31)
                moodPoint = 12
                moodTypeName = "sleepy"
                selectedImage = img_m31
            }
            R.id.img_m32 -> {
                moodIcon = "img_m32"
                onMoodClick(img_m32)
                moodPoint = 11
                moodTypeName = "sleepy"
                selectedImage = img_m32
            }
            R.id.img_m33 -> {
                moodIcon = "img_m33"
                onMoodClick(img_m33)
                moodPoint = 15
                moodTypeName = "sleepy"
                selectedImage = img_m33
            }
            R.id.img_m34 -> {
                moodIcon = "img_m34"
                onMoodClick(img_m34)
                moodPoint = 8
                moodTypeName = "angry"
                selectedImage = img_m34
            }
            R.id.img_m35 -> {
                moodIcon = "img_m35"
                onMoodClick(img_m35)
                moodPoint = 10
                moodTypeName = "angry"
                selectedImage = img_m35
            }
            R.id.img_m36 -> {
                moodIcon = "img_m36"
                onMoodClick(img_m36)
                moodPoint = 14
                moodTypeName = "sleepy"
                selectedImage = img_m36
            }
            R.id.img_m37 -> {
                moodIcon = "img_m37"
                onMoodClick(img_m37)
                moodPoint = 13
                moodTypeName = "sleepy"
                selectedImage = img_m37
            }
            R.id.img_m38 -> {
                moodIcon = "img_m38"
                onMoodClick(img_m38)
                moodPoint = 15
                moodTypeName = "sleepy"
                selectedImage = img_m38
            }
            R.id.img_m39 -> {
                moodIcon = "img_m39"
                onMoodClick(img_m39)
                moodPoint = 17
                moodTypeName = "sad"
                selectedImage = img_m39
            }
            R.id.img_m40 -> {
                moodIcon = "img_m40"
                onMoodClick(img_m40)
                moodPoint = 18
                moodTypeName = "sad"
                selectedImage = img_m40
            }
            R.id.img_m41 -> {
                moodIcon = "img_m41"
                onMoodClick(img_m41)
                moodPoint = 16
                moodTypeName = "sad"
                selectedImage = img_m41
            }
            // A circle click whitens all five circles, fills only this one, stores the new colour
            // and then retints the current icon, so the icon and the filled circle always show the
            // same selection.
            R.id.img_blue_circle -> {
                setImageSolidWhite()
                setDrawableSolidColor(img_blue_circle, colorFive)
                selectedColor = colorFive
                img_blue_circle.startAnimation(blinkAnimation())
                // The tint has to follow the assignment above, because setSelectedColor(imageView)
                // reads the new selectedColor.
                setSelectedColor(selectedImage)
            }
            R.id.img_yellow_circle -> {
                setImageSolidWhite()
                setDrawableSolidColor(img_yellow_circle, colorOne)
                selectedColor = colorOne
                img_yellow_circle.startAnimation(blinkAnimation())
                setSelectedColor(selectedImage)
            }

            R.id.img_red_circle -> {
                setImageSolidWhite()
                setDrawableSolidColor(img_red_circle, colorTwo)
                selectedColor = colorTwo
                img_red_circle.startAnimation(blinkAnimation())
                setSelectedColor(selectedImage)
            }

            R.id.img_green_circle -> {
                setImageSolidWhite()
                setDrawableSolidColor(img_green_circle, colorThree)
                selectedColor = colorThree
                img_green_circle.startAnimation(blinkAnimation())
                setSelectedColor(selectedImage)
            }

            R.id.img_pink_circle -> {
                setImageSolidWhite()
                setDrawableSolidColor(img_pink_circle, colorFour)
                selectedColor = colorFour
                img_pink_circle.startAnimation(blinkAnimation())
                setSelectedColor(selectedImage)
            }
        }
    }

    /**
     * Blinks the tapped icon, resets all 41 icons to the theme grey and then tints only the tapped
     * one. The order matters: tinting before greying would grey the selection too.
     */
    private fun onMoodClick(imageView: AppCompatImageView) {
        imageView.startAnimation(blinkAnimation())
        setGreyColorToDrawable()
        setSelectedColor(imageView)
    }

    /**
     * Resets every icon to the unselected tint. Each icon view is listed by hand, so this list
     * must stay in step with setListeners and onClick.
     */
    private fun setGreyColorToDrawable() {
        setGreyColor(img_m1)
        setGreyColor(img_m2)
        setGreyColor(img_m3)
        setGreyColor(img_m4)
        setGreyColor(img_m5)
        setGreyColor(img_m6)
        setGreyColor(img_m7)
        setGreyColor(img_m8)
        setGreyColor(img_m9)
        setGreyColor(img_m10)
        setGreyColor(img_m11)
        setGreyColor(img_m12)
        setGreyColor(img_m13)
        setGreyColor(img_m14)
        setGreyColor(img_m15)
        setGreyColor(img_m16)
        setGreyColor(img_m17)
        setGreyColor(img_m18)
        setGreyColor(img_m19)
        setGreyColor(img_m20)
        setGreyColor(img_m21)
        setGreyColor(img_m22)
        setGreyColor(img_m23)
        setGreyColor(img_m24)
        setGreyColor(img_m25)
        setGreyColor(img_m26)
        setGreyColor(img_m27)
        setGreyColor(img_m28)
        setGreyColor(img_m29)
        setGreyColor(img_m30)
        setGreyColor(img_m31)
        setGreyColor(img_m32)
        setGreyColor(img_m33)
        setGreyColor(img_m34)
        setGreyColor(img_m35)
        setGreyColor(img_m36)
        setGreyColor(img_m37)
        setGreyColor(img_m38)
        setGreyColor(img_m39)
        setGreyColor(img_m40)
        setGreyColor(img_m41)
    }

    /**
     * The grey depends on themeType. "light" uses greyTransparent and "dark" uses
     * lightColorAccent, while any other value leaves the icon's tint as it was. An icon without a
     * drawable is skipped.
     */
    private fun setGreyColor(imageView: AppCompatImageView) {
        var drawable: Drawable? = imageView.drawable
        drawable = drawable?.let { DrawableCompat.wrap(it) }
        if (themeType == "light") {
            if (drawable != null) {
                DrawableCompat.setTint(
                    drawable,
                    ContextCompat.getColor(this, R.color.greyTransparent)
                )
            }
        } else if (themeType == "dark" && drawable != null) {
            DrawableCompat.setTint(
                drawable,
                ContextCompat.getColor(this, R.color.lightColorAccent)
            )
        }

    }

    /**
     * Tints one icon with the colour resource in selectedColor. An image view with no drawable is
     * left unchanged.
     */
    private fun setSelectedColor(imageView: AppCompatImageView) {
        var drawable: Drawable? = imageView.drawable
        drawable = drawable?.let { DrawableCompat.wrap(it) }
        if (drawable != null) {
            DrawableCompat.setTint(
                drawable,
                ContextCompat.getColor(this, selectedColor)
            )
        }
    }

    /**
     * Gives each circle a tinted copy of ic_mood_circle as its background. In new mode it also
     * fills the blue circle and sets selectedColor to colorFive, which is the default that
     * onCreate then applies to img_m1.
     */
    private fun setImageCircleColor() {
        img_blue_circle.background = getColorDrawable(colorFive)
        img_yellow_circle.background = getColorDrawable(colorOne)
        img_red_circle.background = getColorDrawable(colorTwo)
        img_green_circle.background = getColorDrawable(colorThree)
        img_pink_circle.background = getColorDrawable(colorFour)
        // In edit mode this step is skipped, so the colour loaded from the edited mood is not
        // overwritten.
        if (!isEdited) {
            setDrawableSolidColor(img_blue_circle, colorFive)
            selectedColor = colorFive
        }
    }

    /**
     * Clears the fill of all five circles before a single one is filled, so at most one circle
     * shows as selected.
     */
    private fun setImageSolidWhite() {
        setDrawableSolidWhiteColor(img_blue_circle, android.R.color.white)
        setDrawableSolidWhiteColor(img_yellow_circle, android.R.color.white)
        setDrawableSolidWhiteColor(img_red_circle, android.R.color.white)
        setDrawableSolidWhiteColor(img_green_circle, android.R.color.white)
        setDrawableSolidWhiteColor(img_pink_circle, android.R.color.white)
    }

    /**
     * Fills the circle whose colour resource equals selectedColor, after whitening the rest. A
     * value that matches none of the five R.color ids leaves every circle white.
     */
    private fun setSelectedColor() {
        setImageSolidWhite()
        when (selectedColor) {
            R.color.colorPrimary -> {
                setDrawableSolidColor(img_blue_circle, R.color.colorPrimary)
            }
            R.color.yellowCircle -> {
                setDrawableSolidColor(img_yellow_circle, R.color.yellowCircle)

            }
            R.color.redCircle -> {
                setDrawableSolidColor(img_red_circle, R.color.redCircle)
            }
            R.color.greenCircle -> {
                setDrawableSolidColor(img_green_circle, R.color.greenCircle)

            }
            R.color.pinkCircle -> {
                setDrawableSolidColor(img_pink_circle, R.color.pinkCircle)

            }
        }
    }

    /**
     * Writes the given value straight into the fill of the background's current GradientDrawable,
     * without resolving it through ContextCompat.
     */
    private fun setDrawableSolidWhiteColor(view: AppCompatImageView, color: Int) {
        (view.background.current as GradientDrawable).setColor(color)
    }

    /**
     * Resolves the colour resource and fills the circle with it. The background's current drawable
     * must be a GradientDrawable, or the cast throws ClassCastException.
     */
    private fun setDrawableSolidColor(view: AppCompatImageView, color: Int) {
        (view.background.current as GradientDrawable).setColor(
            ContextCompat.getColor(
                this,
                color
            )
        )
    }

    /**
     * Loads ic_mood_circle, wraps it for tinting and tints it with the given colour resource. It
     * returns null only if AppCompatResources cannot load the drawable.
     */
    private fun getColorDrawable(color: Int): Drawable? {
        var circleDrawable: Drawable? =
            AppCompatResources.getDrawable(this, R.drawable.ic_mood_circle)
        circleDrawable = circleDrawable?.let { DrawableCompat.wrap(it) }
        if (circleDrawable != null) {
            DrawableCompat.setTint(
                circleDrawable,
                ContextCompat.getColor(this, color)
            )
        }
        return circleDrawable
    }

    /**
     * Copies the form state into the shared mood object. Fields not set here keep the values that
     * mood already had.
     */
    private fun getMoodData() {
        // trimStart().trimEnd() strips the same whitespace as trim(), so "  Calm " is saved as
        // "Calm".
        mood.moodName = et_add_mood.text.toString().trimStart().trimEnd()
        mood.moodIconName = moodIcon
        mood.moodIconColor = selectedColor
        mood.moodPoint = moodPoint
        mood.typeName = moodTypeName
    }

    /**
     * Validates and submits. The name must be non-blank and must not equal any name left in
     * moodList; if either test fails, a toast is shown and the screen stays open.
     */
    override fun onDoneClick() {
        getMoodData()

        // The name is already trimmed at this point, so input made only of spaces becomes "" and
        // is rejected here.
        if (mood.moodName?.trim() != "") {
            // This is a case-sensitive exact match on the trimmed name. If "Calm" is stored,
            // "Calm" is rejected but "calm" is accepted. When editing, the mood's own original
            // name is not in moodList, so keeping it is allowed.
            val isNameTaken = moodList.any{it.moodName == mood.moodName}
            if (!isNameTaken) {
                setIntent()
                super.onDoneClick()
            } else {
                showToast("This mood name is already added.")
            }
        } else {
            showToast("Please add mood name.")
        }
    }

    /**
     * Returns the mood under the "mood" key with RESULT_OK and then finishes. The result has to be
     * set before finish() so that the caller receives it.
     */
    private fun setIntent() {
        val intent = Intent()
        intent.putExtra("mood", mood)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Restores the selected icon from its saved name, setting selectedImage and tinting it with
     * selectedColor. A name outside img_m1..img_m41 matches no branch, so nothing is tinted.
     */
    private fun setEditIcon(name: String) {
        when (name) {
            "img_m1" -> {
                selectedImage = img_m1
                setSelectedColor(img_m1)
            }
            "img_m2" -> {
                selectedImage = img_m2
                setSelectedColor(img_m2)
            }
            "img_m3" -> {
                selectedImage = img_m3
                setSelectedColor(img_m3)
            }
            "img_m4" -> {
                selectedImage = img_m4
                setSelectedColor(img_m4)
            }
            "img_m5" -> {
                selectedImage = img_m5
                setSelectedColor(img_m5)
            }
            "img_m6" -> {
                selectedImage = img_m6
                setSelectedColor(img_m6)
            }
            "img_m7" -> {
                selectedImage = img_m7
                setSelectedColor(img_m7)
            }
            "img_m8" -> {
                selectedImage = img_m8
                setSelectedColor(img_m8)
            }
            "img_m9" -> {
                selectedImage = img_m9
                setSelectedColor(img_m9)
            }
            "img_m10" -> {
                selectedImage = img_m10
                setSelectedColor(img_m10)
            }
            "img_m11" -> {
                selectedImage = img_m11
                setSelectedColor(img_m11)
            }
            "img_m12" -> {
                selectedImage = img_m12
                setSelectedColor(img_m12)
            }
            "img_m13" -> {
                selectedImage = img_m13
                setSelectedColor(img_m13)
            }
            "img_m14" -> {
                selectedImage = img_m14
                setSelectedColor(img_m14)
            }
            "img_m15" -> {
                selectedImage = img_m15
                setSelectedColor(img_m15)
            }
            "img_m16" -> {
                selectedImage = img_m16
                setSelectedColor(img_m16)
            }
            "img_m17" -> {
                selectedImage = img_m17
                setSelectedColor(img_m17)
            }
            "img_m18" -> {
                selectedImage = img_m18
                setSelectedColor(img_m18)
            }
            "img_m19" -> {
                selectedImage = img_m19
                setSelectedColor(img_m19)
            }
            "img_m20" -> {
                selectedImage = img_m20
                setSelectedColor(img_m20)
            }
            "img_m21" -> {
                selectedImage = img_m21
                setSelectedColor(img_m21)
            }
            "img_m22" -> {
                selectedImage = img_m22
                setSelectedColor(img_m22)
            }
            "img_m23" -> {
                selectedImage = img_m23
                setSelectedColor(img_m23)
            }
            "img_m24" -> {
                selectedImage = img_m24
                setSelectedColor(img_m24)
            }
            "img_m25" -> {
                selectedImage = img_m25
                setSelectedColor(img_m25)
            }
            "img_m26" -> {
                selectedImage = img_m26
                setSelectedColor(img_m26)
            }
            "img_m27" -> {
                selectedImage = img_m27
                setSelectedColor(img_m27)
            }
            "img_m28" -> {
                selectedImage = img_m28
                setSelectedColor(img_m28)
            }
            "img_m29" -> {
                selectedImage = img_m29
                setSelectedColor(img_m29)
            }
            "img_m30" -> {
                selectedImage = img_m30
                setSelectedColor(img_m30)
            }
            "img_m31" -> {
                selectedImage = img_m31
                setSelectedColor(img_m31)
            }
            "img_m32" -> {
                selectedImage = img_m32
                setSelectedColor(img_m32)
            }
            "img_m33" -> {
                selectedImage = img_m33
                setSelectedColor(img_m33)
            }
            "img_m34" -> {
                selectedImage = img_m34
                setSelectedColor(img_m34)
            }
            "img_m35" -> {
                selectedImage = img_m35
                setSelectedColor(img_m35)
            }
            "img_m36" -> {
                selectedImage = img_m36
                setSelectedColor(img_m36)
            }
            "img_m37" -> {
                selectedImage = img_m37
                setSelectedColor(img_m37)
            }
            "img_m38" -> {
                selectedImage = img_m38
                setSelectedColor(img_m38)
            }
            "img_m39" -> {
                selectedImage = img_m39
                setSelectedColor(img_m39)
            }
            "img_m40" -> {
                selectedImage = img_m40
                setSelectedColor(img_m40)
            }
            "img_m41" -> {
                selectedImage = img_m41
                setSelectedColor(img_m41)
            }
        }
    }


}
