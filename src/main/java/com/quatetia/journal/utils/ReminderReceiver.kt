/*
 * Shows a notification through NotificationHelper with the intent's "description" extra as its
 * message; if that extra is missing, the !! throws before anything is shown.
 */
package com.quatetia.journal.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quatetia.journal.utils.helper.NotificationHelper

class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val notificationHelper = NotificationHelper()
        // first parameter is left at its default value
        notificationHelper.showNotification(message = intent?.getStringExtra("description")!!)
    }
}
