/*
 * Extension and helper functions used across the app's UI code for visibility, toasts, starting
 * activities, keyboard control, click throttling and drawables. The largest group maps string
 * keys, such as stored mood or activity names or settings rows, to drawable resources and places
 * them on text or image views. There are several placements: left icon with an optional right
 * chevron, image content, top compound drawable, and top or left drawable tinted from a color
 * resource. Those paths end in setDrawable, getColoredDrawble or one of the setTopDrawable
 * overloads, which resolve resources through AppCompatResources. Tinting always works on a mutated
 * copy so other users of the same drawable resource keep their colors.
 */
package com.quatetia.journal.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.quatetia.journal.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

/**
 * Removes the view from layout entirely, so it takes no space; makeGone does the same.
 */
fun View.hide() {
    visibility = View.GONE
}

/**
 * Same effect as makeVisible; both are kept, and callers use either.
 */
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Hides the view but keeps its space in layout, unlike hide(); same as makeInvisible.
 */
fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Loads the resource through ContextCompat and puts it on the left side only, clearing any top,
 * right or bottom compound drawables already set.
 */
fun AppCompatTextView.setLeftDrawable(drawableRes: Int) {
    val drawable = ContextCompat.getDrawable(this.context, drawableRes)
    // The compound padding is in raw pixels, so 32 gives a smaller visual gap on high-density
    // screens than on low-density ones.
    compoundDrawablePadding = 32
    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
}

/**
 * A null message is ignored silently instead of producing an empty toast, so callers can pass
 * nullable results straight through.
 */
fun Context.showToast(msg: String?) {
    if (msg != null)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Java sees both this function and Context.showToast(String) as a static showToast(Context,
 * String), so the distinct JVM name is needed to avoid a declaration clash.
 */
@JvmName("showToastIn")
fun showToast(context: Context, msg: String?) = context.showToast(msg)

/**
 * The number is shown as its decimal text through toString, not looked up as a string resource id.
 * For example, 42 shows "42".
 */
fun Context.showToast(msg: Int?) {
    if (msg != null)
        Toast.makeText(this, msg.toString(), Toast.LENGTH_SHORT).show()
}

/**
 * Shows the Double's toString text, so 2.0 displays as "2.0"; null shows nothing.
 */
fun Context.showToast(msg: Double?) {
    if (msg != null)
        Toast.makeText(this, msg.toString(), Toast.LENGTH_SHORT).show()
}

/**
 * Float variant of the same rule: the value's toString text, or nothing for null.
 */
fun Context.showToast(msg: Float?) {
    if (msg != null)
        Toast.makeText(this, msg.toString(), Toast.LENGTH_SHORT).show()
}

/**
 * Starts the given activity class with extras filled by the lambda, which runs with a fresh Bundle
 * as its receiver, for example openActivity(X::class.java) { putString("k", v) }.
 */
fun <T> Context.openActivity(it: Class<T>, extras: Bundle.() -> Unit = {}) {
    val intent = Intent(this, it)
    val bundle = Bundle()
    // The extras block must run before putExtras, because putExtras copies the bundle's current
    // entries into the intent. Keys added later would not be sent.
    bundle.extras()
    intent.putExtras(bundle)
    startActivity(intent)
}

/**
 * Entry point with no extras for callers that cannot pass the Bundle lambda, such as Java code; it
 * delegates with the default empty block.
 */
fun <T> openActivity(context: Context, it: Class<T>) = context.openActivity(it)

/**
 * Inline and reified so the target class comes from the type argument, as in
 * openActivityForResult<X>(5) { putExtra(...) }. The init block configures the intent before
 * launch.
 */
inline fun <reified T : Any> Activity.openActivityForResult(
    requestCode: Int = -1,
    options: Bundle? = null,
    init: Intent.() -> Unit = {}
) {
    // The options overload of startActivityForResult exists only from API 16 (Jelly Bean). Below
    // that, options is dropped and only the intent and request code are passed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        val intent = Intent(this, T::class.java)
        intent.init()
        // With the default requestCode of -1 Android treats the launch as one that returns no
        // result, so onActivityResult is not called. Pass a value of 0 or more to receive one.
        startActivityForResult(intent, requestCode, options)
    } else {
        val intent = Intent(this, T::class.java)
        intent.init()
        startActivityForResult(intent, requestCode)
    }
}

/**
 * Builds the intent the same way openActivityForResult does but returns it without starting
 * anything, so callers can add flags or pass it to other APIs.
 */
inline fun <reified T : Any> newIntent(context: Context, init: Intent.() -> Unit = {}): Intent {
    val intent = Intent(context, T::class.java)
    intent.init()
    return intent
}

/**
 * Runs the caller's block on a new editor and then commits with apply(), which updates the
 * in-memory preferences at once and writes to disk in the background. The block therefore must not
 * call commit or apply itself.
 */
fun SharedPreferences.edit(prefOperation: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    prefOperation(editor)
    editor.apply()
}

