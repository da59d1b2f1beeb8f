// Stand-in for ExoPlayer 2.x's media sources (com.google.android.exoplayer2.source, not served):
// a source is the Uri to play and the data source factory that says how to reach it.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

interface MediaSource

class ExtractorMediaSource private constructor(
    val uri: Uri,
    val dataSourceFactory: DefaultDataSourceFactory
) : MediaSource {

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        /** android.media.MediaPlayer reads every container it knows by itself: the choice changes nothing. */
        fun setExtractorsFactory(extractorsFactory: ExtractorsFactory): Factory = this

        fun createMediaSource(uri: Uri): ExtractorMediaSource =
            ExtractorMediaSource(uri, dataSourceFactory as DefaultDataSourceFactory)
    }
}
