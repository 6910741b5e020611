/*
 * A periodic alarm that kicks PayService with ACTION_SYNC, so queued SMS go out even if the
 * service was stopped by the system.
 */
package com.prinetec.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object SyncScheduler {
    private const val INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES

    fun schedule(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            android.os.SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pending(ctx))
    }

    fun cancel(ctx: Context) {
        ctx.getSystemService(AlarmManager::class.java)?.cancel(pending(ctx))
    }

    private fun pending(ctx: Context): PendingIntent {
        val i = Intent(ctx, PayService::class.java).setAction(PayService.ACTION_SYNC)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        return if (Build.VERSION.SDK_INT >= 26) PendingIntent.getForegroundService(ctx, 7, i, flags)
        else PendingIntent.getService(ctx, 7, i, flags)
    }
}
