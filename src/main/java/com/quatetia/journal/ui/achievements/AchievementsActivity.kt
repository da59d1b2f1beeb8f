/*
 * Shows the achievements screen as two three-column grids, one for earned achievements and one for
 * pending ones. Five achievements are split between the grids by boolean flags read from
 * PrefManager: each goes to the earned grid when its flag is true and to the pending grid
 * otherwise, while Hero and Daredevil are always pending. Each grid's adapter binds a tile by
 * matching the item's name to an icon and a click listener. A click opens AchievementsDialog with
 * a constant that pairs the achievement with its earned or pending state.
 */
package com.quatetia.journal.ui.achievements

import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Mood
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.AchievementsDialog
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.GenericAdapter
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.setTopDrawable
import com.quatetia.journal.utils.show
import kotlinx.android.synthetic.main.activity_achievements.*

class AchievementsActivity : BaseActivity()   {

    // Layout resource that supplies the synthetic views rv_earn_achievements, rv_achievements and
    // their two header text views used below.
    override fun getLayout(): Int {
        return R.layout.activity_achievements
    }

    override fun isToolbarRequired(): Boolean {
        return true
    }

    override fun setToolbarTitle(): String {
        return  getString(R.string.achievements)
    }

    private val pendingList = ArrayList<Mood>()

