/*
 * Abstract base activity that reads theme and palette choices from PrefManager, applies a night
 * mode and a style, then inflates a shared shell layout and places the layout from getLayout()
 * inside it. The shell supplies the toolbar, a loading overlay, a floating button group, snackbars
 * and alert dialogs. The accent held in currentColor tints the buttons and colours the dialog
 * button text. On resume, a lifecycle flag in preferences decides whether to show a PIN dialog
 * and, when a fingerprint value is also stored, a biometric prompt whose success dismisses that
 * dialog. updatePurchasesInPref moves stored subscription slots forward when Constants.compareDate
 * returns true for the primary time.
 */
package com.quatetia.journal.base

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.quatetia.journal.R
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.PinLockDialog
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.inflate
import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.quatetia.journal.utils.pixabay.RetryInterface
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.setBackgroundTint
import com.quatetia.journal.utils.show
import com.quatetia.journal.utils.showSnackBar
import com.quatetia.journal.utils.showToast
import kotlinx.android.synthetic.main.activity_base.*
import timber.log.Timber
import java.util.concurrent.Executor

abstract class BaseActivity : AppCompatActivity(), BaseView, View.OnClickListener,
    PinLockDialog.PinLockListener {
    /**
     * Assigned only by openPopUp("pin_lock"). securityCheck opens the PIN dialog before the
     * biometric prompt, so this field is already set when the biometric success callback dismisses
     * it.
     */
    lateinit var pinLockDialog: PinLockDialog
    /**
     * Set to "dark" or "light" by onCreate and read by alert() to pick a dialog style. It stays
     * empty when the stored theme matches no branch of onCreate's when.
     */
    var themeType = ""
    /**
     * Holds a color resource id, not a resolved color int. onCreate resets it to
     * R.color.colorPrimary, and setTheme() may replace it. Before onCreate it is -1.
     */
    var currentColor = -1
    /**
     * The five slot fields hold color resource ids. onCreate maps preference keys "1" to "5" onto
     * colorFive, colorOne, colorTwo, colorThree and colorFour, in that order.
     */
    var colorOne = -1
    var colorTwo = -1
    var colorThree = -1
    var colorFour = -1
    var colorFive = -1
    /**
     * Each name keeps the stored preference string, or the default resource name when nothing is
     * stored.
     */
    var colorOneName = ""
    var colorTwoName = ""
    var colorThreeName = ""
    var colorFourName = ""
    var colorFiveName = ""
    private lateinit var alertDialog: AlertDialog
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val theme = PrefManager.getColorValue()

        // Set before the theme branches run, so the dark branches and any unmatched theme name
        // keep colorPrimary as the accent.
        currentColor = R.color.colorPrimary
        // For example, getThemeColor("1") returning "orange" leads to setColors("colorFive",
        // "orange"), which gives colorFive = R.color.orange and colorFiveName "orange". A stored
        // name missing from setColors leaves colorFive at -1, while colorFiveName still holds that
        // name.
        val value = PrefManager.getThemeColor("1")
        if (value != null && value != "") {
            setColors("colorFive", value)
            colorFiveName = value
        } else {
            colorFive = R.color.colorPrimary
            colorFiveName = "colorPrimary"
        }
        val value2 = PrefManager.getThemeColor("2")
        if (value2 != null && value2 != "") {
            setColors("colorOne", value2)
            colorOneName = value2
        } else {
            colorOne = R.color.yellowCircle
            colorOneName = "yellowCircle"
        }
        val value3 = PrefManager.getThemeColor("3")
        if (value3 != null && value3 != "") {
            Timber.d("color1value" + value3)
            setColors("colorTwo", value3)
            colorTwoName = value3
        } else {
            colorTwo = R.color.redCircle
            colorTwoName = "redCircle"
        }
        val value4 = PrefManager.getThemeColor("4")
        if (value4 != null && value4 != "") {
            setColors("colorThree", value4)
            colorThreeName = value4
        } else {
            colorThree = R.color.greenCircle
            colorThreeName = "greenCircle"
        }
        val value5 = PrefManager.getThemeColor("5")
        if (value5 != null && value5 != "") {
            setColors("colorFour", value5)
            colorFourName = value5
        } else {
            colorFour = R.color.pinkCircle
            colorFourName = "pinkCircle"
        }
        // A theme value other than these four strings sets neither the night mode nor a style. The
        // style must be applied here, before setContentView, so the inflated views pick it up.
        when (theme) {
            "system_default" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                if (isDarkThemeOn()) {
                    themeType = "dark"
                    setTheme(R.style.DayNight)
                } else {
                    themeType = "light"
                    setTheme()
                }
            }
            "dark" -> {
                themeType = "dark"
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                setTheme(R.style.DayNight)
            }
            "" -> {
                themeType = "light"
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                setTheme()
            }
            "light" -> {
                themeType = "light"
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                setTheme()
            }
        }
        // The subclass layout is added at index 0, ahead of any children the shell layout already
        // placed in container_base.
        setContentView(R.layout.activity_base)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        container_base.addView(inflate(this, getLayout()), 0)

        // Both branches hide the bottom navigation, so it is hidden for every theme.
        if (theme != "" && theme != "light") {
            view_bottom_navigation.hide()
        } else {
            view_bottom_navigation.hide()
        }
        // closeFab collapses the floating group and tints the main button with currentColor.
        // hideToolbar then shows the toolbar only if the subclass asks for it.
        handlerToolbar()
        closeFab()
        hideToolbar()
        floating_button.setBackgroundTintList(
            ContextCompat.getColorStateList(
                applicationContext,
                currentColor
            )
        )
    }

    /**
     * When the flag is "back_ground", the check runs and the flag becomes "fore_ground". When the
     * flag is empty or null, the check runs without changing it. Any other value skips the check.
     */
    override fun onResume() {
        super.onResume()
        Timber.d("check1first")
        Timber.d("check1first" + PrefManager.getLifeCycle())
        if (PrefManager.getLifeCycle() == "back_ground") {
            securityCheck()
            Timber.d("check1BackToFore")
            PrefManager.setLifeCycle("fore_ground")
        } else if (PrefManager.getLifeCycle() == "" || PrefManager.getLifeCycle() == null) {
            securityCheck()
            Timber.d("check1Fore")
        }
    }

    /**
     * With both a PIN and a fingerprint value stored, the PIN dialog opens first and the biometric
     * prompt appears over it. With only a fingerprint value stored, nothing is shown.
     */
    open fun securityCheck() {
        Timber.d("check1")
        if (PrefManager.getPinLock() != "" && PrefManager.getFingerPrint() != "") {
            Timber.d("check1PinFace")
            openPopUp("pin_lock")
            openPopUp("pinger_print")
        } else if (PrefManager.getPinLock() != "") {
            Timber.d("check1Pin")
            openPopUp("pin_lock")
        }
    }

    /**
     * Each "pin_lock" call creates a new PinLockDialog, with this activity as both host and
     * listener. It is made non-cancelable so that back presses and outside touches do not close
     * it. Any type other than the two handled strings is ignored.
     */
    open fun openPopUp(type: String) {
        if (type.equals("pin_lock")) {
            pinLockDialog = PinLockDialog(this, this, 1)
            pinLockDialog.show(supportFragmentManager, pinLockDialog.tag)
            pinLockDialog.isCancelable = false
        } else {
            if (type.equals("pinger_print")) {
                fingerFaceLock()
            }
        }
    }

    /**
     * Maps the stored theme name to a style and a matching accent color. Several names share one
     * result. "darkSkyBlu" and "prussianBlue" both give prussianBlue. "brightMehndi" and
     * "lightBrown" both give lightBrown. "accent", "" and "default" all give AppTheme with
     * colorPrimary. A null or unknown name leaves the style unchanged.
     */
    private fun setTheme() {
        val value = PrefManager.getCurrentTheme()
        if (value != null) {
            when (value) {
                "skyBlue" -> {
                    setTheme(R.style.skyBlue)
                    currentColor = R.color.skyBlue
                }
                "darkSkyBlu" -> {
                    setTheme(R.style.prussianBlue)
                    currentColor = R.color.prussianBlue
                }
                "accent" -> {
                    setTheme(R.style.AppTheme)
                    currentColor = R.color.colorPrimary
                }
                "darkRoyalBlue" -> {
                    setTheme(R.style.darkRoyalBlue)
                    currentColor = R.color.darkRoyalBlue
                }
                "parrotGreen" -> {
                    setTheme(R.style.parrotGreen)
                    currentColor = R.color.parrotGreen
                }
                "mehndi" -> {
                    setTheme(R.style.mehndi)
                    currentColor = R.color.mehndi
                }
                "orange" -> {
                    setTheme(R.style.orange)
                    currentColor = R.color.orange
                }
                "brightMehndi" -> {
                    setTheme(R.style.lightBrown)
                    currentColor = R.color.lightBrown
                }
                "lightBrown" -> {
                    setTheme(R.style.lightBrown)
                    currentColor = R.color.lightBrown
                }
                "prussianBlue" -> {
                    setTheme(R.style.prussianBlue)
                    currentColor = R.color.prussianBlue
                }
                "" -> {
                    setTheme(R.style.AppTheme)
                    currentColor = R.color.colorPrimary
                }
                "blue" -> {
                    setTheme(R.style.blue)
                    currentColor = R.color.blue
                }
                "move" -> {
                    setTheme(R.style.move)
                    currentColor = R.color.move
                }
                "skin" -> {
                    setTheme(R.style.skin)
                    currentColor = R.color.skin
                }
                "green" -> {
                    setTheme(R.style.green)
                    currentColor = R.color.green
                }
                "seagreen" -> {
                    setTheme(R.style.seagreen)
                    currentColor = R.color.seagreen
                }

                "shallowPink" -> {
                    setTheme(R.style.shallowPink)
                    currentColor = R.color.shallowPink
                }
                "mustard" -> {
                    setTheme(R.style.mustard)
                    currentColor = R.color.mustard
                }
                "beetRoot" -> {
                    setTheme(R.style.beetRoot)
                    currentColor = R.color.beetRoot
                }
                "default" -> {
                    setTheme(R.style.AppTheme)
                    currentColor = R.color.colorPrimary
                }
                "darkSeaGreen" -> {
                    setTheme(R.style.darkSeaGreen)
                    currentColor = R.color.darkSeaGreen
                }
                "dullRed" -> {
                    setTheme(R.style.dullRed)
                    currentColor = R.color.dullRed
                }
                "navyBlue" -> {
                    setTheme(R.style.navyBlue)
                    currentColor = R.color.navyBlue
                }
                "dullPink" -> {
                    setTheme(R.style.dullPink)
                    currentColor = R.color.dullPink
                }
            }
        }
    }

    /**
     * Turns a stored color name into a resource id for one palette slot, with "colorPrimary" and
     * "accent" both giving colorPrimary. Unknown names are ignored, which leaves the slot at its
     * previous value.
     */
    private fun setColors(key: String, value: String) {
        when (value) {
            "mediumSky" -> setValuesInColor(key, R.color.mediumSky)
            "skyBlue" -> setValuesInColor(key, R.color.skyBlue)
            "darkSkyBlu" -> setValuesInColor(key, R.color.darkSkyBlu)
            "mediumPink" -> setValuesInColor(key, R.color.mediumPink)
            "colorPrimary", "accent" -> setValuesInColor(key, R.color.colorPrimary)
            "darkRoyalBlue" -> setValuesInColor(key, R.color.darkRoyalBlue)
            "parrotGreen" -> setValuesInColor(key, R.color.parrotGreen)
            "mehndi" -> setValuesInColor(key, R.color.mehndi)
            "orange" -> setValuesInColor(key, R.color.orange)
            "lightSkyBlue" -> setValuesInColor(key, R.color.lightSkyBlue)
            "brightMehndi" -> setValuesInColor(key, R.color.brightMehndi)
            "yellow" -> setValuesInColor(key, R.color.yellow)
            "pinkCircle" -> setValuesInColor(key, R.color.pinkCircle)
            "lightBrown" -> setValuesInColor(key, R.color.lightBrown)
            "prussianBlue" -> setValuesInColor(key, R.color.prussianBlue)
            "blue" -> setValuesInColor(key, R.color.blue)
            "move" -> setValuesInColor(key, R.color.move)
            "skin" -> setValuesInColor(key, R.color.skin)
            "quantum_brown" -> setValuesInColor(key, R.color.quantum_brown)
            "green" -> setValuesInColor(key, R.color.green)
            "dullPrussianBlue" -> setValuesInColor(key, R.color.dullPrussianBlue)
            "yellowCircle" -> setValuesInColor(key, R.color.yellowCircle)
            "redCircle" -> setValuesInColor(key, R.color.redCircle)
            "lightPink" -> setValuesInColor(key, R.color.lightPink)
            "seagreen" -> setValuesInColor(key, R.color.seagreen)
            "shallowPink" -> setValuesInColor(key, R.color.shallowPink)
            "dullParrotGreen" -> setValuesInColor(key, R.color.dullParrotGreen)
            "mustard" -> setValuesInColor(key, R.color.mustard)
            "beetRoot" -> setValuesInColor(key, R.color.beetRoot)
            "greenCircle" -> setValuesInColor(key, R.color.greenCircle)
            "darkSeaGreen" -> setValuesInColor(key, R.color.darkSeaGreen)
            "brightRed" -> setValuesInColor(key, R.color.brightRed)
            "blueGreen" -> setValuesInColor(key, R.color.blueGreen)
            "dullRed" -> setValuesInColor(key, R.color.dullRed)
            "navyBlue" -> setValuesInColor(key, R.color.navyBlue)
            "dullPink" -> setValuesInColor(key, R.color.dullPink)

        }
    }

    /**
     * Routes a resource id to one of the five slot fields by key. Keys other than the five listed
     * change nothing.
     */
    private fun setValuesInColor(text: String, textColor: Int) {
        when (text) {
            "colorOne" -> {
                colorOne = textColor
            }
            "colorTwo" -> {
                colorTwo = textColor
            }
            "colorThree" -> {

                colorThree = textColor
            }
            "colorFive" -> {
                colorFive = textColor
            }
            "colorFour" -> {
                colorFour = textColor
            }
        }
    }

    /**
     * Masks the night bits of the current configuration's uiMode. onCreate calls it right after
     * choosing MODE_NIGHT_FOLLOW_SYSTEM.
     */
    private fun isDarkThemeOn(): Boolean {
        return resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Layout resource id that onCreate inflates into container_base.
     */
    abstract fun getLayout(): Int

    /**
     * Registers this activity as the click listener for the back and done views, so both clicks
     * arrive in onClick.
     */
    private fun handlerToolbar() {
        setToolbarText()
        base_back.setOnClickListener(this)
        base_toolbar_done.setOnClickListener(this)
    }

    private fun setToolbarText() {
        base_toolbar_title.text = setToolbarTitle()
    }

    /**
     * Default title is the empty string resource; subclasses override this to set their own title.
     */
    override fun setToolbarTitle(): String {
        return getString(R.string.empty)
    }

    /**
     * Returns false by default, so the toolbar stays hidden unless a subclass overrides this.
     */
    open fun isToolbarRequired(): Boolean {
        return false
    }

    /**
     * Shows or hides base_toolbar according to isToolbarRequired().
     */
    override fun hideToolbar() {
        if (isToolbarRequired()) {
            base_toolbar.show()
        } else {
            base_toolbar.hide()
        }
    }

    override fun showToobar() {
        base_toolbar.show()
    }

    override fun hideToolbarBackIcon() {
        base_back.hide()
    }

    /**
     * frameLayout_base serves as the loading overlay, shown here and hidden by hideLoading.
     */
    override fun showLoading() {
        frameLayout_base.show()
    }

    override fun hideLoading() {
        frameLayout_base.hide()
    }

    /**
     * Removes every child of layout_linear instead of hiding it, and no method here puts those
     * views back.
     */
    override fun hideBottomNavigation() {
        layout_linear.removeAllViews()
        floating_button.hide()
    }

    /**
     * A null view returns early. Otherwise clicks are dispatched by view id.
     */
    override fun onClick(v: View?) {
        val id = v?.id ?: return
        when (id) {
            R.id.base_back -> onBackPressed()
            R.id.base_toolbar_done -> {
                onDoneClick()
                base_toolbar_done.preventTwoClick()
            }
        }
    }

    /**
     * The default done action closes the activity; subclasses override it to do their own work.
     */
    override fun onDoneClick() {
        finish()
    }

    /**
     * Each button runs the activity hook first, which dismisses the dialog by default, and then
     * the optional listener. The dialog is non-cancelable, so it closes only through its buttons.
     */
    override fun alert(
        title: String,
        message: String,
        listener: AlertDialogListener?,
        positiveBtnText: String,
        negativeBtnText: String
    ) {
        // A dark themeType uses the platform Holo dialog style; every other value uses
        // AlertDialogCustom.
        val alertBuilder: AlertDialog.Builder = if (themeType == "dark") {
            AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog)
        } else {
            AlertDialog.Builder(this, R.style.AlertDialogCustom)
        }
        alertBuilder.setTitle(title)
        alertBuilder.setMessage(message)
        alertBuilder.setPositiveButton(positiveBtnText) { _: DialogInterface?, _: Int ->
            onAlertPositiveClick()
            listener?.onPositiveClick()
        }
        alertBuilder.setNegativeButton(negativeBtnText) { _: DialogInterface?, _: Int ->
            onAlertNegativeClick()
            listener?.onNegativeClick()
        }
        // This field is overwritten on every call, so the hooks dismiss the most recently shown
        // dialog.
        alertDialog = alertBuilder.create()
        alertDialog.setCancelable(false)
        alertDialog.show()
        // The buttons are looked up after show(), and the safe calls skip recoloring when a lookup
        // returns null.
        val negativeBtn = alertDialog.findViewById<TextView>(android.R.id.button2)
        val positiveBtn = alertDialog.findViewById<TextView>(android.R.id.button1)
        negativeBtn?.setTextColor(ContextCompat.getColor(this, currentColor))
        positiveBtn?.setTextColor(ContextCompat.getColor(this, currentColor))
    }

    /**
     * Runs before the listener's onPositiveClick. It relies on alertDialog, which only alert()
     * assigns.
     */
    open fun onAlertPositiveClick() {
        alertDialog.dismiss()
    }

    open fun onAlertNegativeClick() {
        alertDialog.dismiss()
    }


    /**
     * openFab and closeFab are a pair: open turns the main button white, and close restores the
     * currentColor tint. Both pass color resource ids to setBackgroundTint.
     */
    fun openFab() {
        val showButton: Animation = AnimationUtils.loadAnimation(this, R.anim.show_button)
        group_float.show()
        floating_button.startAnimation(showButton)
        floating_button.setBackgroundTint(android.R.color.white)
        fab_today.setBackgroundTint(android.R.color.white)
        fab_yesterday.setBackgroundTint(android.R.color.white)
        fab_other.setBackgroundTint(android.R.color.white)
    }

    fun closeFab() {
        val hideButton: Animation = AnimationUtils.loadAnimation(this, R.anim.hide_button)
        group_float.hide()
        floating_button.startAnimation(hideButton)
        floating_button.setBackgroundTint(currentColor)
        fab_today.setBackgroundTint(android.R.color.white)
        fab_yesterday.setBackgroundTint(android.R.color.white)
        fab_other.setBackgroundTint(android.R.color.white)
    }


    /**
     * Uses the main executor, so the callback runs on the UI thread. Only success is handled, and
     * it dismisses the PIN dialog. Errors and the negative button leave that dialog up for PIN
     * entry.
     */
    open fun fingerFaceLock() {
        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    super.onAuthenticationSucceeded(result)
                    pinLockDialog.dismiss()
                }
            })
        // The library requires negative button text when device credentials are not allowed.
        // Turning off confirmation lets passive biometrics finish without an extra tap.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.touch_id_for_journal))
            .setSubtitle(getString(R.string.authentication_is_needed_to_acess_your_notes))
            .setNegativeButtonText("Use pin to unlock")
            .setConfirmationRequired(false)
            .build()
        biometricPrompt.authenticate(promptInfo)

    }

    /**
     * A wrong PIN shows a toast and opens a new dialog. A matching PIN does nothing here.
     */
    override fun onOkDialogClick(pinValue: String) {
        if (PrefManager.getPinLock() != pinValue) {
            showToast("Wrong pin.")
            openPopUp("pin_lock")
        }

    }

    /**
     * Starts the home screen in a new task, which sends the app to the background without
     * finishing this activity.
     */
    override fun onCanceldDialogClick() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Shows a snackbar on container_base whose retry action calls retry.onRetry().
     */
    override fun showRetry(message: String, retry: RetryInterface) {
        container_base.showSnackBar(message) {
            setAction(R.string.retry) { retry.onRetry() }
        }
    }


    /**
     * Manages three subscription slots, primary, secondary and ternary, each with a time and an
     * order id. The three times are read once at the start, so every later check uses those first
     * values.
     */
    fun updatePurchasesInPref() {
        val defaultPurchase = PrefManager.getDefaultPurchaseTime()
        val secondaryTime = PrefManager.getSecondaryPackageTime()
        val ternaryTime = PrefManager.getTernaryPackageTime()

        // Nothing changes unless the primary time is non-empty and compareDate returns true for
        // it. In that case the primary slot is cleared first.
        if (defaultPurchase != "" && Constants.compareDate(defaultPurchase)) {
            PrefManager.setSubscribeDetail("", "")
            // An empty secondary time ends the method, and the ternary slot is never considered.
            if (secondaryTime != "") {
                // Example: if compareDate returns false for both secondary "B" and ternary "C",
                // then B becomes primary, C becomes secondary, and the ternary slot ends up empty.
                if (!Constants.compareDate(secondaryTime)) {
                    PrefManager.setSubscribeDetail(
                        secondaryTime,
                        PrefManager.getSecondaryPackageOrderId()
                    )
                    PrefManager.setSecondaryPackageTimeAndOrderId("", "")
                    if (ternaryTime != "" && !Constants.compareDate(ternaryTime)) {
                        PrefManager.setSecondaryPackageTimeAndOrderId(
                            ternaryTime,
                            PrefManager.getTernaryPackageOrderId()
                        )
                        PrefManager.setTernaryPackageTime("", "")
                    }
                } else {
                    // If compareDate is true for the secondary time, a qualifying ternary time
                    // moves straight to primary, and both other slots are cleared.
                    if (ternaryTime != "" && !Constants.compareDate(ternaryTime)) {
                        PrefManager.setSubscribeDetail(
                            ternaryTime,
                            PrefManager.getTernaryPackageOrderId()
                        )
                        PrefManager.setSecondaryPackageTimeAndOrderId("", "")
                        PrefManager.setTernaryPackageTime("", "")
                    }
                }
            }
        }

    }

}