fun View.hideKeyboard() {
    // The soft keyboard is closed through the window token of this view. If the view is not
    // attached, windowToken is null and the call has no effect.
    val imm = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Disables the view at once and re-enables it 500 ms later through a posted runnable, so a second
 * tap in that window is ignored. The disabled state may also change how the view looks while it
 * lasts.
 */
fun preventTwoClick(view: View) {
    view.isEnabled = false
    view.postDelayed({ view.isEnabled = true }, 500)
}

/**
 * The extension form compiles to the same static preventTwoClick(View) signature as the function
 * above, so it needs its own JVM name.
 */
@JvmName("preventTwoClickOn")
fun View.preventTwoClick() = preventTwoClick(this)

/**
 * Inflates with a null root, so layout_* attributes on the layout's root element are not applied
 * until the view is added to a parent with its own params.
 */
fun inflate(context: Context, layout: Int): View {
    return LayoutInflater.from(context).inflate(layout, null, false)
}

/**
 * color is a color resource id, not an ARGB value. It is resolved into a ColorStateList so the
 * button's tint follows its pressed and enabled states if the resource defines them.
 */
fun FloatingActionButton.setBackgroundTint(color: Int) {
    backgroundTintList = ContextCompat.getColorStateList(context, color)
}

/**
 * Returns null when the resource cannot be loaded, so callers must handle a missing drawable.
 */
fun drawable(context: Context, drawableRes: Int): Drawable? {
    return AppCompatResources.getDrawable(context, drawableRes)
}


/**
 * drawableRes always goes on the left. The optional second resource id, named drawable, goes on
 * the right, typically ic_navigate_next for tappable settings rows. With null the right slot is
 * cleared.
 */
fun AppCompatTextView.setDrawable(drawableRes: Int, drawable: Int? = null) {
    if (drawable == null)
        setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, drawableRes),
            null,
            null,
            null
        )
    else {
        setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, drawableRes),
            null,
            AppCompatResources.getDrawable(context, drawable),
            null
        )
    }
}


/**
 * One fade-in pulse from fully transparent to fully opaque, lasting 50 ms after a 20 ms start
 * delay. Repeat count and mode are left to the caller.
 */
fun blinkAnimation(): AlphaAnimation {
    return AlphaAnimation(0.0f, 1.0f).apply {
        duration = 50
        startOffset = 20
    }
}


/**
 * Maps a key to a left icon, adding a right chevron for rows such as "Security" or "PrivacyPolicy"
 * and none for mood or activity keys such as "happy" or "Running". Keys not listed leave the
 * current drawables unchanged.
 */
fun AppCompatTextView.setIcon(iconName: String?) {
    // A null key returns without touching the view, so views that are reused keep whatever icon
    // they had before.
    iconName?.let {
        // Matching is exact and case-sensitive on the full string, including spaces as in
        // "Watching Movie". For example, "Reminder" gives ic_reminder on the left and
        // ic_navigate_next on the right.
        when (iconName) {
            "RateUs" -> setDrawable(R.drawable.ic_rate_us, drawable = R.drawable.ic_navigate_next)
            "sad" -> setDrawable(R.drawable.ic_sad, null)
            "Studying" -> setDrawable(R.drawable.ic_studing, null)
            "Workout" -> setDrawable(R.drawable.ic_workout, null)
            "About" -> setDrawable(R.drawable.ic_about, R.drawable.ic_navigate_next)
            "ic_swings_color" -> setDrawable(R.drawable.ic_swings_color, null)
            "Favourite" -> setDrawable(R.drawable.ic_fav_color, R.drawable.ic_navigate_next)
            "Reminder" -> setDrawable(R.drawable.ic_reminder, R.drawable.ic_navigate_next)
            "Meeting" -> setDrawable(R.drawable.ic_meeting, null)
            "Reading" -> setDrawable(R.drawable.ic_reading, null)
            "Security" -> setDrawable(R.drawable.ic_secure, R.drawable.ic_navigate_next)
            "ColorMode" -> setDrawable(R.drawable.ic_color_mode, R.drawable.ic_navigate_next)
            "DefaultFont" -> setDrawable(R.drawable.ic_default_font, R.drawable.ic_navigate_next)
            "ic_climbing_sport_color" -> setDrawable(R.drawable.ic_climbing_sport_color, null)
            "BackandRestore" -> setDrawable(
                R.drawable.ic_back_restore,
                drawable = R.drawable.ic_navigate_next
            )
            "EditActivities" -> setDrawable(R.drawable.ic_activity, R.drawable.ic_navigate_next)
            "Watching Movie" -> setDrawable(R.drawable.ic__watching_movie, null)
            "user_img" -> setDrawable(R.drawable.ic_gmail_login)
            "ic_weight_color" -> setDrawable(R.drawable.ic_weight_color, null)
            "ic_sync_data" -> setDrawable(R.drawable.ic_backup_color, R.drawable.ic_navigate_next)
            "ic_ski_lift_color" -> setDrawable(R.drawable.ic_ski_lift_color, null)
            "EditMoods" -> setDrawable(R.drawable.ic_settings_moods, R.drawable.ic_navigate_next)
            "happy" -> setDrawable(R.drawable.ic_happy, null)
            "Travelling" -> setDrawable(R.drawable.ic_traveler, null)
            "ExportEntries" -> setDrawable(R.drawable.ic_export, R.drawable.ic_navigate_next)
            "crying" -> setDrawable(R.drawable.ic_crying, null)
            "Partying" -> setDrawable(R.drawable.ic_party, null)
            "TermsofUse" -> setDrawable(R.drawable.ic_terms, R.drawable.ic_navigate_next)
            "Driving" -> setDrawable(R.drawable.ic_driving, null)
            "ic_no_smoking_color" -> setDrawable(R.drawable.ic_no_smoking_color, null)
            "ic_alpine_color" -> setDrawable(R.drawable.ic_alpine_color, null)
            "angry" -> setDrawable(R.drawable.ic_angry, null)
            "Tutorial" -> setDrawable(R.drawable.ic_tutorial, R.drawable.ic_navigate_next)
            "sleepy" -> setDrawable(R.drawable.ic_sleepy, null)
            "Relaxing" -> setDrawable(R.drawable.ic_relaxing, null)
            "Playing" -> setDrawable(R.drawable.ic_playing, null)
            "ViewAchievements" -> setDrawable(
                R.drawable.ic_achievements,
                R.drawable.ic_navigate_next
            )
            "sign_out" -> setDrawable(R.drawable.ic_logout)
            "BuyPremium" -> setDrawable(R.drawable.ic_premium, R.drawable.ic_navigate_next)
            "ic_golf_ball_and_iron_color" -> setDrawable(R.drawable.ic_golf_ball_and_iron_color)
            "PrivacyPolicy" -> setDrawable(R.drawable.ic_privacy, R.drawable.ic_navigate_next)
            "Running" -> setDrawable(R.drawable.ic_running, null)
            "ic_bicycle_rider_color" -> setDrawable(R.drawable.ic_bicycle_rider_color, null)
            "ic_climbing_with_rope_color" -> setDrawable(R.drawable.ic_climbing_with_rope_color)
            "ic_snowed_mountains_color" -> setDrawable(R.drawable.ic_snowed_mountains_color)
            "ChangeColor" -> setDrawable(R.drawable.ic_change_colors, R.drawable.ic_navigate_next)
            "ic_quad_bike_color" -> setDrawable(R.drawable.ic_quad_bike_color)
            "ic_fishing_fish_color" -> setDrawable(R.drawable.ic_fishing_fish_color)
            "ic_night_camping_color" -> setDrawable(R.drawable.ic_night_camping_color)
            "ic_yin_yang_color" -> setDrawable(R.drawable.ic_yin_yang_color, null)
            "ic_vegetables_juice_color" -> setDrawable(R.drawable.ic_vegetables_juice_color)
            "ic_horse_riding_color" -> setDrawable(R.drawable.ic_horse_riding_color)
            "ic_jumping_to_the_water_color" -> setDrawable(R.drawable.ic_jumping_to_the_water_color)
            "ic_skip_rope_color" -> setDrawable(R.drawable.ic_skip_rope_color, null)
            "ic_badminton_racket_and_feather_color" -> setDrawable(R.drawable.ic_badminton_racket_and_feather_color)
            "Gaming" -> setDrawable(R.drawable.ic_gaming, null)
            "ic_alarm_clock_color" -> setDrawable(R.drawable.ic_alarm_clock_color)
            "Sleeping" -> setDrawable(R.drawable.ic_sleeping, null)
            "Working" -> setDrawable(R.drawable.ic_working, null)
        }
    }
}


