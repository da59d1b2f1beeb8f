// Stand-in for ExoPlayer 2.x's PlayerView (com.google.android.exoplayer2.ui, not served): a surface that
// the player draws video on; audio needs none.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), SurfaceHolder.Callback {

    private val surfaceView = SurfaceView(context)

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surfaceView.holder.addCallback(this)
    }

    var player: ExoPlayer? = null
        set(value) {
            (field as? SimpleExoPlayer)?.setVideoSurfaceHolder(null)
            field = value
            // A surface that is not created yet is handed over in surfaceCreated.
            if (surfaceView.holder.surface?.isValid == true)
                (value as? SimpleExoPlayer)?.setVideoSurfaceHolder(surfaceView.holder)
        }

    override fun surfaceCreated(holder: SurfaceHolder) {
        (player as? SimpleExoPlayer)?.setVideoSurfaceHolder(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        (player as? SimpleExoPlayer)?.setVideoSurfaceHolder(null)
    }
}
