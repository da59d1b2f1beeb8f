/*
 * Keeps the app's settings in one private SharedPreferences file, which is opened from
 * BaseApp.context the first time the object is used. Each setting has its own key and typed
 * getter, and the getter falls back to a default when the key is absent. Each setter opens its own
 * editor, so separate calls are separate writes. The settings cover text formatting, counters,
 * achievement flags, lock values, theme choices, account ids, purchase details and review-prompt
 * state. Clearing removes either one key or the whole file.
 */
package com.quatetia.journal.data.sharedPref

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import com.quatetia.journal.base.BaseApp
import com.quatetia.journal.ui.note.FontData
import com.quatetia.journal.utils.Constants

object PrefManager {
    /**
     * BaseApp.context must already be set when this object is first touched. Because this is a
     * var, reassigning it points every method at another preferences instance.
     */
    var sharedPreferences = BaseApp.context.getSharedPreferences("", Context.MODE_PRIVATE)
    /**
     * The method picks a typed put from the runtime type of the value. Any type not listed, such
     * as Double, throws UnsupportedOperationException.
     */
    fun storeInPref(key: String, value: Any?) {
        // Null is grouped with String because the cast to String? accepts it. SharedPreferences
        // treats a null string put as removing the key.
        if (value == null || value is String) {
            sharedPreferences.edit {
                putString(
                    key, value as String?
                )
            }
        } else if (value is Int) {
            sharedPreferences.edit { putInt(key, value) }
        } else if (value is Boolean) {
            sharedPreferences.edit { putBoolean(key, value) }
        } else if (value is Float) {
            sharedPreferences.edit { putFloat(key, value) }
        } else if (value is Long) {
            sharedPreferences.edit { putLong(key, value) }
        } else {
            throw UnsupportedOperationException("Not yet implemented")
        }
    }

    /**
     * Removes every key. It does the same thing as clearSharedPref.
     */
    fun removePref() {
        sharedPreferences.edit().clear().apply()
    }

    /**
     * Reads the same four keys that setTextFormat writes. If a key is renamed in one method, the
     * other must change with it, or the defaults will come back.
     */
    fun getTextFormat(): FontData {
        val fontData = FontData()
        fontData.fontSize = sharedPreferences.getInt("font_size", 24)
        fontData.fontFamily = sharedPreferences.getString("font_family", "serif")!!
        fontData.fontColor = sharedPreferences.getInt("font_color", -15658735)
        fontData.selectedColorPosition = sharedPreferences.getInt("selected_color_position", 16)

        return fontData
    }

    /**
     * Reads the counter, adds one and writes it back. An absent counter becomes 1, and a stored 3
     * becomes 4.
     */
    fun putAddFolderCount() {
        val editor = sharedPreferences.edit()
        editor.putInt("folder_added_counter", sharedPreferences.getInt("folder_added_counter", 0) + 1)
        editor.apply()
    }

    /**
     * An absent key returns 0, so a counter that was never incremented reads as 0.
     */
    fun getInt(key: String): Int {
        return sharedPreferences.getInt(key, 0)
    }

    fun putAddNoteCount() {
        val editor = sharedPreferences.edit()
        editor.putInt("note_added_counter", sharedPreferences.getInt("note_added_counter", 0) + 1)
        editor.apply()
    }

    fun setTextFormat(fontData: FontData) {
        val editor = sharedPreferences.edit()
        editor.putInt("font_size", fontData.fontSize)
        editor.putString("font_family", fontData.fontFamily)
        editor.putInt("font_color", fontData.fontColor)
        editor.putInt("selected_color_position", fontData.selectedColorPosition)
        editor.apply()
        editor.commit()
    }

    /**
     * Maps an achievement constant to the key that the matching getter and clearValue use. An
     * unmatched type still applies an editor, but that editor holds no changes.
     */
    fun setAchievements(result: Boolean, type: Int) {
        val editor = sharedPreferences.edit()
        when (type) {
            Constants.HAT_TRICK_EARN -> editor.putBoolean("hat_trick", result)
            Constants.COMPLICATED_EARN -> editor.putBoolean("complicated", result)
            Constants.DEDICATED_EARN -> editor.putBoolean("dedicated", result)
            Constants.WHAT_A_YEAR_EARN -> editor.putBoolean("what_a_year", result)
            Constants.GOING_STRING_EARN -> editor.putBoolean("going_strong", result)
        }

        editor.apply()
        editor.commit()
    }

    fun getHatTrick(): Boolean {
        return sharedPreferences.getBoolean("hat_trick", false)
    }
    /**
     * The JvmName gives this getter a different JVM name, so it does not clash with the
     * getHatTrick() function declared above. The other achievement properties use the same
     * pattern.
     */
    val hatTrick: Boolean
        @JvmName("hatTrickValue") get() = getHatTrick()

