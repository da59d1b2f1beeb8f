/*
 * Shows the app's settings as a RecyclerView list and sends each tapped row to its screen or
 * action. onViewCreated builds a GenericAdapter whose rows are matched by their title string: a
 * login row comes first, then the rows from Settings().getList(), and a Log Out row only when the
 * stored user id is not "~". Taps go through onItemClick, which opens an activity, shows a toast,
 * opens the review dialog, moves stored subscription packages between slots before choosing a
 * premium screen, or signs out. settingsItemList and adapter are shared by setAdapter and the
 * sign-out path, which rebuilds the list in place after clearing the stored user.
 */
package com.quatetia.journal.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseFragment
import com.quatetia.journal.data.dataBase.entity.Settings
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.QuotesCategory.QuotesCategoryActivity
import com.quatetia.journal.ui.aboutTermsPrivacy.DisplayDataByUrlActivity
import com.quatetia.journal.ui.achievements.AchievementsActivity
import com.quatetia.journal.ui.activity.EditActivity
import com.quatetia.journal.ui.backupData.BackupRestoreActivity
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.buyPremium.SubscriptionInfoActivity
import com.quatetia.journal.ui.changeColors.ChangeThemeActivity
import com.quatetia.journal.ui.colorMode.ColorModeActivity
import com.quatetia.journal.ui.exportEntries.ExportEntriesActivity
import com.quatetia.journal.ui.login.LoginActivity
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.note.FontFormattingActivity
import com.quatetia.journal.ui.note.mood.MoodListActivity
import com.quatetia.journal.ui.noteByDate.NoteByDateActivity
import com.quatetia.journal.ui.onBoarding.OnBoardingActivity
import com.quatetia.journal.ui.reminder.RemindersActivity
import com.quatetia.journal.ui.review.ReviewDialog
import com.quatetia.journal.ui.security.SecurityActivity
import com.quatetia.journal.ui.syncFetchNotes.SyncFetchNotesActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.GenericAdapter
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.setIcon
import com.quatetia.journal.utils.show
import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.google.firebase.auth.FirebaseAuth

class SettingsFragment : BaseFragment() {

    /**
     * Backing list handed to the adapter; every rebuild clears it first, so repeated calls never
     * stack duplicate rows.
     */
    private val settingsItemList = arrayListOf<Settings>()

    /**
     * Assigned only in setAdapter, so the sign-out callback that calls updateAdapter must run
     * after onViewCreated.
     */
    private lateinit var adapter: GenericAdapter<Settings>

    companion object {
         // Returns a new fragment on every call; no instance is cached.
         fun getInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_settings, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar's done button opens the quotes category screen rather than closing settings.
        requireView().findViewById<AppCompatTextView>(R.id.settings_toolbar_done).setOnClickListener {
           openActivity(QuotesCategoryActivity::class.java)

        }
        setAdapter()
    }