/**
 * Sets the image for a mood or activity key. Only mood keys, the "img_mN" names and sad, happy,
 * angry, crying and sleepy, are tinted with color; activity keys use their resource colors and
 * ignore color.
 */
fun AppCompatImageView.setIcon(iconName: String?, color: Int? = null) {
    // A null key or one with no branch leaves the previous image in place, which matters when the
    // view is reused in a list.
    iconName?.let {
        // For example, "img_m10" with a color resource loads ic_nostalgic3 and tints a mutated
        // copy, while "Running" calls setImageResource(ic_running) untinted.
        when (iconName) {
            "Studying" -> setImageResource(R.drawable.ic_studing)
            "Workout" -> setImageResource(R.drawable.ic_workout)
            "ic_swings_color" -> setImageResource(R.drawable.ic_swings_color)
            "Meeting" -> setImageResource(R.drawable.ic_meeting)
            "Reading" -> setImageResource(R.drawable.ic_reading)
            "ic_climbing_sport_color" -> setImageResource(R.drawable.ic_climbing_sport_color)
            "Watching Movie" -> setImageResource(R.drawable.ic__watching_movie)
            "ic_weight_color" -> setImageResource(R.drawable.ic_weight_color)
            "ic_ski_lift_color" -> setImageResource(R.drawable.ic_ski_lift_color)
            "crying" -> setImageDrawable(getColoredDrawble(R.drawable.ic_crying, color))
            "Partying" -> setImageResource(R.drawable.ic_party)
            "Travelling" -> setImageResource(R.drawable.ic_traveler)
            "Driving" -> setImageResource(R.drawable.ic_driving)
            "ic_no_smoking_color" -> setImageResource(R.drawable.ic_no_smoking_color)
            "ic_alpine_color" -> setImageResource(R.drawable.ic_alpine_color)
            "sleepy" -> setImageDrawable(getColoredDrawble(R.drawable.ic_sleepy, color))
            "Relaxing" -> setImageResource(R.drawable.ic_relaxing)
            "Playing" -> setImageResource(R.drawable.ic_playing)
            "ic_golf_ball_and_iron_color" -> setImageResource(R.drawable.ic_golf_ball_and_iron_color)
            "Running" -> setImageResource(R.drawable.ic_running)
            "img_m29" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood9, color))
            "img_m30" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood11, color))
            "img_m31" -> setImageDrawable(getColoredDrawble(R.drawable.ic_surprised5, color))
            "img_m32" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood15, color))
            "img_m33" -> setImageDrawable(getColoredDrawble(R.drawable.ic_fear1, color))
            "img_m34" -> setImageDrawable(getColoredDrawble(R.drawable.ic_fear2, color))
            "img_m35" -> setImageDrawable(getColoredDrawble(R.drawable.ic_fear3, color))
            "img_m36" -> setImageDrawable(getColoredDrawble(R.drawable.ic_fear4, color))
            "img_m37" -> setImageDrawable(getColoredDrawble(R.drawable.ic_fear5, color))
            "img_m38" -> setImageDrawable(getColoredDrawble(R.drawable.ic_surprised1, color))
            "img_m39" -> setImageDrawable(getColoredDrawble(R.drawable.ic_surprised2, color))
            "img_m40" -> setImageDrawable(getColoredDrawble(R.drawable.ic_surprised3, color))
            "img_m41" -> setImageDrawable(getColoredDrawble(R.drawable.ic_surprised4, color))
            "img_m21" -> setImageDrawable(getColoredDrawble(R.drawable.ic_disgusted5, color))
            "img_m22" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood12, color))
            "img_m23" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood6, color))
            "img_m24" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood16, color))
            "img_m25" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood3, color))
            "img_m26" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood4, color))
            "img_m11" -> setImageDrawable(getColoredDrawble(R.drawable.ic_nostalgic4, color))
            "img_m12" -> setImageDrawable(getColoredDrawble(R.drawable.ic_nostalgic5, color))
            "img_m13" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood10, color))
            "img_m14" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood1, color))
            "img_m15" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood14, color))
            "img_m16" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood2, color))
            "img_m17" -> setImageDrawable(getColoredDrawble(R.drawable.ic_disgusted1, color))
            "img_m18" -> setImageDrawable(getColoredDrawble(R.drawable.ic_disgusted2, color))
            "img_m19" -> setImageDrawable(getColoredDrawble(R.drawable.ic_goofy_face, color))
            "img_m20" -> setImageDrawable(getColoredDrawble(R.drawable.ic_disgusted4, color))
            "ic_bicycle_rider_color" -> setImageResource(R.drawable.ic_bicycle_rider_color)
            "ic_climbing_with_rope_color" -> setImageResource(R.drawable.ic_climbing_with_rope_color)
            "ic_snowed_mountains_color" -> setImageResource(R.drawable.ic_snowed_mountains_color)
            "ic_quad_bike_color" -> setImageResource(R.drawable.ic_quad_bike_color)
            "img_m1" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood13, color))
            "img_m2" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood5, color))
            "ic_fishing_fish_color" -> setImageResource(R.drawable.ic_fishing_fish_color)
            "ic_night_camping_color" -> setImageResource(R.drawable.ic_night_camping_color)
            "ic_yin_yang_color" -> setImageResource(R.drawable.ic_yin_yang_color)
            "ic_vegetables_juice_color" -> setImageResource(R.drawable.ic_vegetables_juice_color)
            "img_m3" -> setImageDrawable(getColoredDrawble(R.drawable.ic_energetic1, color))
            "img_m4" -> setImageDrawable(getColoredDrawble(R.drawable.ic_energetic2, color))
            "img_m5" -> setImageDrawable(getColoredDrawble(R.drawable.ic_energetic3, color))
            "img_m6" -> setImageDrawable(getColoredDrawble(R.drawable.ic_energetic4, color))
            "img_m7" -> setImageDrawable(getColoredDrawble(R.drawable.ic_energetic5, color))
            "img_m8" -> setImageDrawable(getColoredDrawble(R.drawable.ic_nostalgic1, color))
            "img_m9" -> setImageDrawable(getColoredDrawble(R.drawable.ic_nostalgic2, color))
            "ic_horse_riding_color" -> setImageResource(R.drawable.ic_horse_riding_color)
            "ic_jumping_to_the_water_color" -> setImageResource(R.drawable.ic_jumping_to_the_water_color)
            "ic_badminton_racket_and_feather_color" -> setImageResource(R.drawable.ic_badminton_racket_and_feather_color)
            "Gaming" -> setImageResource(R.drawable.ic_gaming)
            "ic_alarm_clock_color" -> setImageResource(R.drawable.ic_alarm_clock_color)
            "sad" -> setImageDrawable(getColoredDrawble(R.drawable.ic_sad, color))
            "Sleeping" -> setImageResource(R.drawable.ic_sleeping)
            "angry" -> setImageDrawable(getColoredDrawble(R.drawable.ic_angry, color))
            "happy" -> setImageDrawable(getColoredDrawble(R.drawable.ic_happy, color))
            "img_m27" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood7, color))
            "img_m28" -> setImageDrawable(getColoredDrawble(R.drawable.ic_mood8, color))
            "Working" -> setImageResource(R.drawable.ic_working)
            "ic_skip_rope_color" -> setImageResource(R.drawable.ic_skip_rope_color)
            "img_m10" -> setImageDrawable(getColoredDrawble(R.drawable.ic_nostalgic3, color))
        }
    }
}