    /**
     * The type argument is the key itself. Any string outside these five removes nothing.
     */
    fun clearValue(type: String) {
        val editor = sharedPreferences.edit()
        when (type) {
            "hat_trick" -> editor.remove("hat_trick")
            "dedicated" -> editor.remove("dedicated")
            "complicated" -> editor.remove("complicated")
            "what_a_year" -> editor.remove("what_a_year")
            "going_strong" -> editor.remove("going_strong")
        }
        editor.apply()
        editor.commit()
    }

    fun getComplicated(): Boolean {
        return sharedPreferences.getBoolean("complicated", false)
    }
    val complicated: Boolean
        @JvmName("complicatedValue") get() = getComplicated()

    fun getDedicated(): Boolean {
        return sharedPreferences.getBoolean("dedicated", false)
    }
    val dedicated: Boolean
        @JvmName("dedicatedValue") get() = getDedicated()

    fun getWhataYear(): Boolean {
        return sharedPreferences.getBoolean("what_a_year", false)
    }
    val whataYear: Boolean
        @JvmName("whataYearValue") get() = getWhataYear()

    fun getGoingStrong(): Boolean {
        return sharedPreferences.getBoolean("going_strong", false)
    }
    val goingStrong: Boolean
        @JvmName("goingStrongValue") get() = getGoingStrong()

    /**
     * Only "pin_lock" and "pinger_print" are stored, each under its own name as the key. Any other
     * type is ignored.
     */
    fun setSecurityLock(pinValue: String, type: String) {
        val editor = sharedPreferences.edit()
        if (type == "pin_lock") editor.putString("pin_lock", pinValue) else if (type == "pinger_print") editor.putString(
            "pinger_print", pinValue
        )
        editor.apply()
        editor.commit()
    }

    fun clearSecurityLock(type: String) {
        val editor = sharedPreferences.edit()
        if (type == "pin_lock") editor.remove("pin_lock") else if (type == "pinger_print") editor.remove(
            "pinger_print"
        )
        editor.apply()
        editor.commit()
    }

    /**
     * Returns an empty string when no pin has been stored. getFingerPrint does the same for its
     * key.
     */
    fun getPinLock(): String? {
        return sharedPreferences.getString("pin_lock", "")
    }

    fun getFingerPrint(): String? {
        return sharedPreferences.getString("pinger_print", "")
    }

    fun setDefaultThemePosition(position: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt("defaultThemePos", position).apply()
    }

    /**
     * Returns this fixed default until setDefaultThemePosition has stored a position.
     */
    fun getDefaultThemePos(): Int {
        return sharedPreferences.getInt("defaultThemePos", 999999999)
    }

    /**
     * A one-way flag. Nothing here sets it back to false, and only clearing the whole file removes
     * it.
     */
    fun putTagsLoaded() {
        val editor = sharedPreferences.edit()
        editor.putBoolean("tagsLoaded", true).apply()
    }

    fun checkTagsLoaded(): Boolean {
        return sharedPreferences.getBoolean("tagsLoaded", false)
    }

    fun setColorValue(value: String?) {
        val editor = sharedPreferences.edit()
        editor.putString("color_mode", value)
        editor.apply()
        editor.commit()
    }

    fun getColorValue(): String? {
        return sharedPreferences.getString("color_mode", "")
    }

    fun clearColorValue() {
        val editor = sharedPreferences.edit()
        editor.remove("color_mode")
        editor.apply()
        editor.commit()
    }

    fun putFirebaseUserId(uId: String) {
        val editor = sharedPreferences.edit()
        editor.putString("firebaseUserId", uId).apply()
    }

    /**
     * The default is non-null, so the !! holds when the key is absent, and the method then returns
     * "~". getLoggedInUserEmail uses the same default.
     */
    fun getLoggedInUserId(): String {
        return sharedPreferences.getString("firebaseUserId", "~")!!
    }

    fun putFirebaseUserEmail(email: String) {
        val editor = sharedPreferences.edit()
        editor.putString("firebaseUserEmail", email).apply()
    }

    fun getLoggedInUserEmail(): String {
        return sharedPreferences.getString("firebaseUserEmail", "~")!!
    }

    /**
     * Wipes everything, including counters, achievements, lock values, account ids and purchase
     * details.
     */
    fun clearSharedPref() {
        sharedPreferences.edit().clear().apply()
    }

    fun setCurrentTheme(value: String?) {
        val editor = sharedPreferences.edit()
        editor.putString("", value)
        editor.apply()
        editor.commit()
    }

    fun getCurrentTheme(): String? {
        return sharedPreferences.getString("", "")
    }

    fun clearCurrentTheme() {
        val editor = sharedPreferences.edit()
        editor.remove("")
        editor.apply()
        editor.commit()
    }

    /**
     * The type string is used directly as the key, but only "1" to "5" are written. A null type or
     * any other value changes nothing.
     */
    fun setThemeColor(type: String?, value: String) {
        val editor = sharedPreferences.edit()
        if (type != null) {
            when (type) {
                "1" -> editor.putString("1", value)
                "2" -> editor.putString("2", value)
                "3" -> editor.putString("3", value)
                "4" -> editor.putString("4", value)
                "5" -> editor.putString("5", value)
            }
        }
        editor.apply()
        editor.commit()
    }

