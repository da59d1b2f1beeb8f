/*
 * Wraps one MediaRecorder that records the microphone as AMR narrow-band in a 3GP container to the
 * given path, plus one MediaPlayer for playing a file back. start sets up and starts the recorder
 * and reports failure as false. stop stops and releases the recorder, so one instance records only
 * once. pause and restart act on the player, not the recorder, and clearMediaPlayer releases the
 * player and drops it.
 */
package com.quatetia.journal.ui.note.audio

import android.media.MediaPlayer
import android.media.MediaRecorder

class AudioRecorder(var path: String) {
    val recorder: MediaRecorder = MediaRecorder()
    var mp: MediaPlayer? = MediaPlayer()

    /**
     * Returns false when the recorder can't be set up or started, for example while the
     * microphone is busy.
     */
    fun start(): Boolean {
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            recorder.setOutputFile(path)
            recorder.prepare()
            recorder.start()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun pause() {
        mp?.pause()
    }

    fun restart() {
        mp?.start()
    }

    fun stop() {
        try {
            recorder.stop()
            recorder.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun playRecording(path: String) {
        if (!mp?.isPlaying!!)
            try {
                mp?.setDataSource(path)
                mp?.prepare()
                mp?.start()
                mp?.setVolume(10f, 10f)
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }

    fun clearMediaPlayer() {
        mp?.stop()
        mp?.release()
        mp = null
    }

    /**
     * Peak amplitude since the previous read, taken straight from the recorder.
     */
    val maxAmp: Int
        get() = recorder.maxAmplitude
}