    // Both grids are built once here, earned first and then pending, after super.onCreate so the
    // base class has run its setup before the synthetic views are touched.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomNavigation()
        setEarnAdapter()
        setPendingAdapter()
    }

    // Achievements the user has already unlocked
    private fun setEarnAdapter() {

        // Local list, filled once and never changed after the adapter gets it, which is why
        // setHasFixedSize(true) below holds.
        val earnList = ArrayList<Mood>()

        // The five flags are checked in a fixed order, so tiles keep this order. For example, if
        // only hatTrick and dedicated are true, the earned grid shows Hat-trick, Dedicated.
        if (PrefManager.whataYear) {
            earnList.add(Mood(moodName = "What a Year", type = 1))
        }
        if (PrefManager.goingStrong) {
            earnList.add(Mood(moodName = "Going Strong", type = 1))
        }
        if (PrefManager.hatTrick) {
            earnList.add(Mood(moodName = "Hat-trick", type = 1))
        }
        if (PrefManager.dedicated) {
            earnList.add(Mood(moodName = "Dedicated", type = 1))
        }
        if (PrefManager.complicated) {
            earnList.add(Mood(moodName = "Complicated", type = 1))
        }

        val adapterItem = object : GenericAdapter<Mood>(earnList, R.layout.item_achievements) {

            // Each name produced above has its own icon branch and listener branch, so a recycled
            // tile always gets its drawable and click listener replaced rather than keeping the
            // previous item's.
            override fun onBindData(holder: RecyclerView.ViewHolder, item: Mood) {

                val textView = holder.itemView?.findViewById<AppCompatTextView>(R.id.tv_item_achievements)!!
                textView.text = item.moodName

                // Every item built in this activity uses type 1, so this check passes for all
                // tiles shown here.
                if(item.type==1) {
                    if (item.moodName.equals("What a Year")) {
                        textView.setTopDrawable(R.drawable.ic_year)
                    } else if (item.moodName.equals("Going Strong")) {
                        textView.setTopDrawable(R.drawable.ic_strong)
                    } else if (item.moodName.equals("Hat-trick")) {
                        textView.setTopDrawable(R.drawable.ic_thumbs_up)
                    } else if (item.moodName.equals("Dedicated")) {
                        textView.setTopDrawable(R.drawable.ic_dedicated)
                    } else if (item.moodName.equals("Complicated")) {
                        textView.setTopDrawable(R.drawable.ic_complicated)
                    }
                }

                if(item.moodName.equals("Hat-trick")) {
                    // The _EARN constants make the dialog show the earned state. The pending
                    // adapter uses the matching _PENDING constants for the same names.
                    textView.setOnClickListener { openPopUp(Constants.HAT_TRICK_EARN) }
                }
                if(item.moodName.equals("Dedicated")) {
                    textView.setOnClickListener { openPopUp(Constants.DEDICATED_EARN) }
                }
                if(item.moodName.equals("Complicated")) {
                    textView.setOnClickListener { openPopUp(Constants.COMPLICATED_EARN) }
                }
                if(item.moodName.equals("What a Year")) {
                    textView.setOnClickListener { openPopUp(Constants.WHAT_A_YEAR_EARN) }
                }
                if(item.moodName.equals("Going Strong")) {
                    textView.setOnClickListener { openPopUp(Constants.GOING_STRING_EARN) }
                }
            }

        }

        // Three columns, so five earned tiles lay out as a row of three and a row of two.
        rv_earn_achievements.layoutManager = GridLayoutManager(this, 3)
        rv_earn_achievements!!.setHasFixedSize(true)
        rv_earn_achievements!!.adapter = adapterItem

        // The earned header is hidden when no flag is set, leaving just the empty grid.
        if(earnList.isEmpty()){
            tv_earn_achievements?.hide()
        } else {
            tv_earn_achievements?.show()
        }


    }

    // Achievements not unlocked yet; "Hero" and "Daredevil" are always listed here
    private fun setPendingAdapter() {


        // These tests are the negations of the ones in setEarnAdapter, so each of the five flagged
        // achievements lands in exactly one grid. With hatTrick and dedicated true, this list
        // becomes What a Year, Going Strong, Complicated, Hero, Daredevil.
        if (!PrefManager.whataYear) {
            pendingList.add(Mood(moodName = "What a Year", type = 1))
        }
        if (!PrefManager.goingStrong) {
            pendingList.add(Mood(moodName = "Going Strong", type = 1))
        }
        if (!PrefManager.hatTrick) {
            pendingList.add(Mood(moodName = "Hat-trick", type = 1))
        }
        if (!PrefManager.dedicated) {
            pendingList.add(Mood(moodName = "Dedicated", type = 1))
        }
        if (!PrefManager.complicated) {
            pendingList.add(Mood(moodName = "Complicated", type = 1))
        }
        // Hero and Daredevil have no flag and are always listed as pending. So pendingList is
        // never empty and the pending header is always shown.
        pendingList.add(Mood(moodName = "Hero", type = 1))
        pendingList.add(Mood(moodName = "Daredevil", type = 1))

        // pendingList is a field, unlike the local earnList, but it is filled only in this method.
        val adapterItem = object : GenericAdapter<Mood>(pendingList, R.layout.item_achievements) {

            override fun onBindData(holder: RecyclerView.ViewHolder, item: Mood) {

                val textView = holder.itemView?.findViewById<AppCompatTextView>(R.id.tv_item_achievements)!!
                textView.text = item.moodName

                // Unlike the earned adapter, there is no type check here, and the chain also
                // covers Hero and Daredevil, which only ever appear in this list.
                if (item.moodName.equals("What a Year")) {
                    textView.setTopDrawable(R.drawable.ic_year)
                } else if (item.moodName.equals("Going Strong")) {
                    textView.setTopDrawable(R.drawable.ic_strong)
                } else if (item.moodName.equals("Hat-trick")) {
                    textView.setTopDrawable(R.drawable.ic_thumbs_up)
                } else if (item.moodName.equals("Dedicated")) {
                    textView.setTopDrawable(R.drawable.ic_dedicated)
                } else if (item.moodName.equals("Complicated")) {
                    textView.setTopDrawable(R.drawable.ic_complicated)
                } else if (item.moodName.equals("Hero")) {
                    textView.setTopDrawable(R.drawable.ic_hero)
                } else if (item.moodName.equals("Daredevil")) {
                    textView.setTopDrawable(R.drawable.ic_daredevil)
                }

                if(item.moodName.equals("Hat-trick")) {
                    textView.setOnClickListener { openPopUp(Constants.HAT_TRICK_PENDING) }
                }
                if(item.moodName.equals("Dedicated")) {
                    textView.setOnClickListener { openPopUp(Constants.DEDICATED_PENDING) }
                }
                if(item.moodName.equals("Complicated")) {
                    textView.setOnClickListener { openPopUp(Constants.COMPLICATED_PENDING) }
                }
                if(item.moodName.equals("What a Year")) {
                    textView.setOnClickListener { openPopUp(Constants.WHAT_A_YEAR_PENDING) }
                }
                if(item.moodName.equals("Going Strong")) {
                    textView.setOnClickListener { openPopUp(Constants.GOING_STRING_PENDING) }
                }
                if(item.moodName.equals("Hero")) {
                    textView.setOnClickListener { openPopUp(Constants.HERO_PENDING) }
                }
                if(item.moodName.equals("Daredevil")) {
                    // Constant name used as it is defined in Constants.
                    textView.setOnClickListener { openPopUp(Constants.DARE_DAVIL_PENDING) }
                }
            }

        }

        // Seven tiles at most, shown as rows of three, three and one.
        rv_achievements.layoutManager = GridLayoutManager(this, 3)
        rv_achievements!!.setHasFixedSize(true)
        rv_achievements!!.adapter = adapterItem

        if(pendingList.isEmpty()){
            tv_pending_achievements?.hide()
        } else {
            tv_pending_achievements?.show()
        }
    }

    // The type constant chosen in onBindData is the only thing that tells the dialog which
    // achievement and state to describe. It is shown through this activity's
    // supportFragmentManager.
    private fun openPopUp(type: Int) {
        val achievementsDialog = AchievementsDialog(this, type)
        achievementsDialog.show(supportFragmentManager, achievementsDialog.tag)
    }
}