/**
 * Loads the resource through Constants.context rather than a view's own context, so resources and
 * theme come from that shared context. The result is tinted only when both the drawable and the
 * color are non-null.
 */
fun getColoredDrawble(
    drawableRes: Int,
    color: Int?
): Drawable? {
    val drawable =
        AppCompatResources.getDrawable(
            Constants.context,
            drawableRes
        )
    // With a null color the drawable is returned in its resource colors, which is how untinted
    // mood icons are produced.
    if (drawable != null && color != null) {
        // mutate() gives this instance its own state. Without it, the tint would be written to
        // state shared by every drawable loaded from the same resource and would recolor other
        // views that show it.
        DrawableCompat.setTint(
            drawable.mutate(),
            ContextCompat.getColor(Constants.context, color)
        )
    }
    return drawable
}

fun View.makeVisible() {
    this.visibility = View.VISIBLE
}

fun View.makeGone() {
    this.visibility = View.GONE
}

fun View.makeInvisible() {
    this.visibility = View.INVISIBLE
}


/**
 * Nothing happens when context is null. Inside apply, this is the Context, so the view is named
 * through the labeled this.
 */
fun View.showKeyboard() {
    this.context?.apply {
        // Focus is requested first because the input method manager shows the keyboard for the
        // focused view. If the view cannot take focus, the keyboard may not appear.
        this@showKeyboard.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this@showKeyboard, 0)
    }
}

