/*
 * Back-fills the store from the phone's SMS inbox for a recent window.
 */
package com.prinetec.app

import android.content.Context
import android.provider.Telephony

object InboxScanner {
    /** Stores payment SMS of the last [hours] hours that are not stored yet; returns how many. */
    fun scan(ctx: Context, hours: Int = 48): Int {
        val since = System.currentTimeMillis() - hours * 3_600_000L
        val store = SmsStore.get(ctx)
        var added = 0
        ctx.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
            "${Telephony.Sms.DATE} >= ?", arrayOf(since.toString()), "${Telephony.Sms.DATE} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val sender = c.getString(0).orEmpty()
                val body = c.getString(1).orEmpty()
                val p = PaymentFilter.parse(sender, body) ?: continue
                if (store.add(sender, body, c.getLong(2), p.amount, p.trx)) added++
            }
        }
        return added
    }
}
