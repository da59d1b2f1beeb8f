/*
 * Full-screen black dialog that plays one video URI with ExoPlayer. onViewCreated finds the
 * PlayerView, builds a new player in initializePlayer and then starts the media in play, which
 * needs exoPlayer to exist first. The fragment is retained, so exoPlayer survives view rebuilds.
 * onStop pauses it and onDestroy releases it.
 */
package com.quatetia.journal.utils

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import timber.log.Timber

class VideoPlayerDialog(val baseActivity: BaseActivity, private val videoUri: Uri) :
    DialogFragment() {

    private var playerView: PlayerView? = null
    private var exoPlayer: ExoPlayer? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This empty layout is only the dialog's initial content; the player UI comes from the
        // view inflated in onCreateView.
        val dialogLayout = ConstraintLayout(requireContext())
        dialogLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogLayout)
        // The black background and match-parent window size make the dialog cover the whole
        // screen.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_video_player, container, true)
        // Keeps this fragment instance, with its videoUri and exoPlayer fields, across
        // configuration changes while its view is recreated, which is why initializePlayer
        // releases any earlier player.
        retainInstance = true

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playerView = view.findViewById(R.id.ep_video_view)

        initializePlayer()

        Timber.d("videoUri$videoUri")
        play(videoUri)
    }

    private fun initializePlayer() {
        // The kept fragment builds a new view after a rotation: its old player is released first.
        releasePlayer()
        // Default track selection, buffering and renderers are used, and a new player instance is
        // created each time the view is created.
        val trackSelectorDef: TrackSelector = DefaultTrackSelector()

        val loadControl = DefaultLoadControl()
        val renderersFactory = DefaultRenderersFactory(context)
        exoPlayer = ExoPlayerFactory.newSimpleInstance(
            renderersFactory,
            trackSelectorDef,
            loadControl
        )
        // This is the same view already held in playerView, now bound to the new ExoPlayer.
        requireView().findViewById<PlayerView>(R.id.ep_video_view).player = exoPlayer
        // The close button only dismisses; the player itself is released later in onDestroy.
        requireView().findViewById<AppCompatImageView>(R.id.img_close).setOnClickListener {
            dismiss()
        }
    }

    private fun play(uri: Uri) {
        // The user agent is built from the app name and is used by the data source factory for
        // network requests; the same factory also reads local and content URIs.
        val userAgent = Util.getUserAgent(context, context?.getString(R.string.app_name))
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(context, userAgent)
        val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()
        // ExtractorMediaSource handles progressive single-file media, with extractors chosen by
        // the default factory from the stream's container format.
        val mediaSource: MediaSource =
            ExtractorMediaSource.Factory(dataSourceFactory)
                .setExtractorsFactory(extractorsFactory)
                .createMediaSource(uri)
        // If exoPlayer is null, these safe calls do nothing; otherwise playback starts as soon as
        // enough data is buffered.
        exoPlayer?.prepare(mediaSource)
        exoPlayer?.playWhenReady = true
    }

    override fun onStop() {
        // This only pauses; the player is released when the view is rebuilt or in onDestroy.
        exoPlayer?.playWhenReady = false
        super.onStop()
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }
    
    /**
     * Stops playback and frees the player's codecs and buffers; runs both before a new player is
     * built and when the fragment is destroyed.
     */
    private fun releasePlayer() {
        exoPlayer?.stop()
        exoPlayer?.release()
    }

}
