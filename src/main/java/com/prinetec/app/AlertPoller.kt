/*
 * Fetches the server's alerts newer than the last one shown and posts them as notifications.
 */
package com.prinetec.app

import android.content.Context

object AlertPoller {
    /** false on failure; an auth error also ends the local session. */
    fun poll(ctx: Context): Boolean {
        val prefs = Prefs(ctx)
        return try {
            val res = Api(ctx).alerts(prefs.lastAlert)
            val items = res.optJSONArray("items")
            if (items != null) for (i in 0 until items.length()) {
                val a = items.optJSONObject(i) ?: continue
                Notifier.alert(ctx, a.optLong("id"), a.optString("title"), a.optString("message"))
            }
            prefs.lastAlert = res.optLong("last", prefs.lastAlert)
            true
        } catch (e: Exception) {
            if (Api.isAuthError(e)) prefs.clearSession()
            false
        }
    }
}
