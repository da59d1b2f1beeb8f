/*
 * Lets the user name an activity and pick one of twenty icons, then hands both back to the screen
 * that started it as an activity result. An optional EditAddActivity parcelable under the "edit"
 * extra pre-fills the name and the icon. Selection is shown by first resetting every icon to its
 * grey drawable and then setting the chosen one to its coloured drawable, while iconValue keeps
 * the name of that coloured drawable as a string. Clicks reach onClick only after listener() has
 * registered this activity on each image, and onDoneClick returns iconValue along with the typed
 * name.
 */
package com.quatetia.journal.ui.note.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.EditAddActivity
import com.quatetia.journal.utils.showToast
import kotlinx.android.synthetic.main.add_new_activity.*

class AddNewActivity : BaseActivity() {

    // Record being edited; a fresh EditAddActivity unless the intent carries one under "edit".
    // Only its activityName and activityIcon are read here.
    private var activity = EditAddActivity()
    // Name of the coloured drawable currently highlighted. This exact string is what gets returned
    // as "textIcon", and setIcon matches against the same strings, so the two lists must stay in
    // step. It starts empty, but onCreate sets it before any click can happen.
    private var iconValue = ""

    override fun getLayout() = R.layout.add_new_activity

    override fun setToolbarTitle(): String {
        return getString(R.string.new_activity)
    }

    override fun isToolbarRequired(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // extras is null when the screen is opened without any extras; the default record is then
        // kept and the screen starts blank.
        intent.extras?.let {
            it.getParcelable<EditAddActivity>("edit")?.let { editAddActivity ->
                activity = editAddActivity
            }
        }
        // The name field is filled only when the record has a non-null name, so a new activity
        // starts with an empty field.
        activity.activityName?.let {
            et_activity_name.setText(it)
        }
        hideBottomNavigation()
        // Must run before any tap can select an icon; an image left out of listener() would never
        // reach onClick.
        listener()
        // Bicycle is the default selection, and iconValue is set to match it, so a new activity
        // saved without tapping any icon still returns "ic_bicycle_rider_color".
        img_bicycle.setImageResource(R.drawable.ic_bicycle_rider_color)
        iconValue = "ic_bicycle_rider_color"
        // When the record has a stored icon, everything is greyed first to clear the bicycle
        // default, and then the stored one is coloured. If the stored string matches none of
        // setIcon's cases, every icon stays grey, but iconValue still holds the stored string, so
        // saving returns it unchanged.
        activity.activityIcon?.let {
            setAllGreyIcon()
            setIcon(it)
            iconValue = it
        }
    }

    // Every one of the twenty images uses this activity as its click listener, so all taps are
    // routed to onClick below.
    private fun listener() {
        img_bicycle.setOnClickListener(this)
        img_horse_riding.setOnClickListener(this)
        img_night_camping.setOnClickListener(this)
        img_climbing.setOnClickListener(this)
        img_fishing.setOnClickListener(this)
        img_jumping.setOnClickListener(this)
        img_quad_bike.setOnClickListener(this)
        img_badmintan_racket.setOnClickListener(this)
        img_snowed.setOnClickListener(this)
        img_climbing_rope.setOnClickListener(this)
        img_swings.setOnClickListener(this)
        img_ski_lift.setOnClickListener(this)
        img_alpine.setOnClickListener(this)
        img_golf_ball.setOnClickListener(this)
        img_vegetables.setOnClickListener(this)
        img_skip_rope.setOnClickListener(this)
        img_yin_yang.setOnClickListener(this)
        img_weight.setOnClickListener(this)
        img_no_smoking.setOnClickListener(this)
        img_alarm_clock.setOnClickListener(this)

    }

    // The check compares only against the empty string. A name made only of spaces therefore
    // passes and is returned as typed.
    override fun onDoneClick() {
        if (et_activity_name.text.toString() != "") {
            val intent = Intent()
            intent.putExtra("text", et_activity_name.text.toString())
            intent.putExtra("textIcon", iconValue)
            // The caller reads result code 101 and the keys "text" and "textIcon", so these must
            // match whatever the starting screen expects.
            setResult(101, intent)
            // setResult runs before the base handling, so the result is already recorded whatever
            // the base class does next. On the empty-name path no result is set and only the toast
            // is shown.
            super.onDoneClick()
        } else {
            showToast(this, "Please add activity name.")
        }
    }

