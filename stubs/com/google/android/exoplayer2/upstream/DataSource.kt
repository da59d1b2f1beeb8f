// Stand-in for ExoPlayer 2.x's data sources (com.google.android.exoplayer2.upstream, not served): the
// factory holds the context and the user agent that android.media.MediaPlayer opens the Uri with.
package com.google.android.exoplayer2.upstream

import android.content.Context

interface DataSource {
    interface Factory
}

class DefaultDataSourceFactory(val context: Context?, val userAgent: String) : DataSource.Factory
