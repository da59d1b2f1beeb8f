/*
 * Callback contract for Firebase download results. Each method receives one downloaded list and
 * has an empty default body, so an implementer overrides only the results it cares about.
 */
package com.quatetia.journal.data.firebase

import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.QuoteEntity
import com.quatetia.journal.ui.buyPremium.PurchaseHolder
import com.quatetia.journal.ui.selectionNotes.BackupNotesModel
import com.quatetia.journal.ui.selectionNotes.SelectableNoteModel

import java.util.ArrayList

interface FirebaseDataListener {
    fun onNotesDownloaded(notesList: ArrayList<SelectableNoteModel>) {}
    fun onBackupsDownload(backupList: ArrayList<BackupNotesModel>) {}

    fun onSyncedNotesDownload(allSyncedNotes: ArrayList<Note>) {}
    fun onSyncedQuotesDownload(syncedQuotes: ArrayList<QuoteEntity>) {}
    fun onGetPurchases(purchaseList: ArrayList<PurchaseHolder>) {}

}
