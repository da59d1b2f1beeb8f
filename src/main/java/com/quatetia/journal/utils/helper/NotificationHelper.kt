/*
 * Creates the app's notification channel and posts a reminder notification that opens
 * RemindersActivity when tapped. On Android O and later, setUpNotificationChannel must run before
 * showNotification, because the builder posts to Constants.CHANNEL_ID. Both methods use the
 * application context from BaseApp, so they need no activity.
 */
package com.quatetia.journal.utils.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseApp
import com.quatetia.journal.ui.reminder.RemindersActivity
import com.quatetia.journal.utils.Constants

class NotificationHelper {
    val context = BaseApp.context

    fun setUpNotificationChannel() {
        // Notification channels exist only from Android O, so older versions skip this step
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                Constants.CHANNEL_ID,
                "Journal",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = "Alarm Triggered"
            notificationChannel.setShowBadge(true)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    fun showNotification(
        title: String = "Hello, how are you?",
        message: String = "DefaultMessage"
    ) {

        val intent = Intent(context, RemindersActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent for this target and
        // updates it on each call. FLAG_IMMUTABLE keeps the receiving side from changing it.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        val builder = NotificationCompat.Builder(context, Constants.CHANNEL_ID)
            .apply {
                setContentTitle(title)
                setContentText(message)
                // Auto-cancel removes the notification once the user taps it.
                setAutoCancel(true)
                setContentIntent(pendingIntent)
                setSmallIcon(R.mipmap.ic_round_logo)
                setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.mipmap.ic_round_logo_foreground
                    )
                )
            }
        // Every call uses the same fixed id, so a new notification replaces one from this helper
        // that is still showing instead of adding another.
        NotificationManagerCompat.from(context)
            .notify(Constants.GENERAL_NOTIFICATION, builder.build())
    }
}