    override fun onClick(view: View?) {
        // The base class gets every click first. An id not listed below, or a null view whose id
        // is null, falls through the when with no change to the selection.
        super.onClick(view)
        when (view?.id) {
            // Each branch takes the same three steps: grey all icons, colour the tapped one, and
            // store its drawable name. For example, tapping fishing while bicycle is selected
            // turns bicycle grey and fishing coloured, and iconValue becomes
            // "ic_fishing_fish_color".
            R.id.img_bicycle -> {
                setAllGreyIcon()
                img_bicycle.setImageResource(R.drawable.ic_bicycle_rider_color)
                iconValue = "ic_bicycle_rider_color"
            }
            R.id.img_horse_riding -> {
                setAllGreyIcon()
                img_horse_riding.setImageResource(R.drawable.ic_horse_riding_color)
                iconValue = "ic_horse_riding_color"
            }
            R.id.img_night_camping -> {
                setAllGreyIcon()
                img_night_camping.setImageResource(R.drawable.ic_night_camping_color)
                iconValue = "ic_night_camping_color"
            }
            R.id.img_climbing -> {
                setAllGreyIcon()
                img_climbing.setImageResource(R.drawable.ic_climbing_sport_color)
                iconValue = "ic_climbing_sport_color"
            }
            R.id.img_fishing -> {
                setAllGreyIcon()
                img_fishing.setImageResource(R.drawable.ic_fishing_fish_color)
                iconValue = "ic_fishing_fish_color"
            }
            R.id.img_jumping -> {
                setAllGreyIcon()
                img_jumping.setImageResource(R.drawable.ic_jumping_to_the_water_color)
                iconValue = "ic_jumping_to_the_water_color"
            }
            R.id.img_quad_bike -> {
                setAllGreyIcon()
                img_quad_bike.setImageResource(R.drawable.ic_quad_bike_color)
                iconValue = "ic_quad_bike_color"
            }
            R.id.img_badmintan_racket -> {
                setAllGreyIcon()
                img_badmintan_racket.setImageResource(R.drawable.ic_badminton_racket_and_feather_color)
                iconValue = "ic_badminton_racket_and_feather_color"
            }
            R.id.img_snowed -> {
                setAllGreyIcon()
                img_snowed.setImageResource(R.drawable.ic_snowed_mountains_color)
                iconValue = "ic_snowed_mountains_color"
            }
            R.id.img_climbing_rope -> {
                setAllGreyIcon()
                img_climbing_rope.setImageResource(R.drawable.ic_climbing_with_rope_color)
                iconValue = "ic_climbing_with_rope_color"
            }
            R.id.img_swings -> {
                setAllGreyIcon()
                img_swings.setImageResource(R.drawable.ic_swings_color)
                iconValue = "ic_swings_color"
            }
            R.id.img_ski_lift -> {
                setAllGreyIcon()
                img_ski_lift.setImageResource(R.drawable.ic_ski_lift_color)
                iconValue = "ic_ski_lift_color"
            }
            R.id.img_alpine -> {
                setAllGreyIcon()
                img_alpine.setImageResource(R.drawable.ic_alpine_color)
                iconValue = "ic_alpine_color"
            }
            R.id.img_golf_ball -> {
                setAllGreyIcon()
                img_golf_ball.setImageResource(R.drawable.ic_golf_ball_and_iron_color)
                iconValue = "ic_golf_ball_and_iron_color"
            }
            R.id.img_vegetables -> {
                setAllGreyIcon()
                img_vegetables.setImageResource(R.drawable.ic_vegetables_juice_color)
                iconValue = "ic_vegetables_juice_color"
            }
            R.id.img_skip_rope -> {
                setAllGreyIcon()
                img_skip_rope.setImageResource(R.drawable.ic_skip_rope_color)
                iconValue = "ic_skip_rope_color"
            }
            R.id.img_yin_yang -> {
                setAllGreyIcon()
                img_yin_yang.setImageResource(R.drawable.ic_yin_yang_color)
                iconValue = "ic_yin_yang_color"
            }
            R.id.img_weight -> {
                setAllGreyIcon()
                img_weight.setImageResource(R.drawable.ic_weight_color)
                iconValue = "ic_weight_color"
            }
            R.id.img_no_smoking -> {
                setAllGreyIcon()
                img_no_smoking.setImageResource(R.drawable.ic_no_smoking_color)
                iconValue = "ic_no_smoking_color"
            }
            R.id.img_alarm_clock -> {
                setAllGreyIcon()
                img_alarm_clock.setImageResource(R.drawable.ic_alarm_clock_color)
                iconValue = "ic_alarm_clock_color"
            }
        }
    }

