/*
 * Runs the first-launch guide: four image pages in a ViewPager with a linked tab indicator, moved
 * by swiping or the Next button and left through Skip or Next on the last page. currentPosition is
 * shared by the click handler and the page listener, so Next moves on from the page the user is
 * on. Leaving stores a preference flag, opens MainActivity and finishes this activity along with
 * those below it that share its affinity.
 */
package com.quatetia.journal.ui.onBoarding

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.utils.openActivity
import kotlinx.android.synthetic.main.activity_on_boarding.*

class OnBoardingActivity : BaseActivity(), View.OnClickListener {

    override fun getLayout() = R.layout.activity_on_boarding
    // Index of the shown page, 0 to 3; changed by swipes in onPageScrolled and by Next clicks.
    private var currentPosition = 0
    private val list: ArrayList<Int> = ArrayList()
    // Starts with an empty list; pages appear only once setGuideScreenAdapter passes the four
    // drawables to updateAdapter.
    private val adapter by lazy { OnBoardingAdapter(ArrayList(), this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomNavigation()
        hideToolbar()
        listeners()
        setGuideScreenAdapter()
        onScrollViewPager()
    }

    private fun listeners() {
        tv_skip_on_boarding.setOnClickListener(this)
        tv_next_on_boarding.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_next_on_boarding -> {
                // 3 is the last index of the four pages: on page 2, Next moves to 3; on page 3, it
                // leaves the guide. Adding pages needs this bound raised.
                if (currentPosition < 3) {
                    currentPosition++
                    vp_on_boarding.setCurrentItem(currentPosition, true)
                } else
                    launchMainActivity()
            }
            R.id.tv_skip_on_boarding -> {
                launchMainActivity()
            }
        }
    }

    private fun setGuideScreenAdapter() {
        vp_on_boarding.adapter = adapter
        tab_on_boarding.setupWithViewPager(vp_on_boarding)
        list.add(R.drawable.ic_onboarding1)
        list.add(R.drawable.ic_onboarding2)
        list.add(R.drawable.ic_onboarding3)
        list.add(R.drawable.ic_onboarding4)
        adapter.updateAdapter(list)
    }

    private fun onScrollViewPager() {
        vp_on_boarding.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // position is the page at the left edge while dragging, so once a swipe settles it
                // equals the shown page.
                currentPosition = position
            }

            override fun onPageSelected(position: Int) {

            }
        })
    }

    private fun launchMainActivity() {
        PrefManager.storeInPref("first_time_login", "first_time_login")
        openActivity(MainActivity::class.java)
        // Finishing the affinity as well as this activity keeps Back in MainActivity from
        // returning to the guide.
        finishAffinity()
    }

}