/**
 * Replaces any existing click listener with one that runs action at most once per debounceTime ms.
 * Each call creates a new listener with its own lastClickTime, so two views never share a window.
 */
fun View.clickWithDebounce(debounceTime: Long = 600L, action: () -> Unit) {
    this.setOnClickListener(object : View.OnClickListener {
        private var lastClickTime: Long = 0

        override fun onClick(v: View) {
            // Example with the 600 ms default: a run at t=1000 ms ignores a tap at 1400 (400 <
            // 600), but a tap at 1700 runs (700 ≥ 600). The first click always passes because
            // lastClickTime starts at 0.
            if (SystemClock.elapsedRealtime() - lastClickTime < debounceTime) return else action()

            // The time is read after action returns and only when action ran, so a slow action
            // starts the window from its end and ignored taps never extend it.
            lastClickTime = SystemClock.elapsedRealtime()
        }
    })
}


/**
 * Places an untinted icon above the text for both activity and mood keys, through the one-argument
 * setTopDrawable. Null or unknown keys leave the view unchanged.
 */
fun AppCompatTextView.setTopIcon(iconName: String?) {
    iconName?.let {
        // Each branch replaces all four compound drawables, so a left or right icon set earlier by
        // setIcon is cleared.
        when (iconName) {
            "Meeting" -> setTopDrawable(R.drawable.ic_meeting)
            "angry" -> setTopDrawable(R.drawable.ic_angry)
            "Reading" -> setTopDrawable(R.drawable.ic_reading)
            "Watching Movie" -> setTopDrawable(R.drawable.ic__watching_movie)
            "ic_weight_color" -> setTopDrawable(R.drawable.ic_weight_color)
            "ic_ski_lift_color" -> setTopDrawable(R.drawable.ic_ski_lift_color)
            "crying" -> setTopDrawable(R.drawable.ic_crying)
            "Partying" -> setTopDrawable(R.drawable.ic_party)
            "Travelling" -> setTopDrawable(R.drawable.ic_traveler)
            "Driving" -> setTopDrawable(R.drawable.ic_driving)
            "Working" -> setTopDrawable(R.drawable.ic_working)
            "ic_no_smoking_color" -> setTopDrawable(R.drawable.ic_no_smoking_color)
            "ic_alpine_color" -> setTopDrawable(R.drawable.ic_alpine_color)
            "sleepy" -> setTopDrawable(R.drawable.ic_sleepy)
            "Relaxing" -> setTopDrawable(R.drawable.ic_relaxing)
            "Playing" -> setTopDrawable(R.drawable.ic_playing)
            "ic_golf_ball_and_iron_color" -> setTopDrawable(R.drawable.ic_golf_ball_and_iron_color)
            "Running" -> setTopDrawable(R.drawable.ic_running)
            "Studying" -> setTopDrawable(R.drawable.ic_studing)
            "ic_jumping_to_the_water_color" -> setTopDrawable(R.drawable.ic_jumping_to_the_water_color)
            "img_m22" -> setTopDrawable(R.drawable.ic_mood12)
            "img_m23" -> setTopDrawable(R.drawable.ic_mood6)
            "img_m24" -> setTopDrawable(R.drawable.ic_mood16)
            "img_m25" -> setTopDrawable(R.drawable.ic_mood3)
            "img_m26" -> setTopDrawable(R.drawable.ic_mood4)
            "img_m10" -> setTopDrawable(R.drawable.ic_nostalgic3)
            "img_m11" -> setTopDrawable(R.drawable.ic_nostalgic4)
            "img_m12" -> setTopDrawable(R.drawable.ic_nostalgic5)
            "img_m15" -> setTopDrawable(R.drawable.ic_mood14)
            "img_m16" -> setTopDrawable(R.drawable.ic_mood2)
            "img_m17" -> setTopDrawable(R.drawable.ic_disgusted1)
            "img_m18" -> setTopDrawable(R.drawable.ic_disgusted2)
            "img_m19" -> setTopDrawable(R.drawable.ic_goofy_face)
            "img_m20" -> setTopDrawable(R.drawable.ic_disgusted4)
            "img_m21" -> setTopDrawable(R.drawable.ic_disgusted5)
            "ic_climbing_with_rope_color" -> setTopDrawable(R.drawable.ic_climbing_with_rope_color)
            "ic_snowed_mountains_color" -> setTopDrawable(R.drawable.ic_snowed_mountains_color)
            "ic_quad_bike_color" -> setTopDrawable(R.drawable.ic_quad_bike_color)
            "ic_vegetables_juice_color" -> setTopDrawable(R.drawable.ic_vegetables_juice_color)
            "img_m2" -> setTopDrawable(R.drawable.ic_mood5)
            "img_m3" -> setTopDrawable(R.drawable.ic_energetic1)
            "img_m4" -> setTopDrawable(R.drawable.ic_energetic2)
            "img_m5" -> setTopDrawable(R.drawable.ic_energetic3)
            "img_m6" -> setTopDrawable(R.drawable.ic_energetic4)
            "img_m7" -> setTopDrawable(R.drawable.ic_energetic5)
            "img_m8" -> setTopDrawable(R.drawable.ic_nostalgic1)
            "img_m9" -> setTopDrawable(R.drawable.ic_nostalgic2)
            "ic_swings_color" -> setTopDrawable(R.drawable.ic_swings_color)
            "sad" -> setTopDrawable(R.drawable.ic_sad)
            "Sleeping" -> setTopDrawable(R.drawable.ic_sleeping)
            "happy" -> setTopDrawable(R.drawable.ic_happy)
            "ic_badminton_racket_and_feather_color" -> setTopDrawable(R.drawable.ic_badminton_racket_and_feather_color)
            "img_m27" -> setTopDrawable(R.drawable.ic_mood7)
            "img_m28" -> setTopDrawable(R.drawable.ic_mood8)
            "img_m29" -> setTopDrawable(R.drawable.ic_mood9)
            "Workout" -> setTopDrawable(R.drawable.ic_workout)
            "img_m1" -> setTopDrawable(R.drawable.ic_mood13)
            "ic_yin_yang_color" -> setTopDrawable(R.drawable.ic_yin_yang_color)
            "Gaming" -> setTopDrawable(R.drawable.ic_gaming)
            "ic_skip_rope_color" -> setTopDrawable(R.drawable.ic_skip_rope_color)
            "img_m30" -> setTopDrawable(R.drawable.ic_mood11)
            "img_m31" -> setTopDrawable(R.drawable.ic_surprised5)
            "img_m32" -> setTopDrawable(R.drawable.ic_mood15)
            "img_m33" -> setTopDrawable(R.drawable.ic_fear1)
            "img_m34" -> setTopDrawable(R.drawable.ic_fear2)
            "img_m35" -> setTopDrawable(R.drawable.ic_fear3)
            "img_m36" -> setTopDrawable(R.drawable.ic_fear4)
            "img_m37" -> setTopDrawable(R.drawable.ic_fear5)
            "img_m38" -> setTopDrawable(R.drawable.ic_surprised1)
            "img_m39" -> setTopDrawable(R.drawable.ic_surprised2)
            "img_m40" -> setTopDrawable(R.drawable.ic_surprised3)
            "img_m41" -> setTopDrawable(R.drawable.ic_surprised4)
            "img_m13" -> setTopDrawable(R.drawable.ic_mood10)
            "img_m14" -> setTopDrawable(R.drawable.ic_mood1)
            "ic_alarm_clock_color" -> setTopDrawable(R.drawable.ic_alarm_clock_color)
        }
    }
}