    // Puts all twenty images back to their grey drawables. Callers must run this before colouring
    // a single icon, otherwise the previously selected one would stay coloured as well.
    private fun setAllGreyIcon() {
        img_bicycle.setImageResource(R.drawable.ic_bicycle_rider)
        img_horse_riding.setImageResource(R.drawable.ic_horse_riding)
        img_night_camping.setImageResource(R.drawable.ic_night_camping)
        img_climbing.setImageResource(R.drawable.ic_climbing_sport)
        img_fishing.setImageResource(R.drawable.ic_fishing_fish)
        img_jumping.setImageResource(R.drawable.ic_jumping_to_the_water)
        img_quad_bike.setImageResource(R.drawable.ic_quad_bike)
        img_badmintan_racket.setImageResource(R.drawable.ic_badminton_racket_and_feather)
        img_snowed.setImageResource(R.drawable.ic_snowed_mountains)
        img_climbing_rope.setImageResource(R.drawable.ic_climbing_with_rope)
        img_swings.setImageResource(R.drawable.ic_swings)
        img_ski_lift.setImageResource(R.drawable.ic_ski_lift)
        img_alpine.setImageResource(R.drawable.ic_alpine)
        img_golf_ball.setImageResource(R.drawable.ic_golf_ball_and_iron)
        img_vegetables.setImageResource(R.drawable.ic_vegetables_juice)
        img_skip_rope.setImageResource(R.drawable.ic_skip_rope)
        img_yin_yang.setImageResource(R.drawable.ic_yin_yang)
        img_weight.setImageResource(R.drawable.ic_weight)
        img_no_smoking.setImageResource(R.drawable.ic_no_smoking)
        img_alarm_clock.setImageResource(R.drawable.ic_alarm_clock)


    }

    // Maps a stored drawable name back to its ImageView and colours it, covering the same twenty
    // names that onClick writes, in a different order. It does not grey anything itself, so the
    // caller greys first, and an unknown string leaves every icon as it is.
    private fun setIcon(item: String) {
        when (item) {
            "ic_horse_riding_color" -> {
                img_horse_riding.setImageResource(R.drawable.ic_horse_riding_color)
            }
            "ic_weight_color" -> {
                img_weight.setImageResource(R.drawable.ic_weight_color)
            }
            "ic_jumping_to_the_water_color" -> {
                img_jumping.setImageResource(R.drawable.ic_jumping_to_the_water_color)
            }
            "ic_fishing_fish_color" -> {
                img_fishing.setImageResource(R.drawable.ic_fishing_fish_color)
            }
            "ic_bicycle_rider_color" -> {
                img_bicycle.setImageResource(R.drawable.ic_bicycle_rider_color)
            }
            "ic_skip_rope_color" -> {
                img_skip_rope.setImageResource(R.drawable.ic_skip_rope_color)
            }
            "ic_yin_yang_color" -> {
                img_yin_yang.setImageResource(R.drawable.ic_yin_yang_color)
            }
            "ic_ski_lift_color" -> {
                img_ski_lift.setImageResource(R.drawable.ic_ski_lift_color)
            }
            "ic_alarm_clock_color" -> {
                img_alarm_clock.setImageResource(R.drawable.ic_alarm_clock_color)
            }
            "ic_climbing_with_rope_color" -> {
                img_climbing_rope.setImageResource(R.drawable.ic_climbing_with_rope_color)
            }
            "ic_snowed_mountains_color" -> {
                img_snowed.setImageResource(R.drawable.ic_snowed_mountains_color)
            }
            "ic_alpine_color" -> {
                img_alpine.setImageResource(R.drawable.ic_alpine_color)
            }
            "ic_golf_ball_and_iron_color" -> {
                img_golf_ball.setImageResource(R.drawable.ic_golf_ball_and_iron_color)
            }
            "ic_quad_bike_color" -> {
                img_quad_bike.setImageResource(R.drawable.ic_quad_bike_color)
            }
            "ic_vegetables_juice_color" -> {
                img_vegetables.setImageResource(R.drawable.ic_vegetables_juice_color)
            }
            "ic_badminton_racket_and_feather_color" -> {
                img_badmintan_racket.setImageResource(R.drawable.ic_badminton_racket_and_feather_color)
            }
            "ic_night_camping_color" -> {
                img_night_camping.setImageResource(R.drawable.ic_night_camping_color)
            }
            "ic_climbing_sport_color" -> {
                img_climbing.setImageResource(R.drawable.ic_climbing_sport_color)
            }
            "ic_no_smoking_color" -> {
                img_no_smoking.setImageResource(R.drawable.ic_no_smoking_color)
            }
            "ic_swings_color" -> {
                img_swings.setImageResource(R.drawable.ic_swings_color)
            }
        }
    }
}
