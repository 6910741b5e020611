/*
 * Tells payment SMS from the rest: the provider from the sender (or the body), and for an
 * incoming payment its amount and TrxID.
 */
package com.prinetec.app

object PaymentFilter {

    data class Payment(val provider: String, val amount: Double, val trx: String)

    private val amountRe = Regex("Tk\\.?\\s*:?\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)", RegexOption.IGNORE_CASE)
    private val trxRe = Regex("(?:TrxID|TxnID|TxnId|Trx ID|Txn ID)\\s*[:.]?\\s*([A-Za-z0-9]{6,})", RegexOption.IGNORE_CASE)
    private val incomingRe = Regex("received|cash in", RegexOption.IGNORE_CASE)

    fun provider(sender: String, body: String): String {
        val s = sender.lowercase()
        return when {
            "bkash" in s -> "bkash"
            "nagad" in s -> "nagad"
            "rocket" in s || s == "16216" -> "rocket"
            else -> {
                val b = body.lowercase()
                when {
                    "bkash" in b -> "bkash"
                    "nagad" in b -> "nagad"
                    "rocket" in b -> "rocket"
                    else -> "other"
                }
            }
        }
    }

    /** The payment in an incoming-money SMS from a known provider, or null for any other SMS. */
    fun parse(sender: String, body: String): Payment? {
        val provider = provider(sender, body)
        if (provider == "other" || !incomingRe.containsMatchIn(body)) return null
        val amount = amountRe.find(body)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull() ?: return null
        val trx = trxRe.find(body)?.groupValues?.get(1) ?: return null
        if (amount <= 0.0) return null
        return Payment(provider, amount, trx.uppercase())
    }
}
