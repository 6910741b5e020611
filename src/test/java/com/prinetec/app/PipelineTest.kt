/*
 * Follows a payment SMS from broadcast to server. SmsReceiver reads the PDUs, and PaymentFilter
 * tells incoming payments apart and pulls out provider, amount and TrxID. SmsStore keeps rows with
 * a state and drops repeats. SyncManager.flush posts queued rows, records each answer on its row
 * and reports what stopped the run. The store is fetched again through SmsStore.get on every
 * access.
 */
package com.prinetec.app

import android.content.Intent
import android.provider.Telephony
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PipelineTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store get() = SmsStore.get(ctx)
    private val bkash = "You have received Tk 1,500.00 from 01711111111. Fee Tk 0.00. TrxID 9AB1CD2EF3 at 24/12/2026"

    /** An SMS-DELIVER PDU (3GPP) from a numeric sender with a UCS-2 body. */
    private fun pdu(sender: String, body: String): ByteArray {
        // Phone digits go in swapped pairs, padded with F when the count is odd. For example
        // "01711" becomes "01711F", which chunks to 01, 71, 1F and gives bytes 0x10, 0x17, 0xF1.
        val digits = (if (sender.length % 2 == 1) sender + "F" else sender).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val text = body.toByteArray(Charsets.UTF_16BE)
        // The address length byte counts digits, not bytes; the last header byte is the body
        // length in bytes, with UTF-16 giving two per character.
        val head = byteArrayOf(0, 4, sender.length.toByte(), 0x81.toByte()) + digits +
            byteArrayOf(0, 8, 0x62, 0x21, 0x42, 0x21, 0x43, 0, 0, text.size.toByte())
        return head + text
    }

    @Test fun paymentSmsIsCaughtStoredAndTheServiceKicked() {
        // The server address points at loopback port 1, and the row is still expected in the
        // queue.
        logIn(ctx, "http://127.0.0.1:1")
        val body = "bKash: received Tk 500.00 from 01711. TrxID ABC1234567"
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu("01711", body))).putExtra("format", "3gpp")
        SmsReceiver().onReceive(ctx, intent)
        val row = store.queued().single()
        assertEquals(body, row.body); assertEquals(500.0, row.amount, 0.0); assertEquals("ABC1234567", row.trx)
        // Robolectric records the service start instead of running the service.
        assertEquals(PayService.ACTION_SYNC, shadowOf(ctx).nextStartedService.action)
    }

    @Test fun filterKnowsEachProviderAndOnlyIncomingPayments() {
        assertEquals(PaymentFilter.Payment("bkash", 1500.0, "9AB1CD2EF3"), PaymentFilter.parse("bKash", bkash))
        assertEquals("nagad", PaymentFilter.parse("NAGAD", "Money Received. Amount: Tk 500.00 Sender: 01811 TxnID: 71ABCD12")?.provider)
        assertEquals(PaymentFilter.Payment("rocket", 700.0, "1234567890"),
            PaymentFilter.parse("16216", "Tk700.00 received from A/C:01711 TxnId:1234567890"))
        // provider also finds the provider in the text when the sender is a plain number.
        assertEquals("bkash", PaymentFilter.provider("01700", "Cash In via bKash"))
        assertNull(PaymentFilter.parse("bKash", "You have sent Tk 200.00 to 01711. TrxID 9AB1CD2EF4"))
        assertNull(PaymentFilter.parse("bKash", "Your bKash verification code is 123456"))
        // Received-money text from a sender that is not a provider is not taken.
        assertNull(PaymentFilter.parse("GP", "You have received Tk 50 bonus. TrxID 9AB1CD2EF5"))
    }

    @Test fun storeSkipsRepeatsAndCountsByTimeAndState() {
        assertTrue(store.add("bKash", bkash, 5_000, 1500.0, "9AB1CD2EF3"))
        // Adding the same row again returns false and stores nothing, as the queued count below
        // confirms.
        assertEquals(false, store.add("bKash", bkash, 5_000, 1500.0, "9AB1CD2EF3"))
        store.add("bKash", "$bkash.", 1_000, 10.0, "X")
        // The counts below hold only if the row marked matched is the one at time 1_000.
        store.setState(store.queued().first().id, "matched", null)
        assertEquals(1, store.countSince(2_000)); assertEquals(1, store.countState("queued"))
        assertEquals(0, store.countMatchedSince(2_000)); assertEquals(1, store.countMatchedSince(0))
    }

    @Test fun flushMarksEachAnswerAndStopsOnNetworkOrAuth() {
        FakeServer().use { s ->
            s.on("POST", "/sms", """{"matched":true,"message":"INV-1 Paid"}""")
            logIn(ctx, s.url)
            store.add("bKash", bkash, 1, 1500.0, "9AB1CD2EF3")
            assertEquals(SyncResult(1, 1, null), SyncManager.flush(ctx))
            assertEquals("matched", store.recent().single().state)
            assertTrue(Prefs(ctx).lastSync > 0)

            s.on("POST", "/sms", """{"message":"Session ended"}""", 401)
            // The body differs by one dot, so this row is not a repeat despite the same TrxID.
            store.add("bKash", "$bkash.", 2, 1500.0, "9AB1CD2EF3")
            assertEquals("auth", SyncManager.flush(ctx).stoppedBy)
            // A 401 stops the run with stoppedBy auth and keeps the server message as the sync
            // issue.
            assertEquals("Session ended", Prefs(ctx).syncIssue)

            s.on("POST", "/sms", """{"message":"Bad SMS"}""", 422)
            // A 422 marks the row failed with the server message as its note, and the run ends
            // without a stop reason.
            assertEquals(SyncResult(0, 0, null), SyncManager.flush(ctx))
            assertEquals("failed" to "Bad SMS", store.recent().first().let { it.state to it.note })
        }
        store.add("bKash", "$bkash..", 3, 1500.0, "9AB1CD2EF3")
        // With the fake stopped, the run ends on network and the new row stays queued; the row
        // that failed earlier is no longer queued.
        assertEquals("network", SyncManager.flush(ctx).stoppedBy)
        assertEquals(1, store.countState("queued"))
    }
}
