// Stand-in for ExoPlayer 2.x's Util (com.google.android.exoplayer2.util, not served): the user agent only.
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    /** "<app name>/<version name> (Linux;Android <release>)". */
    @JvmStatic
    fun getUserAgent(context: Context?, applicationName: String?): String {
        val version = try {
            context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName
        } catch (e: Exception) {
            null
        } ?: "?"
        return "$applicationName/$version (Linux;Android ${Build.VERSION.RELEASE})"
    }
}
