/*
 * Builds and posts local notifications on one fixed channel id. initialNotificationChannel
 * registers that channel and is annotated for Android O and later, where the channel must exist
 * before showNotification posts to it. showNotification wraps the caller's intent in a
 * PendingIntent that fires when the notification is tapped.
 */
package com.brilelia.sspaiandroid.manager

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.brilelia.sspaiandroid.R

object NotificationTool {
    private const val channelId = "brilelia"

    @TargetApi(Build.VERSION_CODES.O)
    fun initialNotificationChannel(context: Context) {
        val channelName = "通知"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelId, channelName, importance)
        channel.shouldShowLights()

        val systemService =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        systemService.createNotificationChannel(channel)
    }

    fun showNotification(
            context: Context,
            title: String,
            content: String,
            target: Intent
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.brilelia_red)
                .setColor(context.resources.getColor(R.color.red))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setTicker(content)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
        // This adds a category to the caller's own Intent object, not to a copy.
        target.addCategory(Intent.CATEGORY_LAUNCHER)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by those of the newest notification.
        val pendingIntent = PendingIntent.getActivity(
                context, 0,
                target, PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(pendingIntent)
        // The id is always 2, so each new notification replaces the previous one instead of
        // stacking.
        nm.notify(2, builder.build())
    }
}
