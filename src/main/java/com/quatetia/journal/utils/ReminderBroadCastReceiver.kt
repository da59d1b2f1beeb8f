/*
 * Posts a reminder notification when the broadcast arrives, using the intent's "description" extra
 * as the text and a tap action that opens MainActivity. The builder and the manager are created
 * only when a context is supplied, so a null context posts nothing.
 */
package com.quatetia.journal.utils

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quatetia.journal.R
import com.quatetia.journal.ui.main.MainActivity

class ReminderBroadCastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates it with this intent.
        val pendingIntent =
            PendingIntent.getActivity(
                Constants.context,
                0,
                Intent(Constants.context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        var notificationManager: NotificationManagerCompat? = null
        val builder = context?.let { NotificationCompat.Builder(it, Constants.CHANNEL_ID) }?.apply {
            setSmallIcon(R.drawable.ic_new_app_icon)
            setContentTitle("Hello, how are you?")
            // When a context is present, the !! throws if the description extra is missing, and
            // nothing is posted.
            setContentText((intent?.getStringExtra("description"))!!)
            setContentIntent(pendingIntent)
            priority = NotificationCompat.PRIORITY_DEFAULT
            // This second setSmallIcon replaces ic_new_app_icon.
            setSmallIcon(R.mipmap.ic_round_logo)
            setLargeIcon(
                BitmapFactory.decodeResource(
                    Constants.context.resources,
                    R.mipmap.ic_round_logo_foreground
                )
            )
        }

        if (context != null) {
            notificationManager = NotificationManagerCompat.from(context)
        }
        val notification = builder?.build()
        if (notification != null && notificationManager != null) {
            // With the fixed id 200, a new reminder replaces one that is still showing.
            notificationManager?.notify(200, notification)
        }
    }
}
