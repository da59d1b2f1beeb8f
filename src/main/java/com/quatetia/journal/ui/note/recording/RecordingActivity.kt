/*
 * Screen that only supplies its layout to the shared base activity.
 */
package com.quatetia.journal.ui.note.recording

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity

class RecordingActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_recording
}
