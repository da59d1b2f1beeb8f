/*
 * Checks the screen that shows a page by URL. It is opened with or without an int extra "type",
 * and the tests read its toolbar title, the last URL its WebView loaded and the latest toast.
 */
package com.quatetia.journal.appearance

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.ui.aboutTermsPrivacy.DisplayDataByUrlActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AboutPagesTest : AppTest() {

    /**
     * A null type leaves the "type" extra out altogether rather than putting a null, and setup()
     * takes the screen through creation up to resumed.
     */
    private fun open(type: Int?) = Robolectric.buildActivity(DisplayDataByUrlActivity::class.java,
        Intent(app, DisplayDataByUrlActivity::class.java).apply { type?.let { putExtra("type", it) } }).setup().get()

    @Test
    fun pageOfTheGivenTypeIsShown() {
        val privacy = open(557)
        assertEquals(privacy.getString(R.string.privacy_policy), privacy.findViewById<TextView>(R.id.base_toolbar_title).text)
        assertEquals("https://privacy.example/privacy-policy/", shadowOf(privacy.findViewById<WebView>(R.id.wv_common)).lastLoadedUrl)
    }

    @Test
    fun noTypeShowsTheErrorToast() {
        // Without the extra the screen is expected to toast and never load a page, so the WebView
        // shadow's last loaded URL stays null.
        val screen = open(null)
        assertEquals("Error!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen.findViewById<WebView>(R.id.wv_common)).lastLoadedUrl)
    }
}
