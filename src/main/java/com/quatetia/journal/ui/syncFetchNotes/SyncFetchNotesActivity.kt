/*
 * Offers a choice between fetching and syncing, and opens the notes selection list with a "type"
 * extra that carries the choice. onCreate hides the bottom navigation and routes both buttons and
 * the toolbar back icon to the one onClick handler. It then shows the toolbar with the
 * sync-and-fetch title and the done action hidden.
 */
package com.quatetia.journal.ui.syncFetchNotes

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.ui.selectionNotes.NotesSelectionListActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.makeGone

class SyncFetchNotesActivity : BaseActivity(), View.OnClickListener {
    override fun getLayout(): Int {
        return R.layout.activity_sync_data
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomNavigation()
        setListeners()
        setToolbar()
    }

    override fun onClick(v: View?) {
        // The clicked view is matched by identity against a fresh findViewById lookup for each id,
        // so a view not listed here falls through with no action.
        when (v) {
            findViewById<AppCompatButton>(R.id.btn_fetch_data) -> {
                val intent = Intent(this, NotesSelectionListActivity::class.java)
                // Both buttons open the same screen and differ only in this "type" value.
                intent.putExtra("type", Constants.TYPE_FETCH_DATA)
                startActivity(intent)
            }

            findViewById<AppCompatButton>(R.id.btn_sync_data) -> {
                val intent = Intent(this, NotesSelectionListActivity::class.java)
                intent.putExtra("type", Constants.TYPE_SYNC_DATA)
                startActivity(intent)
            }

            findViewById<AppCompatImageView>(R.id.base_back) -> {
                // The toolbar back icon acts like the system Back action.
                onBackPressed()
            }
        }
    }

    private fun setToolbar() {
        showToobar()
        val title = findViewById<AppCompatTextView>(R.id.base_toolbar_title)
        title.text = getString(R.string.sync_and_fetch)
        val done = findViewById<AppCompatTextView>(R.id.base_toolbar_done)
        done.makeGone()
    }

    private fun setListeners() {
        findViewById<AppCompatButton>(R.id.btn_fetch_data).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_sync_data).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.base_back).setOnClickListener(this)
    }
}
