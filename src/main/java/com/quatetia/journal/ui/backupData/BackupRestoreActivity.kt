/*
 * Screen that sends the user on to NotesSelectionListActivity in backup or restore mode. onCreate
 * hides the bottom navigation, registers this activity as the click handler for three views, then
 * shows the toolbar with its title. onClick compares the clicked view against each of those views:
 * the two buttons open the same selection screen with a different "type" extra, and the back icon
 * goes back.
 */
package com.quatetia.journal.ui.backupData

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

class BackupRestoreActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomNavigation()
        setListeners()
        setToolbar()
    }

    override fun onClick(v: View?) {
        // The base class handles the click first, then the branches below run.
        super.onClick(v)

        // Each branch looks its view up again and compares it by equality, so a click on any other
        // view matches no branch and does nothing.
        when (v) {
            findViewById<AppCompatButton>(R.id.btn_backup_data) -> {

                val intent = Intent(
                    this@BackupRestoreActivity,
                    NotesSelectionListActivity::class.java
                )
                // Backup and restore differ only in the constant stored under this "type" key.
                intent.putExtra("type", Constants.TYPE_BACKUP_DATA)
                startActivity(intent)
            }

            findViewById<AppCompatButton>(R.id.btn_restore_data) -> {

                val intent = Intent(
                    this@BackupRestoreActivity,
                    NotesSelectionListActivity::class.java
                )
                intent.putExtra("type", Constants.TYPE_RESTORE_DATA)
                startActivity(intent)
            }

            findViewById<AppCompatImageView>(R.id.base_back) -> {
                onBackPressed()
            }
        }
    }

    private fun setToolbar() {
        showToobar()
        findViewById<AppCompatTextView>(R.id.base_toolbar_title).text =
            getString(R.string.backup_restore)
        val doneBtn = findViewById<AppCompatTextView>(R.id.base_toolbar_done)
        // This screen has no done action, so that toolbar button is hidden.
        doneBtn.makeGone()
    }

    private fun setListeners() {
        findViewById<AppCompatButton>(R.id.btn_restore_data).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_backup_data).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.base_back).setOnClickListener(this)
    }

    override fun getLayout(): Int {
        return R.layout.activity_backup_restore
    }
}