/**
 * Mood-only counterpart of setTopIcon that forwards color and type. For example, ("happy",
 * R.color.x, 1) puts a tinted ic_happy on the left, while type null or any other value puts it on
 * top.
 */
fun AppCompatTextView.setMoodTopIcon(iconName: String?, color: Int?, type: Int? = null) {
    iconName?.let {
        // Activity keys such as "Running" have no branch here, so for them the view is left
        // unchanged.
        when (iconName) {
            "crying" -> setTopDrawable(R.drawable.ic_crying, color, type)
            "sleepy" -> setTopDrawable(R.drawable.ic_sleepy, color, type)
            "img_m11" -> setTopDrawable(R.drawable.ic_nostalgic4, color, type)
            "img_m12" -> setTopDrawable(R.drawable.ic_nostalgic5, color, type)
            "img_m13" -> setTopDrawable(R.drawable.ic_mood10, color, type)
            "img_m14" -> setTopDrawable(R.drawable.ic_mood1, color, type)
            "sad" -> setTopDrawable(R.drawable.ic_sad, color, type)
            "img_m15" -> setTopDrawable(R.drawable.ic_mood14, color, type)
            "img_m16" -> setTopDrawable(R.drawable.ic_mood2, color, type)
            "angry" -> setTopDrawable(R.drawable.ic_angry, color, type)
            "img_m17" -> setTopDrawable(R.drawable.ic_disgusted1, color, type)
            "img_m18" -> setTopDrawable(R.drawable.ic_disgusted2, color, type)
            "img_m19" -> setTopDrawable(R.drawable.ic_goofy_face, color, type)
            "img_m20" -> setTopDrawable(R.drawable.ic_disgusted4, color, type)
            "img_m21" -> setTopDrawable(R.drawable.ic_disgusted5, color, type)
            "happy" -> setTopDrawable(R.drawable.ic_happy, color, type)
            "img_m22" -> setTopDrawable(R.drawable.ic_mood12, color, type)
            "img_m23" -> setTopDrawable(R.drawable.ic_mood6, color, type)
            "img_m24" -> setTopDrawable(R.drawable.ic_mood16, color, type)
            "img_m25" -> setTopDrawable(R.drawable.ic_mood3, color, type)
            "img_m26" -> setTopDrawable(R.drawable.ic_mood4, color, type)
            "img_m10" -> setTopDrawable(R.drawable.ic_nostalgic3, color, type)
            "img_m4" -> setTopDrawable(R.drawable.ic_energetic2, color, type)
            "img_m5" -> setTopDrawable(R.drawable.ic_energetic3, color, type)
            "img_m6" -> setTopDrawable(R.drawable.ic_energetic4, color, type)
            "img_m7" -> setTopDrawable(R.drawable.ic_energetic5, color, type)
            "img_m8" -> setTopDrawable(R.drawable.ic_nostalgic1, color, type)
            "img_m9" -> setTopDrawable(R.drawable.ic_nostalgic2, color, type)
            "img_m27" -> setTopDrawable(R.drawable.ic_mood7, color, type)
            "img_m28" -> setTopDrawable(R.drawable.ic_mood8, color, type)
            "img_m29" -> setTopDrawable(R.drawable.ic_mood9, color, type)
            "img_m30" -> setTopDrawable(R.drawable.ic_mood11, color, type)
            "img_m31" -> setTopDrawable(R.drawable.ic_surprised5, color, type)
            "img_m32" -> setTopDrawable(R.drawable.ic_mood15, color, type)
            "img_m33" -> setTopDrawable(R.drawable.ic_fear1, color, type)
            "img_m34" -> setTopDrawable(R.drawable.ic_fear2, color, type)
            "img_m1" -> setTopDrawable(R.drawable.ic_mood13, color, type)
            "img_m2" -> setTopDrawable(R.drawable.ic_mood5, color, type)
            "img_m35" -> setTopDrawable(R.drawable.ic_fear3, color, type)
            "img_m3" -> setTopDrawable(R.drawable.ic_energetic1, color, type)
            "img_m36" -> setTopDrawable(R.drawable.ic_fear4, color, type)
            "img_m37" -> setTopDrawable(R.drawable.ic_fear5, color, type)
            "img_m38" -> setTopDrawable(R.drawable.ic_surprised1, color, type)
            "img_m39" -> setTopDrawable(R.drawable.ic_surprised2, color, type)
            "img_m40" -> setTopDrawable(R.drawable.ic_surprised3, color, type)
            "img_m41" -> setTopDrawable(R.drawable.ic_surprised4, color, type)
        }
    }
}

