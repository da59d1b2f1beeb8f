/*
 * Drives the premium screens under Robolectric and checks what they show and which screens they
 * start. Purchases are seeded in two places: in shared preferences through PrefManager, and in the
 * Firebase Realtime Database under users/u1/purchases. Helpers write a cloud purchase whose dates
 * are formatted by Constants.dateFormat, read back the plan keys left in the cloud, and compare a
 * TextView's left drawable with a resource by bitmap. Most tests seed state before building the
 * activity, so the screen reads it when it starts. The gate test instead changes preferences
 * between clicks on screens that are already open.
 */
package com.quatetia.journal.premium

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.quatetia.journal.R
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.buyPremium.SubscriptionInfoActivity
import com.quatetia.journal.ui.changeColors.AddCustomThemesActivity
import com.quatetia.journal.ui.changeColors.ChangeThemeActivity
import com.quatetia.journal.ui.security.SecurityActivity
import com.quatetia.journal.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PremiumTest : ScreenTest() {

    /**
     * A getter, so the reference is taken from Firebase.database on each use. The user id u1
     * matches the id the tests store with PrefManager.putFirebaseUserId, so the screens and these
     * helpers work on the same node.
     */
    private val purchases get() = Firebase.database.reference.child("users").child("u1").child("purchases")

    /**
     * Moves the clock by whole days and then one more hour, so the moment sits past the day mark.
     * With days = 20 the result is 20 days and one hour from now, which the subscription screen is
     * expected to show as "Days left: 20". With days = -1 it is 23 hours ago.
     */
    private fun daysFromNow(days: Int): String = Constants.dateFormat.format(
        Calendar.getInstance().apply { add(Calendar.DATE, days); add(Calendar.HOUR_OF_DAY, 1) }.time)

    /** Stores a purchase in the cloud as the app's purchase code writes it. */
    private fun cloudPurchase(plan: String, endsInDays: Int) {
        // The purchase spans 30 days: endsInDays = 20 starts it 10 days ago, and endsInDays = -2
        // starts it 32 days ago.
        purchases.child(plan).child("startDate").setValue(daysFromNow(endsInDays - 30))
        purchases.child(plan).child("endDate").setValue(daysFromNow(endsInDays))
        purchases.child(plan).child("orderId").setValue("GPA.$plan")
    }

    /**
     * Keys come from a single-value read. idle() lets the listener fire before returning. If the
     * read is cancelled, plans stays null and the !! fails the test.
     */
    private fun cloudPlans(): List<String> {
        var plans: List<String>? = null
        purchases.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { plans = snapshot.children.map { it.key.toString() } }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return plans!!
    }

    /**
     * Index 0 of compoundDrawables is the left drawable. sameAs compares pixels, so two separately
     * loaded drawables of the same resource match.
     */
    private fun TextView.leftIconIs(drawable: Int) = (compoundDrawables[0] as BitmapDrawable).bitmap
        .sameAs((ContextCompat.getDrawable(context, drawable) as BitmapDrawable).bitmap)

    @Test
    fun buyScreenMarksThePlanAndAsksForLoginWhenSignedOut() {
        val screen = Robolectric.buildActivity(BuyPremiumActivity::class.java).setup().get()
        val activate = screen.findViewById<TextView>(R.id.btn_subscription_activate)
        // Signed out, the activate button starts out offering the trial.
        assertEquals(screen.getString(R.string.start_trial), activate.text)

        // Choosing the pro plan marks only its check as active; the basic and advance checks stay
        // grey.
        screen.findViewById<View>(R.id.layout_item_pro).performClick()
        assertTrue(screen.findViewById<TextView>(R.id.tv_check_pro).leftIconIs(R.drawable.ic_check_active))
        assertTrue(screen.findViewById<TextView>(R.id.tv_check_basic).leftIconIs(R.drawable.ic_check_grey))
        assertTrue(screen.findViewById<TextView>(R.id.tv_check_advance).leftIconIs(R.drawable.ic_check_grey))

        activate.performClick()
        assertEquals("Please Login to purchase subscription.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signedInUserWithoutStoreStaysUnpaidAndOldCloudPurchasesAreCleared() {
        // Seeds a 20-day PRO purchase both in the cloud and in the default preference slot. With
        // no store to confirm it, the test expects the screen to remove the cloud entry and empty
        // the default purchase time within five seconds.
        PrefManager.putFirebaseUserId("u1")
        cloudPurchase("PRO", 20)
        PrefManager.setSubscribeDetail(daysFromNow(20), "GPA.PRO")
        val screen = Robolectric.buildActivity(BuyPremiumActivity::class.java).setup().get()
        idleFor(5_000)
        assertTrue(cloudPlans().isEmpty())
        assertEquals("", PrefManager.getDefaultPurchaseTime())

        screen.findViewById<View>(R.id.layout_item_basic).performClick()
        // Buying basic without a store must neither finish the screen, start another one nor
        // record a purchase.
        screen.findViewById<View>(R.id.btn_subscription_activate).performClick()
        idleFor(5_000)
        assertFalse(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals("", PrefManager.getDefaultPurchaseTime())
        assertTrue(cloudPlans().isEmpty())
    }

    @Test
    fun subscriptionInfoShowsTheStoredPlanDropsExpiredOnesAndListsTheOthers() {
        PrefManager.putFirebaseUserId("u1")
        // BASIC ended two days ago and PRO ends in 20. The screen is expected to delete the
        // expired BASIC entry and show PRO at $20.99 with its end date as "d MMM, yyyy" in
        // Locale.US.
        PrefManager.putTrialAcquired(true)
        cloudPurchase("BASIC", -2)
        cloudPurchase("PRO", 20)
        val screen = Robolectric.buildActivity(SubscriptionInfoActivity::class.java).setup().get()
        idle()

        assertEquals(listOf("PRO"), cloudPlans())
        assertEquals("Pro", screen.findViewById<TextView>(R.id.tv_sub_info_item).text)
        assertEquals("$20.99", screen.findViewById<TextView>(R.id.tv_sub_info_price).text)
        val end = Constants.dateFormat.parse(daysFromNow(20))
        assertEquals(SimpleDateFormat("d MMM, yyyy", Locale.US).format(end),
            screen.findViewById<TextView>(R.id.tv_sub_biling_date).text)
        assertEquals("Days left: 20", screen.findViewById<TextView>(R.id.tv_sub_days_left).text)

        val others = screen.findViewById<RecyclerView>(R.id.rv_sub_items)
        // The other plans are listed in the order BASIC, ADVANCE, which leaves out the one already
        // held. Rows are bound after setup, so view holders exist for each position.
        assertEquals(listOf("BASIC", "ADVANCE"), (0 until others.adapter!!.itemCount).map {
            others.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_sub_type).text.toString()
        })
        // A plan tapped before the store's prices arrived starts nothing.
        others.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertFalse(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun subscriptionInfoWithOnlyExpiredPurchasesShowsNoPlan() {
        PrefManager.putFirebaseUserId("u1")
        // A purchase that ended yesterday is deleted, the plan name is left blank and the plan
        // panel is hidden.
        cloudPurchase("ADVANCE", -1)
        val screen = Robolectric.buildActivity(SubscriptionInfoActivity::class.java).setup().get()
        idle()
        assertTrue(cloudPlans().isEmpty())
        assertEquals("", screen.findViewById<TextView>(R.id.tv_sub_info_item).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.frameLayout_base).visibility)
    }

    @Test
    fun gatesSendFreeUsersToBuyLetPaidOnesThroughAndRotateExpiredSlots() {
        val themes = Robolectric.buildActivity(ChangeThemeActivity::class.java).setup().get()
        val security = Robolectric.buildActivity(SecurityActivity::class.java).setup().get()
        val pinSwitch = security.findViewById<SwitchCompat>(R.id.sw_pin_lock)
        val fingerSwitch = security.findViewById<SwitchCompat>(R.id.sw_finger_print)
        // Clicks each premium gate in turn (the add-theme button, the PIN switch and the
        // fingerprint switch) and collects the class of any activity started. The assertions
        // expect starts made by the security screen to be read through the themes screen's shadow
        // as well.
        fun tryGates() = listOf<View>(themes.findViewById(R.id.btn_add_custom_theme), pinSwitch, fingerSwitch).map {
            it.performClick()
            idle()
            shadowOf(themes).nextStartedActivity?.component?.className
        }

        val buy = BuyPremiumActivity::class.java.name
        // Nothing is paid for, so all three gates open the buy screen and neither switch turns on.
        assertEquals(listOf(buy, buy, buy), tryGates())
        assertFalse(pinSwitch.isChecked || fingerSwitch.isChecked)

        // An expired default slot gives way to the valid secondary one.
        PrefManager.setSubscribeDetail(daysFromNow(-1), "GPA.old")
        PrefManager.setSecondaryPackageTimeAndOrderId(daysFromNow(9), "GPA.second")
        // The theme gate opens the custom-theme screen. The PIN switch turns on and shows one PIN
        // dialog, and the fingerprint switch starts nothing. The secondary order id moves into the
        // default slot and the secondary time is emptied.
        assertEquals(listOf(AddCustomThemesActivity::class.java.name, null, null), tryGates())
        assertTrue(pinSwitch.isChecked)
        assertEquals(1, pinDialogs(security).size)
        assertEquals("GPA.second", PrefManager.getSubOrderId())
        assertEquals("", PrefManager.getSecondaryPackageTime())

        // Once every slot has expired the gates close again and the default slot is emptied.
        PrefManager.setSubscribeDetail(daysFromNow(-1), "GPA.second")
        themes.findViewById<View>(R.id.btn_add_custom_theme).performClick()
        assertEquals(buy, shadowOf(themes).nextStartedActivity?.component?.className)
        // The expired default slot has been emptied by the gate check.
        assertEquals("", PrefManager.getDefaultPurchaseTime())
    }
}
