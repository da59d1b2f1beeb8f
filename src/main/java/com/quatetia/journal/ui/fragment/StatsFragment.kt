/*
 * Builds a statistics screen for the month of a picked date from the notes in NotesViewModel: a
 * line chart of daily average mood percentage, per-mood counts with circular progress rings, and a
 * Monday-to-Sunday bar chart for the week holding the picked day. Each time the notes LiveData
 * emits, the list is copied into noteList and all three renderers run again. The same three also
 * run when the date picker reports a new date. The renderers share pickerDate, but each has its
 * own Calendar that it first sets to pickerDate and then reuses as scratch for note dates. Each
 * section can be captured to a JPEG file and handed to a share chooser.
 */
package com.quatetia.journal.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseApp
import com.quatetia.journal.base.BaseFragment
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.ui.QuotesCategory.QuotesCategoryActivity
import com.quatetia.journal.ui.achievements.AchievementsActivity
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.note.NoteDetailAdapter
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.DatePicker
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.invisible
import com.quatetia.journal.utils.setIcon
import com.quatetia.journal.utils.setMoodTopIcon
import com.quatetia.journal.utils.show
import com.quatetia.journal.viewModel.NotesViewModel
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.Utils
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Implements the DatePicker callback so the picker opened in setListeners can report the chosen
 * date back to this fragment.
 */
class StatsFragment : BaseFragment(), DatePicker.OnDateTimePickerClickListener {
    /**
     * The fragment's copy of every note from the view model, refilled on each emission; each
     * renderer filters it to the picked month itself.
     */
    private var noteList = arrayListOf<Note>()
    /**
     * Per-mood counters; moodCount sets them to zero at the start of each run, so they only hold
     * the latest month's totals.
     */
    private var happy: Int = 0
    private var sad: Int = 0
    private var sleepy: Int = 0
    private var angry: Int = 0
    private var crying: Int = 0
    private lateinit var viewModel: NotesViewModel
    /**
     * Written by averageDailyCount and read by getDataSet; cleared at the start of each
     * averageDailyCount so bars from an earlier week do not remain.
     */
    private val barEntries = ArrayList<BarEntry>()
    /**
     * One Calendar per renderer (line chart, counts, weekly bars); each is set from pickerDate and
     * then overwritten with note dates while it loops.
     */
    private val calendarPicker = Calendar.getInstance()
    private val calendarCountPicker = Calendar.getInstance()
    private val calendarAveragePicker = Calendar.getInstance()
    /**
     * The picked date as a string in Constants.format; it starts as today, is replaced only in
     * onDateTimeOkClick, and is parsed again by every renderer.
     */
    private var pickerDate = Constants.format.format(calendarPicker.time)



    /**
     * The application context is available when the fragment is constructed, before it is
     * attached, so the colour fields below can be initialised from it.
     */
    private val appContext = BaseApp.context

    /**
     * Resource defaults; getColors replaces all five in onViewCreated with the colours chosen in
     * MainActivity.
     */
    private var happyProgressColor = ContextCompat.getColor(appContext, R.color.happyProgressColor)
    private var sadProgressColor = ContextCompat.getColor(appContext, R.color.sadProgressColor)
    private var sleepProgressColor = ContextCompat.getColor(appContext, R.color.sleepProgressColor)
    private var angryProgressColor = ContextCompat.getColor(appContext, R.color.angryProgressColor)
    private var cryingProgressColor =
        ContextCompat.getColor(appContext, R.color.sleepProgressColor)

    /**
     * Only inflates the layout; attachToRoot is false because the fragment manager adds the view
     * to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_stats, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so the view model lives as long as the fragment does.
        viewModel = ViewModelProvider(this).get(NotesViewModel::class.java)
        // Registers the notes observer; its callback draws the monthly line chart, which is not
        // drawn anywhere else at startup.
        setUpViewModel()
        // Must run before moodCount and averageDailyCount so the rings and bars they colour use
        // the activity's colours and not the resource defaults.
        getColors()

        achievement()
        // With noteList still empty, these first calls show the no-data states until the observer
        // delivers notes.
        moodCount()
        averageDailyCount()
        setListeners()
        // Puts the month and year of the initial pickerDate on the picker button.
        setPickerText(pickerDate)
        view.findViewById<AppCompatTextView>(R.id.stats_toolbar_done).setOnClickListener {
            openActivity(QuotesCategoryActivity::class.java)
        }

        // Tints the mood icons of all three sections, using the same slot order as getColors: one
        // happy, two sad, three sleepy, four angry, five crying.
        setMoodsInImg()
    }

    /**
     * Converts the five colour names kept by MainActivity into colour ints. The cast means this
     * fragment only works when hosted by MainActivity.
     */
    private fun getColors() {
        happyProgressColor = getColorFromList((activity as MainActivity).colorOneName)
        sadProgressColor = getColorFromList((activity as MainActivity).colorTwoName)
        sleepProgressColor = getColorFromList((activity as MainActivity).colorThreeName)
        angryProgressColor = getColorFromList((activity as MainActivity).colorFourName)
        cryingProgressColor = getColorFromList((activity as MainActivity).colorFiveName)

    }



