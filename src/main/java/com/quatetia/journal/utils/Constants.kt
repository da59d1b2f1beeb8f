/*
 * Holds app-wide keys, request codes and screen ids, plus helpers that render every RecyclerView
 * item into one tall bitmap, check connectivity, build the colour palette and do date arithmetic
 * on "yyyy-MM-dd HH:mm:ss" strings. The date helpers work as a chain: compareAndCalculateDate asks
 * compareDate whether a date is already past, then steps it forward with getCalculatedDate until
 * it is not. The formatter fields and the context field live on this singleton and are shared by
 * every caller. context is read from BaseApp once, when the object is first touched, so
 * BaseApp.context must be set before then.
 */
package com.quatetia.journal.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.View
import android.view.View.MeasureSpec

import androidx.collection.LruCache
import androidx.recyclerview.widget.RecyclerView

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseApp
import com.quatetia.journal.utils.color.ColorModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.jvm.JvmStatic

import timber.log.Timber

object Constants {
    const val MONTHLY_SUB = 0
    const val WEEKLY_SUB = 1
    const val YEARLY_SUB = 2

    const val MONTHLY_SUB_NAME = "sub_monthlly"
    const val WEEKLY_SUB_NAME = "sub_wekly"
    const val YEARLY_SUB_NAME = "sub_yearly"

    const val CHANNEL_ID = "journal"
    const val GENERAL_NOTIFICATION = 1

    const val RC_SIGN_IN = 898

    const val EMPTY_STRING = ""
    const val ZERO_VALUE = 0
    const val ADD_NOTE_DIALOG = 0
    const val EDIT_NOTE_DIALOG = 1
    const val EDIT_THEME = 77
    const val EDIT_DELETE = 98
    const val ONE_TIME_POPUP_VALUE = "One Time PopUp"
    const val HAT_TRICK_PENDING = 1
    const val COMPLICATED_PENDING = 2
    const val DEDICATED_PENDING = 3
    const val WHAT_A_YEAR_PENDING = 4
    const val GOING_STRING_PENDING = 5
    const val HAT_TRICK_EARN = 6
    const val COMPLICATED_EARN = 7
    const val DEDICATED_EARN = 8
    const val WHAT_A_YEAR_EARN = 9
    const val GOING_STRING_EARN = 10
    const val DARE_DAVIL_PENDING = 11
    const val HERO_PENDING = 12
    const val REQUEST_CODE_STT = 1

    const val EXTRA_TYPE_CALENDAR = "extra_calendar"
    const val EXTRA_TYPE_FAVOURITE = "extra_favourite"
    const val EXTRA_CALENDAR = "extra_calendar_value"
    const val EXTRA_FAVOURITE = "extra_favourite_value"
    const val EXTRA_CALENDAR_DATE = "extra_calendar_date"
    const val SUB_ORDER_ID = "sub_order_id"
    const val SUB_PURCHASE_TIME = "sub_purchase_time"
    const val SECONDARY_PACKAGE_ORDER_ID = "secPackageOrderId"
    const val TERNARY_PACKAGE_ORDER_ID = "terPackageOrderId"
    const val SECONDARY_PACKAGE_TIME = "secPackageTime"
    const val TERNARY_PACKAGE_TIME = "terPackageTime"

    const val APP_OPENED_COUNTER = "app_opened_count"
    const val NOTE_ADDED_COUNTER = "note_added_counter"
    const val ADD_FOLDER_COUNTER = "folder_added_counter"
    const val FIREBASE_USER_EMAIL = "firebaseUserEmail"
    const val FIREBASE_USER_ID = "firebaseUserId"
    const val ZERO_POSITION = 0
    const val FIRST_POSITION = 1
    const val SECOND_POSITION = 2
    const val THIRD_POSITION = 3
    const val FOURTH_POSITION = 4

    const val TYPE_SYNC_DATA = 101
    const val TYPE_FETCH_DATA = 102
    const val TYPE_BACKUP_DATA = 103
    const val TYPE_RESTORE_DATA = 104
    const val TYPE_TERMS_OF_USE = 555
    const val TYPE_ABOUT_US = 556
    const val TYPE_PRIVACY_POLICY = 557
    const val TYPE_SYNC_QUOTES = 901
    const val TYPE_QUOTES = 902

    const val REQUEST_CODE_CUSTOM_THEME = 111
    const val REQUEST_PERMISSION = 110
    const val REQUEST_CAMERA = 100
    const val REQUEST_IMAGE_CAPTURE = 120
    const val REQUEST_PICK_IMAGE = 130
    const val REQUEST_VIDEO_CAPTURE = 140
    const val REQUEST_PICK_VIDEO = 150
    const val REQUEST_ADD_ACTIVITY = 160
    const val REQUEST_LOCATION = 170
    const val REQUEST_EDIT_ACTIVITY = 180
    const val REQUEST_ADD_MOOD = 190
    const val REQUEST_EDIT_MOOD = 200
    const val REQUEST_AUDIO_RECORD = 210
    const val REQUEST_AUDIO_PICK = 220
    const val REQUEST_TRIM_AUDIO = 230
    const val REQUEST_PDF = 240
    const val REQUEST_CSV = 250
    const val REQUEST_CODE_TAGS = 222


