/*
 * Pushes queued SMS to the server one by one and records each answer. Stops at the first network,
 * server (5xx) or auth (401/403) failure; any other refusal marks only that SMS failed.
 */
package com.prinetec.app

import android.content.Context
import java.io.IOException

data class SyncResult(val sent: Int, val matched: Int, val stoppedBy: String?)

object SyncManager {
    @Synchronized
    fun flush(ctx: Context): SyncResult {
        val store = SmsStore.get(ctx)
        val api = Api(ctx)
        var sent = 0; var matched = 0
        for (e in store.queued()) {
            try {
                val res = api.pushSms(e.sender, e.body, e.receivedAt)
                val ok = res.optBoolean("matched")
                store.setState(e.id, if (ok) "matched" else "sent", res.optString("message").ifBlank { null })
                sent++
                if (ok) matched++
            } catch (x: ApiException) {
                when {
                    x.status == 401 || x.status == 403 -> {
                        Prefs(ctx).syncIssue = Api.friendly(x)
                        return SyncResult(sent, matched, "auth")
                    }
                    x.status >= 500 -> return SyncResult(sent, matched, "server")
                    else -> store.setState(e.id, "failed", Api.friendly(x))
                }
            } catch (x: IOException) {
                return SyncResult(sent, matched, "network")
            }
        }
        Prefs(ctx).lastSync = System.currentTimeMillis()
        return SyncResult(sent, matched, null)
    }
}