    /**
     * Looks up a colour by name; a name not in the table falls through and yields white. Some
     * names map to the same value.
     */
    private fun getColorFromList(colorName: String):Int {
        when (colorName) {
            "mediumSky" -> return Color.parseColor("#0587DC")
            "skyBlue" -> return Color.parseColor("#32CAE9")
            "darkSkyBlu" -> return Color.parseColor("#427FE8")
            "mediumPink" -> return Color.parseColor("#E06C78")
            "accent" -> return Color.parseColor("#8E66E0")
            "colorPrimary" -> return Color.parseColor("#8E66E0")
            "darkRoyalBlue" -> return Color.parseColor("#384E78")
            "parrotGreen" -> return Color.parseColor("#4cb050")
            "mehndi" -> return Color.parseColor("#128E50")
            "orange" -> return Color.parseColor("#F37735")
            "lightSkyBlue" -> return Color.parseColor("#16b0f6")
            "brightMehndi" -> return Color.parseColor("#7BC043")
            "yellow" -> return Color.parseColor("#FFC425")
            "pinkCircle" -> return Color.parseColor("#E06666")
            "lightBrown" -> return Color.parseColor("#B37D4E")
            "prussianBlue" -> return Color.parseColor("#286DA8")
            "blue" -> return Color.parseColor("#1A95E7")
            "move" -> return Color.parseColor("#5B2B3F")
            "skin" -> return Color.parseColor("#e09066")
            "quantum_brown" -> return Color.parseColor("#795548")
            "green" -> return Color.parseColor("#128F23")
            "dullPrussianBlue" -> return Color.parseColor("#438496")
            "yellowCircle" -> return Color.parseColor("#F1BC53")
            "redCircle" -> return Color.parseColor("#E09066")
            "lightPink" -> return Color.parseColor("#FA9284")
            "seagreen" -> return Color.parseColor("#C4E066")
            "shallowPink" -> return Color.parseColor("#E06677")
            "dullParrotGreen" -> return Color.parseColor("#43966F")
            "mustard" -> return Color.parseColor("#E0CC66")
            "beetRoot" -> return Color.parseColor("#D11141")
            "greenCircle" -> return Color.parseColor("#4CD964")
            "darkSeaGreen" -> return Color.parseColor("#43966F")
            "brightRed" -> return Color.parseColor("#FF2D26")
            "blueGreen" -> return Color.parseColor("#11bcd5")
            "dullRed" -> return Color.parseColor("#EE4035")
            "navyBlue" -> return Color.parseColor("#3f51b5")
            "dullPink" -> return Color.parseColor("#E06698")

        }
        return Color.WHITE
    }