    const val MAIN_FOLDER_SCREEN = 1
    const val SUB_FOLDER_SCREEN = 2
    const val NOTES_LIST_SCREEN = 3
    const val NOTES_DETAIL_SCREEN = 4
    const val SPLASH_SCREEN = 5

    const val PRIVACY_POLICY_URL = "https://publisher-one.example/privacy-policy/"
    const val ABOUT_US_URL = "https://publisher-two.example/"
    const val TERMS_OF_USE_URL = "https://publisher-two.example/terms-of-use/"
    const val SELECTED_COLOR_POSITION = "selected_color_position"
    const val SYSTEM_DEFAULT = "system_default"
    const val LIGHT = "light"
    const val DARK = "dark"
    const val FIRST_TIME_LOGIN = "first_time_login"
    const val ONE_TIME_POPUP = "one_time_popup"
    const val HAT_TRICK = "hat_trick"
    const val COMPLICATED = "complicated"
    const val DEDICATED = "dedicated"
    const val WHAT_A_YEAR = "what_a_year"
    const val GOING_STRONG = "going_strong"

    const val PIN_LOCK = "pin_lock"
    const val FINGER_PRINT = "pinger_print"
    const val TRIAL_ACQUIRED = "trialAcquired"
    const val CURRENT_THEME = ""
    const val SET_LIFE_CYCLE = "set_life_cycle"


    const val BACK_GROUND = "back_ground"
    const val FORE_GROUND = "fore_ground"

    const val COLOR_MODE = "color_mode"
    const val FONT_COLOR = "font_color"
    const val FONT_FAMILY = "font_family"
    const val FONT_SIZE = "font_size"

