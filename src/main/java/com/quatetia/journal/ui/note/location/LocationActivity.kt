/*
 * Screen that shows activity_location inside the BaseActivity frame.
 */
package com.quatetia.journal.ui.note.location

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity

class LocationActivity : BaseActivity() {
    override fun getLayout(): Int {
        return R.layout.activity_location
    }
}
