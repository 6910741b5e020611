/*
 * Notifications: the ongoing one of PayService and the server's alerts, on two channels.
 */
package com.prinetec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notifier {
    private const val SERVICE = "service"
    private const val ALERTS = "alerts"

    fun serviceNotification(ctx: Context, text: String): Notification {
        channels(ctx)
        return NotificationCompat.Builder(ctx, SERVICE)
            .setSmallIcon(R.drawable.ic_sms)
            .setContentTitle("Surokkha Pay")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openMain(ctx))
            .build()
    }

    fun alert(ctx: Context, id: Long, title: String, text: String) {
        channels(ctx)
        val n = NotificationCompat.Builder(ctx, ALERTS)
            .setSmallIcon(R.drawable.ic_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openMain(ctx))
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(2000 + (id % 100_000).toInt(), n)
        } catch (e: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
    }

    fun cancelAll(ctx: Context) = NotificationManagerCompat.from(ctx).cancelAll()

    private fun openMain(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun channels(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(SERVICE, "সার্ভিস", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(ALERTS, "সতর্কতা", NotificationManager.IMPORTANCE_HIGH))
    }
}