    private fun setAdapter() {

        // Starts with an empty list; rows arrive later through updateAdapter, once the login state
        // has been read.
        adapter = object : GenericAdapter<Settings>(arrayListOf(), R.layout.item_settings) {
            override fun onBindData(holder: RecyclerView.ViewHolder, item: Settings) {
                // The login row keeps its title fixed so onItemClick can match it, and carries its
                // display text in iconName: the same login text when signed out, or two spaces
                // plus the email when signed in.
                if (item.title == "  Login with Gmail") {
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tv_settings).text =
                        item.iconName
                    // The login row always gets the "user_img" icon, because its iconName holds
                    // text rather than an icon name.
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tv_settings)
                        .setIcon("user_img")

                } else {
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tv_settings).text =
                        item.title
                    // For every other row, iconName is passed straight to setIcon as the icon to
                    // draw.
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tv_settings)
                        .setIcon(item.iconName)

                }

                holder.itemView.setOnClickListener {

                    // The row's Settings item is captured at bind time, so the click acts on the
                    // item shown in that row.
                    onItemClick(item)

                    holder.itemView.preventTwoClick()
                }

                // No divider below the last row
                if (holder.adapterPosition == list.size - 1)
                    // Every row is bound with either hide or show, so a recycled view that was
                    // once last does not keep a hidden divider.
                    holder.itemView.findViewById<View>(R.id.view_settings).hide()
                else
                    holder.itemView.findViewById<View>(R.id.view_settings).show()

            }

        }

        requireView().findViewById<RecyclerView>(R.id.rv_settings).adapter = adapter

        // "~" marks a signed-out user
        if (PrefManager.getLoggedInUserId() == "~") {
            settingsItemList.clear()
            settingsItemList.add(
                Settings(
                    "  Login with Gmail",
                    "  Login with Gmail"
                )
            )
            settingsItemList.addAll(Settings().getList())
            adapter.updateAdapter(settingsItemList)
        } else {
            settingsItemList.clear()
            settingsItemList.add(
                Settings(
                    "  Login with Gmail",
                    "  " + PrefManager.getLoggedInUserEmail()
                )
            )
            settingsItemList.addAll(Settings().getList())
            settingsItemList.add(
                Settings(
                    "Log Out",
                    "sign_out"
                )
            )
            adapter.updateAdapter(settingsItemList)

        }
    }

    private fun onItemClick(item: Settings) {
        // Matching is by exact title text, spaces included; a title with no branch here does
        // nothing when tapped.
        when (item.title) {

            "View Achievements" -> {
                openActivity(AchievementsActivity::class.java)
            }
            "  Login with Gmail" -> {
                // iconName still equal to the login text means no email was stored, so the user is
                // signed out and is sent to login.
                if (item.iconName == "  Login with Gmail") {
                   openActivity(LoginActivity::class.java)
                }else{
                   showToast("Already logged in")
                }
            }
            "Edit Moods" -> {
                openActivity(MoodListActivity::class.java)
            }
            "Edit Activities" -> {
               openActivity(EditActivity::class.java)
            }
            "Export Entries" -> {
                openActivity(ExportEntriesActivity::class.java)
            }
            "Change Color" -> {
                openActivity(ChangeThemeActivity::class.java)

            }
            "Color Mode" -> {
                openActivity(ColorModeActivity::class.java)
            }
            "Default Font" -> {
                openActivity(FontFormattingActivity::class.java)
            }
            "Reminders" -> {
                openActivity(RemindersActivity::class.java)
            }
            "Favourite" -> {
                // The cast requires the fragment to be hosted by MainActivity; any other host
                // throws ClassCastException.
                val intent = Intent(activity as MainActivity, NoteByDateActivity::class.java)
                intent.putExtra("extra_favourite", "extra_favourite_value")
                startActivity(intent)
            }
            "Tutorial" -> {
                openActivity(OnBoardingActivity::class.java)
            }
            "Rate Us" -> {
                openRateUsPopUp()
            }
            "Privacy Policy" -> {
                val myIntent = Intent(context, DisplayDataByUrlActivity::class.java)
                myIntent.putExtra("type", Constants.TYPE_PRIVACY_POLICY)
                startActivity(myIntent)
            }
            "About" -> {
                val myIntent = Intent(context, DisplayDataByUrlActivity::class.java)
                myIntent.putExtra("type", Constants.TYPE_ABOUT_US)
                startActivity(myIntent)
            }
            "Security" -> {
               openActivity(SecurityActivity::class.java)
            }
            "Terms of Use" -> {

                val myIntent = Intent(context, DisplayDataByUrlActivity::class.java)
                myIntent.putExtra("type", Constants.TYPE_TERMS_OF_USE)
                startActivity(myIntent)

            }
            "Backup & Restore" -> {

                // The "~" id is the signed-out marker, so backup and restore are refused with a
                // toast until the user signs in.
                if (PrefManager.getLoggedInUserId() == "~") {
                    showToast("Please Sign In to use Backup & Restore!")
                } else {
                   openActivity(BackupRestoreActivity::class.java)
                }

            }
            "Sync Data" -> {
                if (PrefManager.getLoggedInUserId() == "~") {
                   showToast("Please Sign In to Sync Data")
                } else {
                    openActivity(SyncFetchNotesActivity::class.java)
                }

            }
            "Buy Premium" -> {
                // An expired subscription is replaced by the next stored package that is still valid
                var isOpenBuyPremiumAct = true
                val defaultPurchaseTime = PrefManager.getDefaultPurchaseTime()
                val secondaryPackageTime = PrefManager.getSecondaryPackageTime()
                val ternaryPackageTime = PrefManager.getTernaryPackageTime()
                // An empty default purchase time skips every check and leaves isOpenBuyPremiumAct
                // true, so the buy screen opens.
                if (defaultPurchaseTime != "") {
                    val result = Constants.compareDate(defaultPurchaseTime)
                    if (result) {
                        // The ended default subscription is cleared before any stored package is
                        // considered, so it stays cleared even if none can replace it.
                        PrefManager.setSubscribeDetail("", "")

                        if (secondaryPackageTime != "") {
                            val result2 = Constants.compareDate(secondaryPackageTime)
                            if (result2) {
                                // With both default and secondary ended, only a still-valid
                                // ternary package rescues the subscription. If the ternary is
                                // empty or ended, the buy screen opens and the secondary slot
                                // keeps its ended values.
                                if (ternaryPackageTime != "") {
                                    val result3 = Constants.compareDate(ternaryPackageTime)
                                    if (!result3) {
                                        isOpenBuyPremiumAct = false
                                        PrefManager.setSubscribeDetail(
                                            ternaryPackageTime,
                                            PrefManager.getTernaryPackageOrderId()
                                        )
                                        // Both backup slots are emptied once the ternary package
                                        // has become the active subscription.
                                        PrefManager.setSecondaryPackageTimeAndOrderId("", "")
                                        PrefManager.setTernaryPackageTime("", "")
                                    }
                                }
                            } else {
                                isOpenBuyPremiumAct = false
                                PrefManager.setSubscribeDetail(
                                    secondaryPackageTime,
                                    PrefManager.getSecondaryPackageOrderId()
                                )
                                // The secondary slot is emptied now that it is active, then
                                // refilled below if a valid ternary package can shift up.
                                PrefManager.setSecondaryPackageTimeAndOrderId("", "")

                                if (ternaryPackageTime != "") {
                                    val result4 = Constants.compareDate(ternaryPackageTime)
                                    if (!result4) {
                                        PrefManager.setSecondaryPackageTimeAndOrderId(
                                            ternaryPackageTime,
                                            PrefManager.getTernaryPackageOrderId()
                                        )
                                        PrefManager.setTernaryPackageTime("", "")
                                    }
                                }
                            }

                        }
                    } else {
                        // A default subscription that has not ended opens the subscription info
                        // screen with no stored values changed.
                        isOpenBuyPremiumAct = false
                    }
                }
                if (isOpenBuyPremiumAct) {
                    openActivity(BuyPremiumActivity::class.java)
                } else {
                    openActivity(SubscriptionInfoActivity::class.java)
                }

            }
            "Log Out" -> {
                signOut()
            }
        }
    }

    private fun signOut() {
        // Without a network, sign-out is refused before any dialog is shown, and the stored user
        // stays unchanged.
        if (Constants.isNetworkAvailable()) {
            alert(
                "Log Out!",
                "Are you sure to Log Out ?",
                object : AlertDialogListener {
                    override fun onPositiveClick() {

                        val auth = FirebaseAuth.getInstance()
                        auth.signOut()
                        // Writing "~" puts the id and email back into the signed-out state that
                        // setAdapter and onItemClick check for.
                        PrefManager.putFirebaseUserId("~")
                        PrefManager.putFirebaseUserEmail("~")
                        PrefManager.clearSubOrderId()

                        // Rebuilds the signed-out list directly instead of calling setAdapter,
                        // which would create and attach a second adapter.
                        settingsItemList.clear()
                        settingsItemList.add(Settings("  Login with Gmail", "  Login with Gmail"))
                        settingsItemList.addAll(Settings().getList())
                        adapter.updateAdapter(settingsItemList)
                        // Scrolls to the top so the login row, now showing the login text again,
                        // is in view.
                        requireView().findViewById<RecyclerView>(R.id.rv_settings).smoothScrollToPosition(0)
                        showToast("Log Out!")
                    }

                    // Cancelling leaves the user signed in and the list as it was.
                    override fun onNegativeClick() {
                    }

                })
        } else {
            showToast("Network not Available!")
        }

    }

    private fun openRateUsPopUp() {
        // The review dialog needs MainActivity as its host and is shown only when the fragment is
        // attached to an activity; otherwise the safe call skips it.
        val inAppPopup = ReviewDialog(activity as MainActivity, null)
        activity?.supportFragmentManager?.let { inAppPopup.show(it, inAppPopup.tag) }
    }

}
