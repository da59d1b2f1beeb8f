// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2, not served): the player, its factory, the load
// control and the renderers factory, with only the members the app calls. Playback is handed on to
// android.media.MediaPlayer, which decodes and renders the source itself.
package com.google.android.exoplayer2

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.view.SurfaceHolder
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.TrackSelector

interface ExoPlayer {
    var playWhenReady: Boolean
    fun prepare(mediaSource: MediaSource)
    fun stop()
    fun release()
}

interface RenderersFactory

interface LoadControl

/** MediaPlayer buffers by itself: there is nothing to set. */
class DefaultLoadControl : LoadControl

/** Holds the context the platform player is created with. */
class DefaultRenderersFactory(val context: Context?) : RenderersFactory

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(
        renderersFactory: RenderersFactory,
        trackSelector: TrackSelector,
        loadControl: LoadControl
    ): SimpleExoPlayer = SimpleExoPlayer((renderersFactory as DefaultRenderersFactory).context)
}

/** Plays one media source at a time through a MediaPlayer; video goes to the surface a PlayerView gives it. */
class SimpleExoPlayer internal constructor(private val context: Context?) : ExoPlayer {
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var display: SurfaceHolder? = null

    override var playWhenReady = false
        set(value) {
            field = value
            applyPlayWhenReady()
        }

    override fun prepare(mediaSource: MediaSource) {
        release()
        val source = mediaSource as ExtractorMediaSource
        val player = MediaPlayer()
        mediaPlayer = player
        display?.let { player.setDisplay(it) }
        player.setOnPreparedListener {
            prepared = true
            applyPlayWhenReady()
        }
        player.setOnErrorListener { _, what, extra ->
            Log.e(TAG, "playback error $what/$extra for ${source.uri}")
            true
        }
        try {
            player.setDataSource(
                source.dataSourceFactory.context ?: context!!, source.uri,
                mapOf("User-Agent" to source.dataSourceFactory.userAgent)
            )
            player.prepareAsync()
        } catch (e: Exception) {
            Log.e(TAG, "cannot play ${source.uri}", e)
        }
    }

    /** Called by PlayerView when its surface is ready (or gone, with null). */
    internal fun setVideoSurfaceHolder(holder: SurfaceHolder?) {
        display = holder
        mediaPlayer?.setDisplay(holder)
    }

    private fun applyPlayWhenReady() {
        val player = mediaPlayer ?: return
        if (!prepared) return
        if (playWhenReady && !player.isPlaying) player.start()
        else if (!playWhenReady && player.isPlaying) player.pause()
    }

    override fun stop() {
        if (prepared) mediaPlayer?.stop()
        prepared = false
    }

    override fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }

    private companion object {
        const val TAG = "ExoPlayerStandIn"
    }
}
