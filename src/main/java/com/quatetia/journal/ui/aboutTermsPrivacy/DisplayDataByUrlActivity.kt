/*
 * Shows a web page chosen by a type number in the launching intent: the type sets the toolbar
 * title and the address, and a web view with JavaScript enabled then loads it.
 */
package com.quatetia.journal.ui.aboutTermsPrivacy

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.AppCompatTextView

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.showToast

class DisplayDataByUrlActivity : BaseActivity(){
    /**
     * Zero means no type was sent, since that is the default given to getIntExtra.
     */
    private var screenType = 0
    private var currentUrl : String? = null

    override fun getLayout(): Int {
        return R.layout.activity_about_terms_privacy
    }

    //region OnCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomNavigation()
        showToobar()
        // Must run before setWebView because it sets currentUrl; in the other order the web view
        // would load nothing.
        checkIntentType()
        setWebView()
    }
    //endregion

    private fun setWebView() {
        val webView = findViewById<WebView>(R.id.wv_common)
        webView.settings.javaScriptEnabled = true
        // Null when the type was missing or matched no case, which leaves the view blank.
        currentUrl?.let{
            webView.loadUrl(it)
        }
        webView.webViewClient = WebViewClient()
    }

    private fun checkIntentType() {
        intent?.let {
            // The extra key is the text of the type string resource, so the sender must use that
            // same resource.
            screenType = it.getIntExtra(getString(R.string.type), 0)
        }
        if (screenType != 0){
            // A nonzero type outside the three constants matches no branch, leaving the title
            // unchanged and currentUrl null.
            when(screenType){
                //Terms of use
                Constants.TYPE_TERMS_OF_USE -> {
                    findViewById<AppCompatTextView>(R.id.base_toolbar_title).text = getString(R.string.terms_of_use)
                    currentUrl = "https://terms.example/"
                }
                //About us
                Constants.TYPE_ABOUT_US -> {
                    findViewById<AppCompatTextView>(R.id.base_toolbar_title).text = getString(R.string.about_us)
                    currentUrl = "https://terms.example/"
                }
                //Privacy policy
                Constants.TYPE_PRIVACY_POLICY -> {
                    findViewById<AppCompatTextView>(R.id.base_toolbar_title).text = getString(R.string.privacy_policy)
                    currentUrl = "https://privacy.example/privacy-policy/"
                }
            }
        }else{
            showToast(this, "Error!")
        }
    }
}
