/*
 * Receives SMS_RECEIVED, stores payment SMS from PaymentFilter and kicks PayService to send them.
 */
package com.prinetec.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        var stored = false
        // A long SMS arrives in parts; they are joined per sender.
        for ((sender, msgs) in parts.filterNotNull().groupBy { it.originatingAddress.orEmpty() }) {
            val body = msgs.joinToString("") { it.messageBody.orEmpty() }
            val p = PaymentFilter.parse(sender, body) ?: continue
            if (SmsStore.get(context).add(sender, body, msgs.first().timestampMillis, p.amount, p.trx)) stored = true
        }
        if (stored) PayService.kick(context)
    }
}