    /**
     * Reads any key the caller passes. Only "1" to "5" are ever written through setThemeColor.
     */
    fun getThemeColor(type: String): String? {
        return sharedPreferences.getString(type, "")
    }

    fun setCanvasImgPath(path: String?) {
        sharedPreferences.edit().putString("canvasImgPath", path).apply()
    }

    fun getCanvasImagePath(): String? {
        // Unlike most getters here, the default is null, so callers get null when no canvas path
        // has been saved.
        return sharedPreferences.getString("canvasImgPath", null)
    }

    fun setLifeCycle(value: String?) {
        val editor = sharedPreferences.edit()
        editor.putString("set_life_cycle", value)
        editor.apply()
        editor.commit()
    }

    fun getLifeCycle(): String? {
        return sharedPreferences.getString("set_life_cycle", "")
    }

    /**
     * sharedPrefUtils is this same object. The purchase time and order id are written together,
     * and clearSubOrderId removes them together.
     */
    fun setSubscribeDetail(defaultPurchaseTime: String, orderId: String) {
        val sharedPrefUtils = PrefManager
        val editor = sharedPrefUtils.sharedPreferences.edit()
        editor.putString("sub_purchase_time", defaultPurchaseTime)
        editor.putString("sub_order_id", orderId)
        editor.apply()
        editor.commit()
    }

    /**
     * Stores the secondary time and order id as a pair. The ternary pair below works the same way,
     * and neither pair has a clear method other than clearing the whole file.
     */
    fun setSecondaryPackageTimeAndOrderId(secPackageTime: String, secOrderId: String) {
        val editor = sharedPreferences.edit()
        editor.putString("secPackageTime", secPackageTime)
        editor.putString("secPackageOrderId", secOrderId)
        editor.apply()
    }

    fun setTernaryPackageTime(terPackageTime: String, terOrderId: String) {
        val editor = sharedPreferences.edit()
        editor.putString("terPackageTime", terPackageTime)
        editor.putString("terPackageOrderId", terOrderId)
        editor.apply()

    }

    /**
     * The default is an empty string, so the !! does not fire for an absent key. The other package
     * getters follow the same rule.
     */
    fun getSecondaryPackageTime(): String {
        return sharedPreferences.getString("secPackageTime", "")!!
    }

    fun getTernaryPackageTime(): String {
        return sharedPreferences.getString("terPackageTime", "")!!
    }

    fun getSecondaryPackageOrderId(): String {
        return sharedPreferences.getString("secPackageOrderId", "")!!
    }

    fun getTernaryPackageOrderId(): String {
        return sharedPreferences.getString("terPackageOrderId", "")!!
    }

    fun getDefaultPurchaseTime(): String? {
        return sharedPreferences.getString("sub_purchase_time", "")
    }
    val defaultPurchaseTime: String?
        @JvmName("defaultPurchaseTimeValue") get() = getDefaultPurchaseTime()

    fun getSubOrderId(): String? {
        return sharedPreferences.getString("sub_order_id", "")
    }
    val subOrderId: String?
        @JvmName("subOrderIdValue") get() = getSubOrderId()

    fun clearSubOrderId() {
        val sharedPrefUtils = PrefManager
        val editor = sharedPrefUtils.sharedPreferences.edit()
        editor.remove("sub_purchase_time")
        editor.remove("sub_order_id")
        editor.apply()
        editor.commit()
    }
    fun putTrialAcquired(trialAcquired: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean("trialAcquired", trialAcquired).apply()
    }
    fun putReviewDone(isReviewDone: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean("reviewDone", isReviewDone).apply()
    }

    fun getReviewDone(): Boolean {
        return sharedPreferences.getBoolean("reviewDone", false)
    }
    val reviewDone: Boolean
        @JvmName("reviewDoneValue") get() = getReviewDone()
    fun getTrialAcquired(): Boolean {
        return sharedPreferences.getBoolean("trialAcquired", false)
    }
    /**
     * Stores a fixed non-empty marker. getOneTimeReviewPopUp returns "" until this runs, and
     * clearOneTimeReviewPopUp removes the marker so it reads as unset again.
     */
    fun setOneTimeReviewPopUp() {
        val editor = sharedPreferences.edit()
        editor.putString("one_time_popup", "One Time PopUp")
        editor.apply()
        editor.commit()
    }
    fun getOneTimeReviewPopUp(): String? {
        return sharedPreferences.getString("one_time_popup", "")
    }
    val oneTimeReviewPopUp: String?
        @JvmName("oneTimeReviewPopUpValue") get() = getOneTimeReviewPopUp()
    fun clearOneTimeReviewPopUp() {
        val editor = sharedPreferences.edit()
        editor.remove("one_time_popup")
        editor.apply()
        editor.commit()
    }

}