/**
 * Same mood table as the AppCompatTextView version. Because extensions resolve by static type,
 * this one is used only when the receiver is typed as a plain TextView.
 */
fun TextView.setMoodTopIcon(iconName: String?, color: Int?, type: Int? = null) {
    iconName?.let {
        // Branches call TextView.setTopDrawable, since the receiver here is a TextView, not an
        // AppCompatTextView.
        when (iconName) {
            "crying" -> setTopDrawable(R.drawable.ic_crying, color, type)
            "sleepy" -> setTopDrawable(R.drawable.ic_sleepy, color, type)
            "img_m11" -> setTopDrawable(R.drawable.ic_nostalgic4, color, type)
            "img_m12" -> setTopDrawable(R.drawable.ic_nostalgic5, color, type)
            "img_m13" -> setTopDrawable(R.drawable.ic_mood10, color, type)
            "img_m14" -> setTopDrawable(R.drawable.ic_mood1, color, type)
            "sad" -> setTopDrawable(R.drawable.ic_sad, color, type)
            "img_m15" -> setTopDrawable(R.drawable.ic_mood14, color, type)
            "img_m16" -> setTopDrawable(R.drawable.ic_mood2, color, type)
            "angry" -> setTopDrawable(R.drawable.ic_angry, color, type)
            "img_m17" -> setTopDrawable(R.drawable.ic_disgusted1, color, type)
            "img_m18" -> setTopDrawable(R.drawable.ic_disgusted2, color, type)
            "img_m19" -> setTopDrawable(R.drawable.ic_goofy_face, color, type)
            "img_m20" -> setTopDrawable(R.drawable.ic_disgusted4, color, type)
            "img_m21" -> setTopDrawable(R.drawable.ic_disgusted5, color, type)
            "happy" -> setTopDrawable(R.drawable.ic_happy, color, type)
            "img_m22" -> setTopDrawable(R.drawable.ic_mood12, color, type)
            "img_m23" -> setTopDrawable(R.drawable.ic_mood6, color, type)
            "img_m24" -> setTopDrawable(R.drawable.ic_mood16, color, type)
            "img_m25" -> setTopDrawable(R.drawable.ic_mood3, color, type)
            "img_m26" -> setTopDrawable(R.drawable.ic_mood4, color, type)
            "img_m10" -> setTopDrawable(R.drawable.ic_nostalgic3, color, type)
            "img_m4" -> setTopDrawable(R.drawable.ic_energetic2, color, type)
            "img_m5" -> setTopDrawable(R.drawable.ic_energetic3, color, type)
            "img_m6" -> setTopDrawable(R.drawable.ic_energetic4, color, type)
            "img_m7" -> setTopDrawable(R.drawable.ic_energetic5, color, type)
            "img_m8" -> setTopDrawable(R.drawable.ic_nostalgic1, color, type)
            "img_m9" -> setTopDrawable(R.drawable.ic_nostalgic2, color, type)
            "img_m27" -> setTopDrawable(R.drawable.ic_mood7, color, type)
            "img_m28" -> setTopDrawable(R.drawable.ic_mood8, color, type)
            "img_m29" -> setTopDrawable(R.drawable.ic_mood9, color, type)
            "img_m30" -> setTopDrawable(R.drawable.ic_mood11, color, type)
            "img_m31" -> setTopDrawable(R.drawable.ic_surprised5, color, type)
            "img_m32" -> setTopDrawable(R.drawable.ic_mood15, color, type)
            "img_m33" -> setTopDrawable(R.drawable.ic_fear1, color, type)
            "img_m34" -> setTopDrawable(R.drawable.ic_fear2, color, type)
            "img_m1" -> setTopDrawable(R.drawable.ic_mood13, color, type)
            "img_m2" -> setTopDrawable(R.drawable.ic_mood5, color, type)
            "img_m35" -> setTopDrawable(R.drawable.ic_fear3, color, type)
            "img_m3" -> setTopDrawable(R.drawable.ic_energetic1, color, type)
            "img_m36" -> setTopDrawable(R.drawable.ic_fear4, color, type)
            "img_m37" -> setTopDrawable(R.drawable.ic_fear5, color, type)
            "img_m38" -> setTopDrawable(R.drawable.ic_surprised1, color, type)
            "img_m39" -> setTopDrawable(R.drawable.ic_surprised2, color, type)
            "img_m40" -> setTopDrawable(R.drawable.ic_surprised3, color, type)
            "img_m41" -> setTopDrawable(R.drawable.ic_surprised4, color, type)
        }
    }
}

