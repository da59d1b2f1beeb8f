/*
 * Records one voice clip from the microphone into a newly created file in the app's music folder,
 * then returns its path and shown duration to the caller. onCreate creates the file, starts a
 * once-per-second timer that shows mm:ss, and builds an AudioRecorder on that path. The first tap
 * on the record button starts recording and a 40 ms amplitude loop that feeds graphView. A second
 * tap stops both and disables the button, so one screen records at most one clip. Done stops any
 * running recording and returns the path and time text as RESULT_OK, or shows a hint if nothing
 * was started.
 */
package com.quatetia.journal.ui.note.audio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.View

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.showToast

import kotlinx.android.synthetic.main.activity_audio_record.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AudioRecordActivity : BaseActivity(), View.OnClickListener {
    /**
     * Delay in milliseconds between amplitude samples, so about 25 samples a second.
     */
    val REPEAT_INTERVAL = 40
    private lateinit var audioRecorder: AudioRecorder
    /**
     * Absolute path set by createAudioFile and returned under EXTRA_RECORD_AUDIO.
     */
    private var currentAudioPath: String = ""
    private var currentRecordTime: String = ""
    private var handler: Handler? = null
    /**
     * Elapsed recording seconds, counted by runTimer only while running is true.
     */
    private var seconds = 0
    /**
     * True from a successful start until a stop; it drives the timer count and the stop in
     * onDestroy.
     */
    private var running = false
    /**
     * Once true, the next tap on the record button stops instead of starting.
     */
    private var isStop = false
    /**
     * Keeps the updateVisualizer loop re-posting itself; clearing it ends the loop at its next
     * run.
     */
    private var isRecording: Boolean = false
    /**
     * Stays true after a successful start (it is cleared again on failure); Done returns a result
     * only when it is true.
     */
    private var startRecord = false

    companion object {
        const val EXTRA_RECORD_AUDIO = "audio"
        const val EXTRA_RECORD_AUDIO_TIME = "audio_time"
    }

    override fun getLayout(): Int = R.layout.activity_audio_record

    override fun isToolbarRequired() = true

    override fun setToolbarTitle(): String = getString(R.string.record_audio)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomNavigation()
        setListeners()
        try {
            createAudioFile()
        } catch (e: IOException) {
            e.printStackTrace()
            // Nothing can be recorded without the file, so the screen closes with no result.
            showToast("Failed to record!!")
            finish()
        }
        runTimer()
        audioRecorder = AudioRecorder(currentAudioPath)
        handler = Handler()
    }

    override fun onDestroy() {
        // A recording still running when the screen goes frees the microphone.
        if (running) audioRecorder.stop()
        // Dropping the pending callback keeps the amplitude loop from touching the view after the
        // screen is gone.
        handler?.removeCallbacks(updateVisualizer)
        audioRecorder.clearMediaPlayer()
        super.onDestroy()
    }

    private fun setListeners() = tv_record_voice.setOnClickListener(this)

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_record_voice -> {
                startRecord = true
                if (!isStop) {
                    isRecording = true
                    showToast("Start Recording.")
                    if (!audioRecorder.start()) {
                        // Nothing is recorded: no time counts and Done returns no file.
                        startRecord = false
                        isRecording = false
                        showToast("Failed to record!!")
                        return
                    }
                    tv_record_voice.text = getString(R.string.stop_recording)
                    running = true
                    isStop = true
                    handler?.post(updateVisualizer)
                } else {
                    // A stop tap is handled only while running; after it, the disabled button
                    // takes no more taps.
                    if (running) {
                        isRecording = false
                        showToast("Stopped Recording.")
                        audioRecorder.stop()
                        tv_record_voice.isEnabled = false
                        handler?.removeCallbacks(updateVisualizer)
                        tv_record_voice.setBackgroundColor(resources.getColor(R.color.greyTransparent))
                    }
                    running = false
                }
                tv_record_voice.preventTwoClick()
            }
        }
    }

    override fun onDoneClick() {
        if (startRecord) {
            if (running) {
                isRecording = false
                showToast("Stopped Recording.")
                audioRecorder.stop()
                tv_record_voice.isEnabled = false
                handler?.removeCallbacks(updateVisualizer)
                tv_record_voice.setBackgroundColor(resources.getColor(R.color.greyTransparent))
            }
            running = false
            // The duration is taken from the timer text, so it is mm:ss, for example 02:05 after
            // 125 seconds.
            currentRecordTime = tv_record_time.text.toString()
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(EXTRA_RECORD_AUDIO, currentAudioPath)
                putExtra(EXTRA_RECORD_AUDIO_TIME, currentRecordTime)
            })
            super.onDoneClick()
        } else showToast("Please record audio first.")
    }

    @Throws(IOException::class)
    private fun createAudioFile(): File {
        val name: String? = intent.getStringExtra("noteName")
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // createTempFile puts random characters between prefix and suffix, so two notes with the
        // same name in the same second still get distinct files, and the file exists empty on disk
        // before recording starts.
        val audio = File.createTempFile(name + ">" + timeStamp, ".mp3", getExternalFilesDir(Environment.DIRECTORY_MUSIC))
        currentAudioPath = audio.absolutePath
        return audio
    }

    private var updateVisualizer: Runnable = object : Runnable {
        override fun run() {
            if (isRecording) {
                try {
                    // getMaxAmplitude gives the peak since its previous call, so each sample
                    // covers only the last 40 ms interval.
                    val amplitude = audioRecorder.recorder.maxAmplitude.toFloat()
                    graphView?.addAmplitude(amplitude)
                    graphView?.invalidate()
                    handler!!.postDelayed(this, REPEAT_INTERVAL.toLong())
                } catch (e: Exception) {
                    showToast("Failed to record!!")
                }
            }
        }
    }

    private fun runTimer() {
        val handler = Handler()
        handler.post(object : Runnable {
            override fun run() {
                // Hours are dropped: 3725 seconds gives 3725 % 3600 = 125, shown as 02:05.
                val minutes = seconds % 3600 / 60
                val secs = seconds % 60
                val time = String.format(Locale.getDefault(), "%02d:%02d", minutes, secs)
                tv_record_time.text = time
                // The text refreshes even when not running, so it keeps showing the final time
                // after a stop.
                if (running) seconds++
                // Stops once the activity is destroyed.
                if (!isDestroyed) handler.postDelayed(this, 1000)
            }
        })
    }
}
