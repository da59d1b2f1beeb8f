/*
 * Builds each guide page on demand for a ViewPager. instantiateItem inflates a fresh page, takes
 * its large image from the list by position, and fills a title with bold spans and up to three
 * icon-and-label slots, chosen by a hard-coded case for positions 0 to 3. Each page's View is also
 * its key, so isViewFromObject compares the two and destroyItem only removes the view. The list
 * starts as the one passed to the constructor, grows only through updateAdapter, and sets
 * getCount.
 */
package com.quatetia.journal.ui.onBoarding

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import com.quatetia.journal.R

class OnBoardingAdapter(private val list: ArrayList<Int>, private val context: Context) :
    PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return obj == view
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A new view is inflated for every page, so the INVISIBLE and GONE settings below never
        // carry over to another position.
        val view = LayoutInflater.from(container.context).inflate(
            R.layout.item_on_boarding,
            null
        )
        val imgIcon = view.findViewById<AppCompatImageView>(R.id.img_icon)
        val imgOne = view.findViewById<AppCompatImageView>(R.id.img_one)
        val imgTwo = view.findViewById<AppCompatImageView>(R.id.img_two)
        val imgThree = view.findViewById<AppCompatImageView>(R.id.img_three)
        val tvTitle = view.findViewById<AppCompatTextView>(R.id.tv_title)
        val tvOne = view.findViewById<AppCompatTextView>(R.id.tv_one)
        val tvTwo = view.findViewById<AppCompatTextView>(R.id.tv_two)
        val tvThree = view.findViewById<AppCompatTextView>(R.id.tv_three)

        val sdk = Build.VERSION.SDK_INT
        // list[position] would throw IndexOutOfBoundsException past the end of the list; getCount
        // keeps the pager's positions inside it.
        val drawable = AppCompatResources.getDrawable(
            context.applicationContext,
            list[position]
        )

        // Positions other than 0 to 3 match no branch and get only the large image.
        when (position) {
            0 -> {
                val text =
                    SpannableString("Add \ndaily entries \nanytime anywhere")
                // Offsets are char indices into the literal, with the end excluded: "Add " is 0-3,
                // so 4..11 bolds the newline plus "daily ", and 20..36 bolds "anytime anywhere" up
                // to the end of the 36-char string. Changing the text means recounting.
                text.setSpan(StyleSpan(Typeface.BOLD), 4, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(StyleSpan(Typeface.BOLD), 20, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvTitle.text = text
                setDrawable(sdk, imgOne, getDrawable(R.drawable.ic_play_on_boarding))
                setDrawable(sdk, imgTwo, getDrawable(R.drawable.ic_audio_color))
                setDrawable(sdk, imgThree, getDrawable(R.drawable.ic_mood_color))
                tvOne.text = context.getString(R.string.videos)
                tvTwo.text = context.getString(R.string.audio)
                tvThree.text = context.getString(R.string.moods)
            }
            1 -> {
                val text =
                    SpannableString("Add \nreminders")

                // 4..14 runs from the newline to the end of the 14-char string, bolding
                // "reminders".
                text.setSpan(StyleSpan(Typeface.BOLD), 4, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvTitle.text = text
                setDrawable(sdk, imgOne, getDrawable(R.drawable.ic_time))
                setDrawable(sdk, imgTwo, getDrawable(R.drawable.ic_note))
                setDrawable(sdk, imgThree, getDrawable(R.drawable.ic_mood_color))
                // INVISIBLE keeps the third slot's space on this page; pages 2 and 3 use GONE,
                // which collapses it.
                imgThree.visibility = View.INVISIBLE
                tvOne.text = context.getString(R.string.set_time)
                tvTwo.text = context.getString(R.string.note)

            }
            2 -> {
                val text =
                    SpannableString("Change \napp color \ntheme and mode")
                // Bolds "color" (12..17), "theme" (19..24) and "mode" (29..33, the end of the
                // string).
                text.setSpan(StyleSpan(Typeface.BOLD), 12, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(StyleSpan(Typeface.BOLD), 19, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(StyleSpan(Typeface.BOLD), 29, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvTitle.text = text
                setDrawable(sdk, imgOne, getDrawable(R.drawable.ic_dark_mode))
                setDrawable(sdk, imgTwo, getDrawable(R.drawable.ic_colors))
                setDrawable(sdk, imgThree, getDrawable(R.drawable.ic_mood_color))
                imgThree.visibility = View.GONE
                tvOne.text = context.getString(R.string.dark_mode)
                tvTwo.text = context.getString(R.string.custom_color_theme)

            }
            3 -> {
                val text =
                    SpannableString("Check \nstats of \nyour activities")
                // Bolds "stats" (7..12) and "activities" (22..32, the end of the string).
                text.setSpan(StyleSpan(Typeface.BOLD), 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(StyleSpan(Typeface.BOLD), 22, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvTitle.text = text
                setDrawable(sdk, imgOne, getDrawable(R.drawable.ic_achievement))
                setDrawable(sdk, imgTwo, getDrawable(R.drawable.ic_mood_chart))
                setDrawable(sdk, imgThree, getDrawable(R.drawable.ic_mood_color))
                imgThree.visibility = View.GONE
                tvOne.text = context.getString(R.string.achievements)
                tvTwo.text = context.getString(R.string.mood_charts)
            }
        }

        // The large page image is set last, and like the small icons it goes in as a background.
        setDrawable(sdk, imgIcon, drawable)
        container.addView(view)
        // The returned view is the key that isViewFromObject and destroyItem receive later.
        return view
    }

    private fun getDrawable(ic: Int): Drawable? {
        return AppCompatResources.getDrawable(
            context.applicationContext,
            ic
        )
    }

    /**
     * Both branches put the drawable in the view's background, not its image source. The !! throws
     * NullPointerException when a resource id does not resolve to a Drawable.
     */
    private fun setDrawable(sdk: Int, img: AppCompatImageView, drawable: Drawable?) {
        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(img, drawable!!)
        } else {
            setBackground(img, drawable!!)
        }
    }

    private fun setBackground(background: AppCompatImageView, drawable: Drawable) {
        background.setBackgroundDrawable(drawable)
    }

    private fun setBackgroundDrawable(background: AppCompatImageView, drawable: Drawable) {
        @Suppress("DEPRECATION")
        background.background = drawable
    }


    /**
     * Returns 0 until updateAdapter runs, so the pager shows no pages before then.
     */
    override fun getCount(): Int {
        return list.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Appends rather than replaces: a second call with the same four ids would give eight pages,
     * and positions 4 to 7 would get only their large image.
     */
    fun updateAdapter(list: ArrayList<Int>) {
        this.list.addAll(list)
        notifyDataSetChanged()
    }

}
