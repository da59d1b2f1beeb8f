// Stand-in for ExoPlayer 2.x's track selection (com.google.android.exoplayer2.trackselection, not served):
// android.media.MediaPlayer plays the default tracks, so there is nothing to choose.
package com.google.android.exoplayer2.trackselection

interface TrackSelector

class DefaultTrackSelector : TrackSelector