    /**
     * Each mood icon in the line-chart legend, the count section and the bar legend gets the
     * activity colour of its slot, so icons match the rings and bars coloured elsewhere.
     */
    private fun setMoodsInImg() {
        requireView().findViewById<AppCompatImageView>(R.id.img_graph_happy)
            .setIcon("happy",(activity as MainActivity).colorOne)
        requireView().findViewById<AppCompatImageView>(R.id.img_graph_sad)
            .setIcon("sad",(activity as MainActivity).colorTwo)
        requireView().findViewById<AppCompatImageView>(R.id.img_graph_sleepy)
            .setIcon("sleepy",(activity as MainActivity).colorThree)
        requireView().findViewById<AppCompatImageView>(R.id.img_graph_angry)
            .setIcon("angry",(activity as MainActivity).colorFour)
        requireView().findViewById<AppCompatImageView>(R.id.img_graph_crying)
            .setIcon("crying",(activity as MainActivity).colorFive)

        requireView().findViewById<AppCompatTextView>(R.id.tv_count_happy)
            .setMoodTopIcon("happy",(activity as MainActivity).colorOne)
        requireView().findViewById<AppCompatTextView>(R.id.tv_count_sad)
            .setMoodTopIcon("sad",(activity as MainActivity).colorTwo)
        requireView().findViewById<AppCompatTextView>(R.id.tv_count_sleepy)
            .setMoodTopIcon("sleepy",(activity as MainActivity).colorThree)
        requireView().findViewById<AppCompatTextView>(R.id.tv_count_angry)
            .setMoodTopIcon("angry",(activity as MainActivity).colorFour)
        requireView().findViewById<AppCompatTextView>(R.id.tv_count_crying)
            .setMoodTopIcon("crying",(activity as MainActivity).colorFive)

        requireView().findViewById<AppCompatImageView>(R.id.img_bar_happy)
            .setIcon("happy",(activity as MainActivity).colorOne)
        requireView().findViewById<AppCompatImageView>(R.id.img_bar_sad)
            .setIcon("sad",(activity as MainActivity).colorTwo)
        requireView().findViewById<AppCompatImageView>(R.id.img_bar_sleep)
            .setIcon("sleepy",(activity as MainActivity).colorThree)
        requireView().findViewById<AppCompatImageView>(R.id.img_bar_angry)
            .setIcon("angry",(activity as MainActivity).colorFour)
        requireView().findViewById<AppCompatImageView>(R.id.img_bar_crying)
            .setIcon("crying",(activity as MainActivity).colorFive)

    }

    /**
     * Wires the three share buttons and the month picker. Each share first writes a JPEG snapshot
     * of one section, then passes its path to the share chooser.
     */
    private fun setListeners() {

        requireView().findViewById<AppCompatTextView>(R.id.tv_share_achievements).setOnClickListener {
            // This button captures the monthly line chart layout.
            shareImage(getScreen(requireView().findViewById(R.id.layout_monthly_chart)))
        }

        requireView().findViewById<AppCompatTextView>(R.id.tv_share_mood_count).setOnClickListener {
            shareImage(getScreen(requireView().findViewById(R.id.layout_mood_count)))
        }

        requireView().findViewById<AppCompatTextView>(R.id.tv_share_average_daily_mood)
            .setOnClickListener {
                shareImage(getScreen(requireView().findViewById(R.id.layout_mood)))
            }

        // Opens the picker preset to the current pickerDate, with this fragment as listener; a
        // confirmed choice arrives in onDateTimeOkClick.
        requireView().findViewById<AppCompatTextView>(R.id.tv_stats_picker).setOnClickListener {
            DatePicker(activity as MainActivity, pickerDate, this)
                .getDateFromPicker()

        }
    }


    /**
     * The observer is tied to viewLifecycleOwner, so callbacks stop once the view is destroyed and
     * requireView below stays valid. Clearing and refilling keeps the same list instance rather
     * than replacing it.
     */
    private fun setUpViewModel() {
        viewModel.getAllNotes().observe(viewLifecycleOwner, { noteList ->
            this.noteList.clear(); this.noteList.addAll(noteList)

            monthlyMoodChart()
            moodCount()
            averageDailyCount()
        })
    }


    /**
     * Sets up the line chart's axes: x spans days 0 to 31, the left axis spans 0 to 101 for the
     * percentages from setData, with labels and lines hidden. It then fills the data through
     * setData.
     */
    private fun monthlyMoodChart() {
        val xAxis = requireView().findViewById<LineChart>(R.id.line_graph).xAxis
        xAxis.axisMaximum = 31f
        xAxis.axisMinimum = 0f
        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)

        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawLimitLinesBehindData(true)

        val leftAxis = requireView().findViewById<LineChart>(R.id.line_graph).axisLeft
        leftAxis.removeAllLimitLines()

        leftAxis.axisMaximum = 101f
        leftAxis.axisMinimum = 0f
        leftAxis.spaceMin = 150f
        leftAxis.spaceMax = 150f
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawLabels(false)
        leftAxis.setDrawZeroLine(false)
        leftAxis.setDrawLimitLinesBehindData(false)