    const val COLOUR_ONE = "1"
    const val COLOUR_TWO = "2"
    const val COLOUR_THREE = "3"
    const val COLOUR_FOUR = "4"
    const val COLOUR_FIVE = "5"
    /**
     * The pattern follows the layout of Date.toString(). DatePicker hands that string to its
     * listener and later parses it back with this field.
     */
    var format = SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.US)
    val timeFormat = SimpleDateFormat("hh:mm a", Locale.US)
    var simpleFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.US)
    var context: BaseApp = BaseApp.context

    /**
     * Builds a fresh holder for every position off-screen and draws each one to its own bitmap. It
     * adds up their heights, then paints them top to bottom onto one white canvas. It returns null
     * when the RecyclerView has no adapter.
     */
    fun getScreenshotFromRecyclerView(view: RecyclerView): Bitmap? {
        val adapter = view.adapter
        var bigBitmap: Bitmap? = null
        if (adapter != null) {
            val size = adapter.itemCount
            var height = 0
            val paint = Paint()
            var iHeight = 0
            // maxMemory is in KiB. sizeOf is not overridden, so the cache counts entries: a 262144
            // KiB heap gives a cap of 32768 item bitmaps.
            val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()

            // Use 1/8th of the available memory for this memory cache.
            val cacheSize = maxMemory / 8
            val bitmaCache = LruCache<String, Bitmap>(cacheSize)
            for (i in 0 until size) {
                // Holders are created and bound per position rather than taken from the
                // RecyclerView, so items that are off-screen are rendered too.
                val holder = adapter.createViewHolder(view, adapter.getItemViewType(i))
                adapter.onBindViewHolder(holder, i)
                // The width is forced to the RecyclerView's width and the height is unbounded, so
                // each item takes its natural height.
                holder.itemView.measure(
                    MeasureSpec.makeMeasureSpec(view.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                // Layout must run after measure and before draw, or the children have no positions
                // and the bitmap comes out blank.
                holder.itemView.layout(0, 0, holder.itemView.measuredWidth, holder.itemView.measuredHeight)
                holder.itemView.isDrawingCacheEnabled = true
                holder.itemView.buildDrawingCache()
                val drawingCache: Bitmap? = getBitmapFromView(holder.itemView)
                if (drawingCache != null) {
                    bitmaCache.put(i.toString(), drawingCache)
                }
                height += holder.itemView.measuredHeight
            }
            // The height is the sum of all item heights. The adapter needs at least one item with
            // a nonzero height, because Bitmap.createBitmap rejects a height of 0.
            bigBitmap = Bitmap.createBitmap(view.measuredWidth, height, Bitmap.Config.ARGB_8888)
            val bigCanvas = Canvas(bigBitmap)
            // The white fill shows through wherever items are transparent.
            bigCanvas.drawColor(Color.WHITE)
            for (i in 0 until size) {
                val bitmap = bitmaCache[i.toString()]
                if (bitmap != null) {
                    // iHeight is the running y offset: with item heights 120 and 80, the second
                    // item is drawn at y=120.
                    bigCanvas.drawBitmap(bitmap, 0f, iHeight.toFloat(), paint)
                    iHeight += bitmap.height
                    // Recycling frees each item's pixels right after it is copied. The cached
                    // entry must not be drawn again after this.
                    bitmap.recycle()
                }
            }
        }
        return bigBitmap
    }


    /**
     * The width comes from view.width, which the preceding layout call set. The height is the
     * measured height, and view.draw paints the whole hierarchy into the new bitmap.
     */
    @Suppress("DEPRECATION")
    private fun getBitmapFromView(view: View): Bitmap {
        //Define a bitmap with the same size as the view
        val returnedBitmap = Bitmap.createBitmap(view.width, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        view.draw(canvas)
        return returnedBitmap
    }

    /**
     * On API 29 and up this checks only whether the active network offers a cellular, Wi-Fi or
     * Ethernet transport, so any other transport returns false. Older versions rely on
     * NetworkInfo.isConnected. Neither path checks that the internet is actually reachable.
     */
    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = BaseApp.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= 29) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities != null) {
                when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> return true
                }
            }
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                return true
            }
        }
        return false
    }

    /**
     * Each access builds a new list of 15 unselected entries, so a caller can flip selection flags
     * without affecting anyone else.
     */
    val colorList: ArrayList<ColorModel>
        get() {
            val list = ArrayList<ColorModel>()
            list.add(ColorModel(R.color.lightOrange, false))
            list.add(ColorModel(R.color.orange, false))
            list.add(ColorModel(R.color.pink, false))
            list.add(ColorModel(R.color.purple, false))
            list.add(ColorModel(R.color.violet, false))
            list.add(ColorModel(R.color.navyBlue, false))
            list.add(ColorModel(R.color.darkSkyBlue, false))
            list.add(ColorModel(R.color.lightSkyBlue, false))
            list.add(ColorModel(R.color.blueGreen, false))
            list.add(ColorModel(R.color.seaGreen, false))
            list.add(ColorModel(R.color.parrotGreen, false))
            list.add(ColorModel(R.color.green, false))
            list.add(ColorModel(R.color.lightGreen, false))
            list.add(ColorModel(R.color.yellow, false))
            list.add(ColorModel(R.color.black, false))

            return list
        }

    /**
     * This shared formatter is used by getIncrementedDaysCurrentDateTimeString and compareDate.
     * Strings passed between the date helpers must match this pattern.
     */
    var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Parses with a local formatter and adds days to DAY_OF_YEAR, which rolls over into the next
     * year when needed; a negative count moves backwards. The result is formatted in the same
     * pattern.
     */
    fun getCalculatedDate(date: String?, days: Int): String? {
        val cal = Calendar.getInstance()
        val s = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        cal.time = s.parse(date)
        cal.add(Calendar.DAY_OF_YEAR, days)
        var newDate: String? = null
        try {
            newDate = s.format(cal.time)
        } catch (ex: ParseException) {
            Timber.d("Error in Parsing Date : ${ex.message}")
        }

        return newDate
    }

    /**
     * Seconds are scaled to milliseconds and formatted in the device's default time zone. For
     * example, 86400 gives one day after the epoch in local time.
     */
    fun epochToDateString(epochSeconds: Long): String {
        val date = Date(epochSeconds * 1000L)
        val sdf = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.US
        )
        return sdf.format(date)
    }

    /**
     * The result is the current moment plus the given days, in dateFormat's pattern, with the time
     * of day kept.
     */
    fun getIncrementedDaysCurrentDateTimeString(incrementTrialDays: Int): String {
        val now = Calendar.getInstance()
        now.add(Calendar.DATE, incrementTrialDays)
        return dateFormat.format(now.time).toString()
    }

    /**
     * Steps the date forward by days until it is no longer before now, and returns the input
     * unchanged if it already is not. With a date 10 days ago and days=7, one step gives 3 days
     * ago and a second gives 4 days ahead, which is returned. A past date needs a positive days,
     * or the loop never ends.
     */
    fun compareAndCalculateDate(subscriptionDate: String?, days: Int): String? {
        var returnDate = subscriptionDate
        while (compareDate(returnDate))
            returnDate = getCalculatedDate(returnDate, days)
        return returnDate
    }

    /**
     * Returns true only when the date is strictly earlier than the current moment.
     */
    fun compareDate(subscriptionDate: String?): Boolean {
        return dateFormat.parse(subscriptionDate).compareTo(currentDateTime) < 0
    }

    /**
     * A new Date is taken on each read, so every comparison uses the current clock.
     */
    private val currentDateTime: Date
        get() = Calendar.getInstance().time
}
