/*
 * Settings is a plain Parcelable value that pairs a display title with an icon name, and it is not
 * mapped to a Room table. getList supplies the fixed menu of entries, and the parcel code writes
 * and reads title then iconName in the same order. Both fields are nullable, so an empty
 * Settings() is valid.
 */
package com.quatetia.journal.data.dataBase.entity

import android.os.Parcel
import android.os.Parcelable

data class Settings(
     var title: String? = null,
    var iconName: String? = null
) : Parcelable {

    /**
     * getList ignores the receiver's own fields and builds a fresh list of 18 entries on each
     * call, in display order. A caller therefore needs any instance, such as Settings(), to obtain
     * it.
     */
    fun getList() : ArrayList<Settings> {
        val newList = ArrayList<Settings>()
        newList.add(Settings("Reminders", "Reminder"))
        newList.add(Settings("View Achievements", "ViewAchievements"))
        newList.add(Settings("Edit Moods", "EditMoods"))
        newList.add(Settings("Favourite", "Favourite"))
        newList.add(Settings("Edit Activities", "EditActivities"))
        newList.add(Settings("Change Color", "ChangeColor"))
        newList.add(Settings("Security", "Security"))
        newList.add(Settings("Export Entries", "ExportEntries"))
        newList.add(Settings("Buy Premium", "BuyPremium"))
        newList.add(Settings("Color Mode", "ColorMode"))
        newList.add(Settings("Default Font", "DefaultFont"))
        newList.add(Settings("Backup & Restore", "BackandRestore"))
        // Unlike the other entries, the second value here is not the title with its spaces
        // removed.
        newList.add(Settings("Sync Data", "ic_sync_data"))
        newList.add(Settings("Tutorial", "Tutorial"))
        newList.add(Settings("Rate Us", "RateUs"))
        newList.add(Settings("About", "About"))
        newList.add(Settings("Terms of Use", "TermsofUse"))
        newList.add(Settings("Privacy Policy", "PrivacyPolicy"))
        return newList
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(iconName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Settings> {
        override fun createFromParcel(parcel: Parcel): Settings {
            // Both reads may return null, and that matches the nullable constructor parameters.
            return Settings(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<Settings?> {
            return arrayOfNulls(size)
        }
    }
}
