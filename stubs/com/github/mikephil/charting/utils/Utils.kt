// Stand-in for MPAndroidChart's Utils, which no registry serves: only the SDK level query the app calls.
package com.github.mikephil.charting.utils

import android.os.Build

object Utils {
    @JvmStatic
    fun getSDKInt(): Int = Build.VERSION.SDK_INT
}