/**
 * Untinted top placement used by setTopIcon; it clears the left, right and bottom slots.
 */
fun AppCompatTextView.setTopDrawable(
    drawableRes: Int
) {
    setCompoundDrawablesWithIntrinsicBounds(
        null,
        AppCompatResources.getDrawable(context, drawableRes),
        null, null
    )

}

// type 1 places the drawable on the left, anything else on top
fun AppCompatTextView.setTopDrawable(
    drawableRes: Int,
    color: Int?, type: Int?
) {
    // The view's own context resolves the resource, unlike getColoredDrawble, so the view's theme
    // applies to theme-dependent drawables.
    val drawable =
        AppCompatResources.getDrawable(context, drawableRes)
    // Tinting needs both a loaded drawable and a color; with a null color the resource colors are
    // kept.
    if (drawable != null && color != null) {
        DrawableCompat.setTint(
            drawable.mutate(),
            ContextCompat.getColor(context, color)
        )
    }
    // A null type and every value other than 1 fall through to top placement.
    if (type != null && type == 1)
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    else
        setCompoundDrawablesWithIntrinsicBounds(
            null,
            drawable,
            null, null
        )
    // Requests a redraw after the swap so the new or retinted drawable shows without waiting for
    // another layout change.
    invalidate()
}

fun TextView.setTopDrawable(
    drawableRes: Int,
    color: Int?, type: Int?
) {
    // Same steps as the AppCompatTextView overload; this copy exists for receivers typed as plain
    // TextView.
    val drawable =
        AppCompatResources.getDrawable(context, drawableRes)
    // mutate() keeps the tint on this drawable instance only; without it, other views showing the
    // same resource would change color too.
    if (drawable != null && color != null) {
        DrawableCompat.setTint(
            drawable.mutate(),
            ContextCompat.getColor(context, color)
        )
    }
    // Only type 1 selects the left slot; any other value or null uses the top slot.
    if (type != null && type == 1)
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    else
        setCompoundDrawablesWithIntrinsicBounds(
            null,
            drawable,
            null, null
        )
    // Forces a redraw so the updated compound drawable appears at once.
    invalidate()
}

/**
 * Reads a theme attribute such as a colorPrimary-style attr and returns its resolved value. The
 * caller may pass its own TypedValue to reuse one across calls.
 */
fun Context.getColorFromAttr(
    attrColor: Int,
    typedValue: TypedValue = TypedValue(),
    resolveRefs: Boolean = true
): Int {
    // With resolveRefs true, an attribute that points to a color resource is followed to the final
    // value, so data holds an ARGB int rather than a resource reference.
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    // If the attribute is not in the theme, resolveAttribute leaves typedValue untouched, so a
    // fresh TypedValue gives 0, which is fully transparent.
    return typedValue.data
}

fun Context.setDrawableColor(drawableRes: Int, color: Int?) {
    val drawable =
        AppCompatResources.getDrawable(Constants.context, drawableRes)
    if (drawable != null && color != null) {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(Constants.context, color)
        )
    }

}

/**
 * Inline, so the configuration block compiles into the caller without allocating a lambda object.
 */
inline fun View.showSnackBar(message: String, length: Int = Snackbar.LENGTH_LONG, f: Snackbar.() -> Unit) {
    val snack = Snackbar.make(this, message, length)
    // The block runs before show() so that actions, colors or callbacks it sets are in place when
    // the bar appears. Changes made after show() may not apply to the first display.
    snack.f()
    snack.show()
}
