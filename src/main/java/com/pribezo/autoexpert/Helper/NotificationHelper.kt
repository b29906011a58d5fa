/*
 * Posts a notification with a title and message that opens SplashActivity when tapped.
 * createNotification builds a Notification.Builder, using the channel-aware constructor on Android
 * O and later. On those versions it also registers the high-importance "Intimation" channel with a
 * red light and vibration before posting. Each call overwrites the builder and manager fields and
 * reuses notification id 0, so a new notification replaces the one already shown.
 */
package com.pribezo.autoexpert.Helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.activities.SplashActivity

class NotificationHelper(private val mContext: Context) {
    private var mNotificationManager: NotificationManager? = null
    private var notificationBuilder: Notification.Builder? = null
    private val NOTIFICATION_CHANNEL_ID =
        "10001" // The id of the channel. Must be unique per package. The value may be truncated if it's too long.

    fun createNotification(title: String, message: String) {
        val notificationIntent = Intent(mContext, SplashActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent and updates it on
        // each call.
        val intent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(mContext, NOTIFICATION_CHANNEL_ID)
        } else {
            Notification.Builder(mContext)
        }
        notificationBuilder!!
            .setSmallIcon(R.mipmap.ic_launcher)
        notificationBuilder!!
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(false)
            .setContentIntent(intent)
        mNotificationManager =
            mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Intimation",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            // Values alternate between wait and vibrate in milliseconds: wait 100, vibrate 200,
            // wait 300, and so on.
            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            assert(mNotificationManager != null)
            notificationBuilder!!.setChannelId(NOTIFICATION_CHANNEL_ID)
            // Once a channel with this id exists, later calls do not change its light or vibration
            // settings.
            mNotificationManager!!.createNotificationChannel(notificationChannel)
        }
        assert(mNotificationManager != null)
        // The fixed id 0 means each call replaces the previous notification instead of adding
        // another.
        mNotificationManager!!.notify(0, notificationBuilder!!.build())
    }
}