        val rightAxis = requireView().findViewById<LineChart>(R.id.line_graph).axisRight
        // Only the left axis is used, so the right one is switched off entirely.
        rightAxis.isEnabled = false
        requireView().findViewById<LineChart>(R.id.line_graph).setDrawBorders(false)
        // The chart is display-only: touch and pinch zoom are off.
        requireView().findViewById<LineChart>(R.id.line_graph).setTouchEnabled(false)
        requireView().findViewById<LineChart>(R.id.line_graph).setPinchZoom(false)
        requireView().findViewById<LineChart>(R.id.line_graph).description.isEnabled = false
        requireView().findViewById<LineChart>(R.id.line_graph).legend.isEnabled = false
        setData()
    }

    /**
     * Runs in two passes. First it keeps the notes whose created date falls in the picked month
     * and year. Then, for each day number, it averages the mood points of that day's notes into a
     * percentage point.
     */
    private fun setData() {
        val responseNoteList: ArrayList<Note> = ArrayList()
        val values = ArrayList<Entry>()

        // Set to the picked date and read before the loops, because they overwrite calendarPicker
        // with each note's date.
        calendarPicker.time = Constants.format.parse(pickerDate)
        val monthSelected = calendarPicker.get(Calendar.MONTH)
        val yearSelected = calendarPicker.get(Calendar.YEAR)
        for (note in noteList) {
            // The ParsePosition form of parse returns null instead of throwing, so notes with a
            // missing or unparseable date are skipped by continue.
            calendarPicker.time = Constants.format.parse(note.createdDate ?: continue, ParsePosition(0)) ?: continue
            if (monthSelected == calendarPicker.get(Calendar.MONTH) && yearSelected == calendarPicker.get(Calendar.YEAR)) {
                responseNoteList.add(note)
            }
        }



        // For every day number, all month notes are scanned again, so the work grows as days times
        // notes.
        for (i in 0..31) {
            var moodPoints = 0
            var moodEntries = 0
            for (note in responseNoteList) {

                // This one-argument parse throws on bad input, but every note here already parsed
                // successfully in the filter loop above.
                calendarPicker.time = Constants.format.parse(note.createdDate)
                if (i == calendarPicker.get(Calendar.DAY_OF_MONTH)) {

                    // entries of type 7 carry the mood
                    val list = note.noteDetail?.filter {
                        it.type == NoteDetailAdapter.TYPE_MOOD
                    }
                    if (list?.size != 0) {
                        // Each note that has a mood entry adds one entry here, and only its first
                        // mood entry adds points.
                        moodEntries += 1
                        list?.get(0)?.moodPoint?.let { moodPoints += it }
                    }
                }
            }

            // Days with no points get no entry at all, so the line jumps over them rather than
            // dropping to zero.
            if (moodPoints != 0) {

                // each entry can score at most 25 points
                val maxPoints = moodEntries * 25

                // Example: two notes on day 5 scoring 20 and 15 give 35 / (2 × 25) × 100 = 70.
                val moodPercent = ((moodPoints.toDouble().div(maxPoints.toDouble())).times(100))
                Timber.d("valueT$moodPoints")
                Timber.d("valueT$maxPoints")
                Timber.d("valueT$moodPercent")
                values.add(Entry(i.toFloat(), moodPercent.toFloat()))
            }

        }


        // The data set is built only when there are at least two points; with one point or none,
        // the empty state below is shown instead.
        if (values.size > 1) {
            val set1 = LineDataSet(values, "")
            set1.setDrawIcons(false)
            set1.color =
                resources.getColor((activity as MainActivity).currentColor)
            set1.setCircleColor(
                resources.getColor((activity as MainActivity).currentColor)
            )
            set1.lineWidth = 1f
            set1.circleRadius = 6f
            set1.setDrawCircleHole(false)
            set1.valueTextSize = 0f

            set1.setDrawFilled(true)
            set1.formLineWidth = 1f
            set1.formSize = 15f
            // API 18 and above fill the area under the line with the graph_bg drawable; older
            // versions use a flat dark grey.
            if (Utils.getSDKInt() >= 18) {
                val drawable =
                    activity?.applicationContext?.let { ContextCompat.getDrawable(it, R.drawable.graph_bg) }
                set1.fillDrawable = drawable
            } else {
                set1.fillColor = Color.DKGRAY
            }
            val dataSets = ArrayList<ILineDataSet>()
            dataSets.add(set1)
            val data = LineData(dataSets)
            requireView().findViewById<LineChart>(R.id.line_graph).data = data
            requireView().findViewById<LineChart>(R.id.line_graph).invalidate()
        }


        //no list
        if (values.size > 1) {
            // Same more-than-one test as above, so the chart is shown only when it was just given
            // fresh data.
            requireView().findViewById<AppCompatTextView>(R.id.tv_no_list_monthly).hide()
            requireView().findViewById<LineChart>(R.id.line_graph).show()
            requireView().findViewById<HorizontalScrollView>(R.id.hs_state).show()
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_no_list_monthly).show()
            requireView().findViewById<LineChart>(R.id.line_graph).invisible()
            requireView().findViewById<HorizontalScrollView>(R.id.hs_state).invisible()
        }

    }

    /**
     * Only wires the "view all" link to the achievements screen.
     */
    private fun achievement() {
        requireView().findViewById<AppCompatTextView>(R.id.tv_view_all).setOnClickListener {

            openActivity(AchievementsActivity::class.java)
        }
    }

    /**
     * Counts the mood entries of the picked month's notes by mood name, then shows each count, the
     * total, and each mood's share as a ring.
     */
    private fun moodCount() {
        happy = 0
        sad = 0
        sleepy = 0
        angry = 0
        crying = 0
        // Set to the picked date and read before the loop, which reuses calendarCountPicker as
        // scratch.
        calendarCountPicker.time = Constants.format.parse(pickerDate)
        val monthSelected = calendarCountPicker.get(Calendar.MONTH)
        val yearSelected = calendarCountPicker.get(Calendar.YEAR)



        // Same month-and-year filter as in setData, with the same skipping of missing or
        // unparseable dates.
        val filterNote: MutableList<Note> = arrayListOf()
        for (note in noteList) {
            calendarCountPicker.time =
                Constants.format.parse(note.createdDate ?: continue, ParsePosition(0)) ?: continue
            if (monthSelected == calendarCountPicker.get(Calendar.MONTH) && yearSelected == calendarCountPicker.get(Calendar.YEAR)) {
                filterNote.add(note)
            }
        }



        for (note in filterNote) {
            val list = note.noteDetail

            Timber.d("name$list")


            if (list != null) {
                for (items in list) {
                    // Every mood entry in a note is counted, not just the first one as in the
                    // charts. A name outside the five known moods is ignored.
                    if (items.type == NoteDetailAdapter.TYPE_MOOD) {
                        if (items.moodTypeName!= null) {
                            when {
                                items.moodTypeName == "happy" -> {
                                    happy++
                                }
                                items.moodTypeName == "sad" -> {
                                    sad++
                                }
                                items.moodTypeName == "angry" -> {
                                    angry++
                                }
                                items.moodTypeName == "crying" -> {
                                    crying++
                                }
                                items.moodTypeName == "sleepy" -> {
                                    sleepy++
                                }
                            }

                        }

                    }
                }
            }


        }

        val totalCount = happy + sad + angry + sleepy + crying
        requireView().findViewById<AppCompatTextView>(R.id.tv_happy_count).text = happy.toString()
        requireView().findViewById<AppCompatTextView>(R.id.tv_sad_count).text = sad.toString()
        requireView().findViewById<AppCompatTextView>(R.id.tv_sleepy_count).text = sleepy.toString()
        requireView().findViewById<AppCompatTextView>(R.id.tv_angry_count).text = angry.toString()
        requireView().findViewById<AppCompatTextView>(R.id.tv_crying_count).text = crying.toString()

        // Skipped when the total is zero, so there is no division by zero. The rings then keep
        // their earlier values, and chain_group is hidden below. Example: happy 3 and sad 1 give a
        // total of 4, so the happy ring is set to 75 and the sad ring to 25.
        if (totalCount != 0) {
            requireView().findViewById<CircularProgressBar>(R.id.progress_happy)
                .progress = (happy.toDouble().div(totalCount.toDouble())).times(100).toFloat()
            requireView().findViewById<CircularProgressBar>(R.id.progress_sad)
                .progress = (sad.toDouble().div(totalCount.toDouble())).times(100).toFloat()
            requireView().findViewById<CircularProgressBar>(R.id.progress_sleepy)
                .progress = (sleepy.toDouble().div(totalCount.toDouble())).times(100).toFloat()
            requireView().findViewById<CircularProgressBar>(R.id.progress_angry)
                .progress = (angry.toDouble().div(totalCount.toDouble())).times(100).toFloat()
            requireView().findViewById<CircularProgressBar>(R.id.progress_crying)
                .progress = (crying.toDouble().div(totalCount.toDouble())).times(100).toFloat()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_mood_count_total).text =
            totalCount.toString()

        //no list
        if (totalCount > 0) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_no_list_count).hide()

            requireView().findViewById<Group>(R.id.chain_group).show()

        } else {

            requireView().findViewById<AppCompatTextView>(R.id.tv_no_list_count).show()

            requireView().findViewById<Group>(R.id.chain_group).invisible()
        }


        // Ring colours are set again on every run, from the values getColors stored.
        requireView().findViewById<CircularProgressBar>(R.id.progress_happy).progressBarColor = happyProgressColor
        requireView().findViewById<CircularProgressBar>(R.id.progress_sad).progressBarColor = sadProgressColor
        requireView().findViewById<CircularProgressBar>(R.id.progress_sleepy)
            .progressBarColor = sleepProgressColor
        requireView().findViewById<CircularProgressBar>(R.id.progress_angry)
            .progressBarColor = angryProgressColor
        requireView().findViewById<CircularProgressBar>(R.id.progress_crying)
            .progressBarColor = cryingProgressColor
    }

    /**
     * Builds one bar per weekday for the week (Monday to Sunday) that holds the picked day,
     * limited to notes in the picked month. Each bar's height is that day's mood percentage,
     * worked out as in setData.
     */
    private fun averageDailyCount() {
        barEntries.clear()
        val filterNote: MutableList<Note> = arrayListOf()
        // Set to the picked date, and month and day read, before the loops, since they reuse
        // calendarAveragePicker for each note's date.
        calendarAveragePicker.time = Constants.format.parse(pickerDate)
        val monthSelected = calendarAveragePicker.get(Calendar.MONTH)
        val yearSelected = calendarAveragePicker.get(Calendar.YEAR)
        var currentDay = calendarAveragePicker.get(Calendar.DAY_OF_MONTH)
        // Locale.US keeps the day name in English whatever the device language, so it matches the
        // literal names in the when below.
        val currentWeek = calendarAveragePicker.getDisplayName(
            Calendar.DAY_OF_WEEK,
            Calendar.LONG, Locale.US
        )

        for (note in noteList) {
            calendarAveragePicker.time =
                Constants.format.parse(note.createdDate ?: continue, ParsePosition(0)) ?: continue

            if (monthSelected == calendarAveragePicker.get(Calendar.MONTH) && yearSelected == calendarAveragePicker.get(Calendar.YEAR)) {
                filterNote.add(note)
            }
        }


        // Monday-to-Sunday range of the week containing the selected day
        var day = 0
        var dayEnd = 0
        // Example: if the picked day is Wednesday the 15th, day runs from 13 to 19.
        when (currentWeek) {
            "Monday" -> {
                day = currentDay
                dayEnd = currentDay + 6
            }
            "Tuesday" -> {
                day = currentDay - 1
                dayEnd = currentDay + 5
            }
            "Wednesday" -> {
                day = currentDay - 2
                dayEnd = currentDay + 4
            }
            "Thursday" -> {
                day = currentDay - 3
                dayEnd = currentDay + 3
            }
            "Friday" -> {
                day = currentDay - 4
                dayEnd = currentDay + 2
            }
            "Saturday" -> {
                day = currentDay - 5
                dayEnd = currentDay + 1
            }
            "Sunday" -> {
                day = currentDay - 6
                dayEnd = currentDay
            }
        }


        // i is the position in the week, 0 for Monday to 6 for Sunday, and becomes the bar's x
        // value; it lines up with weekNames in getDataSet.
        var i = 0
        while (day <= dayEnd) {
            var moodPoints = 0
            var moodEntries = 0


            for (note in filterNote) {
                calendarAveragePicker.time =
                    Constants.format.parse(note.createdDate)

                if (day == calendarAveragePicker.get(Calendar.DAY_OF_MONTH)) {
                    val list = note.noteDetail?.filter {
                        it.type == NoteDetailAdapter.TYPE_MOOD
                    }
                    if (list?.size != 0) {
                        moodEntries += 1
                        list?.get(0)?.moodPoint?.let { moodPoints += it }
                    }
                }

            }

            // Same formula as the line chart. Example: one note scoring 15 gives 15 / 25 × 100 =
            // 60. Days with no points add no bar.
            if (moodPoints != 0) {
                val moodPercent = (moodPoints.toDouble().div((moodEntries * 25).toDouble())).times(100)
                Timber.d("valueYAxis $moodPercent")
                Timber.d("valueIndex $i")
                barEntries.add(BarEntry(i.toFloat(), moodPercent.toFloat()))
            }
            i++
            day++
        }
        Timber.d("barEntry${barEntries.size}")
        // With no bars at all, the empty message replaces the chart and its legend.
        if (barEntries.size == 0) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_no_list_average).show()
            requireView().findViewById<HorizontalScrollView>(R.id.hs_bar_state).invisible()
            requireView().findViewById<BarChart>(R.id.bar_chart).invisible()
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_no_list_average).hide()
            requireView().findViewById<HorizontalScrollView>(R.id.hs_bar_state).show()
            requireView().findViewById<BarChart>(R.id.bar_chart).show()
        }
        // Runs in both cases, so an empty week still sets an empty data set on the chart.
        getDataSet()
    }

    /**
     * Colours each bar by the mood band its percentage falls in, then sets up the axes and weekday
     * labels and draws the bar chart with animation.
     */
    private fun getDataSet() {
        val valueSet1 = BarDataSet(barEntries, "")
        val greenColor = Color.rgb(0, 155, 0)
        valueSet1.color = greenColor
        valueSet1.valueTextSize = 0f
        // Seven colour slots, one per weekday, start transparent; only the first barEntries.size
        // slots are overwritten below.
        val list = arrayListOf<Int>()
        list.add(Color.TRANSPARENT)
        list.add(Color.TRANSPARENT)
        list.add(Color.TRANSPARENT)
        list.add(Color.TRANSPARENT)
        list.add(Color.TRANSPARENT)
        list.add(Color.TRANSPARENT)
        list.add(Color.TRANSPARENT)

        // bar colour follows the mood band of its percentage
        for (i in barEntries.indices) {
            Timber.d("valuexis${barEntries[i].y}")

            // Bands go up in steps of 20: up to 20 uses the crying colour, up to 40 angry, up to
            // 60 sleepy, up to 80 sad, up to 100 happy. Example: 70 falls in the sad band. A value
            // above 100 matches no band, and its slot stays transparent.
            if (barEntries[i].y <= 20) {
                list[i] = cryingProgressColor

            } else if (barEntries[i].y <= 40) {
                list[i] = angryProgressColor

            } else if (barEntries[i].y <= 60) {
                list[i] = sleepProgressColor

            } else if (barEntries[i].y <= 80) {
                list[i] = sadProgressColor

            } else if (barEntries[i].y <= 100) {
                list[i] = happyProgressColor

            }
        }

        // Copies the seven slots, so the data set always has seven colours whatever the number of
        // bars.
        var colors: IntArray = intArrayOf(list[0], list[1], list[2], list[3], list[4], list[5], list[6])
        valueSet1.colors = colors.toMutableList()

        requireView().findViewById<BarChart>(R.id.bar_chart).axisLeft.axisMinimum =
            0f
        requireView().findViewById<BarChart>(R.id.bar_chart).axisRight.axisMinimum =
            0f

        val xAxis = requireView().findViewById<BarChart>(R.id.bar_chart).xAxis
        // The range -1 to 7 leaves half-empty space on both sides of the bars at 0 to 6.
        xAxis.axisMaximum = 7f
        xAxis.axisMinimum = -1f
        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)
        val weekNames = arrayListOf<String>()
        weekNames.add("Mon")
        weekNames.add("Tue")
        weekNames.add("Wed")
        weekNames.add("Thu")
        weekNames.add("Fri")
        weekNames.add("Sat")
        weekNames.add("Sun")
        // Maps each whole x value to a label by index, so 0 shows Mon and 6 shows Sun.
        xAxis.valueFormatter = IndexAxisValueFormatter(weekNames)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawLimitLinesBehindData(true)

        val leftAxis = requireView().findViewById<BarChart>(R.id.bar_chart).axisLeft
        leftAxis.removeAllLimitLines()
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawLabels(false)

        val rightAxis = requireView().findViewById<BarChart>(R.id.bar_chart).axisRight
        rightAxis.removeAllLimitLines()
        rightAxis.isEnabled = false
        rightAxis.setDrawAxisLine(false)
        rightAxis.setDrawLabels(false)

        val data = BarData(valueSet1)
        // The bar width is in x-axis units, leaving a gap of 0.35 between neighbouring bars.
        data.barWidth = 0.65f
        requireView().findViewById<BarChart>(R.id.bar_chart).data = data
        // Animates both axes for 2000 ms on every render, including re-renders after a date change
        // or new notes.
        requireView().findViewById<BarChart>(R.id.bar_chart).animateXY(2000, 2000)
        requireView().findViewById<BarChart>(R.id.bar_chart).setTouchEnabled(false)
        requireView().findViewById<BarChart>(R.id.bar_chart).setPinchZoom(false)
        requireView().findViewById<BarChart>(R.id.bar_chart).description.isEnabled = false
        requireView().findViewById<BarChart>(R.id.bar_chart).legend.isEnabled = false
        requireView().findViewById<BarChart>(R.id.bar_chart).setFitBars(true)
        requireView().findViewById<BarChart>(R.id.bar_chart).invalidate()
    }

    companion object {
        /**
         * Plain factory; it passes no arguments.
         */
        fun getInstance(): StatsFragment {
            return StatsFragment()
        }
    }

    /**
     * Cancelling keeps the current pickerDate and leaves the screen as it is.
     */
    override fun onDateCancelClick() {

    }

    /**
     * Stores the chosen date, which must be in Constants.format, then redraws the line chart,
     * counts and weekly bars and updates the picker label.
     */
    override fun onDateTimeOkClick(date: String) {
        pickerDate = date
        calendarPicker.time = Constants.format.parse(date)
        calendarCountPicker.time = Constants.format.parse(date)
        calendarAveragePicker.time = Constants.format.parse(date)

        monthlyMoodChart()
        moodCount()
        averageDailyCount()
        setPickerText(date)

    }

    /**
     * Shows the month name in the device language and the year, as "<month>, <year>".
     */
    private fun setPickerText(date: String) {
        val calendarText = Calendar.getInstance()
        calendarText.time = Constants.format.parse(date)
        val month = calendarText.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())

        val year = calendarText.get(Calendar.YEAR)
        requireView().findViewById<AppCompatTextView>(R.id.tv_stats_picker).text =
            "$month" + ", " + "$year"
    }


    /**
     * From Android N on, the file is shared through a FileProvider content Uri, because file Uris
     * passed to other apps are rejected there. The authority, package name plus ".fileprovider",
     * must match the provider declared for the app.
     */
    private fun shareImage(filepath: String) {
        val photoUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(
                BaseApp.context, activity?.packageName + ".fileprovider", File(filepath)
            )
        } else {
            photoUri = Uri.fromFile(File(filepath))
        }
        val intentBuilder =
            ShareCompat.IntentBuilder.from((activity as MainActivity)).setStream(photoUri)
                .setType("text/html")
        // The read-permission flag lets the receiving app open the content Uri.
        val intent =
            intentBuilder.intent.setAction(Intent.ACTION_SEND).setDataAndType(
                photoUri, "image/*"
            ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(intent, "share image")
        startActivity(chooser)

    }


    /**
     * Renders a view into a JPEG file and returns its path. The view is measured at its current
     * width with unlimited height, so the bitmap takes the full content height. If writing fails,
     * the stack trace is printed and the path is still returned.
     */
    private fun getScreen(v: View): String {
        v.measure(
            View.MeasureSpec.makeMeasureSpec(v.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val b =
            Bitmap.createBitmap(v.width, v.measuredHeight, Bitmap.Config.ARGB_8888)

        val c = Canvas(b)
        // JPEG has no alpha channel, so the canvas is filled first to give transparent areas a
        // defined background.
        c.drawColor(ContextCompat.getColor(BaseApp.context, R.color.white))
        v.draw(c)
        val filePath = createImageFile()
        val photoPath = filePath.absolutePath
        try {

            val fos = FileOutputStream(photoPath)
            // Quality 100 is the highest JPEG quality setting.
            b?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            // Also saves a copy of the bitmap to the shared image store, in addition to the file
            // returned.
            MediaStore.Images.Media.insertImage(activity?.contentResolver, b, "Screen", "screen")


        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return photoPath
    }

    /**
     * Creates an empty, uniquely named .jpg in the app's external pictures folder. createTempFile
     * appends a random part, so two captures in the same second do not collide. If that folder is
     * null, Java uses its default temp directory instead.
     */
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val directory = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            "JPEG_${timeStamp}_", ".jpg", directory
        )
        return image
    }


}
