// Stand-in for ExoPlayer 2.x's extractor factory (com.google.android.exoplayer2.extractor, not served):
// the container is read by android.media.MediaPlayer, so the factory only names the default choice.
package com.google.android.exoplayer2.extractor

interface ExtractorsFactory

class DefaultExtractorsFactory : ExtractorsFactory
