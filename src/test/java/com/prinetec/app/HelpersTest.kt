/*
 * Checks the plain helpers: Fmt money and transaction status tones, Prefs server address cleanup,
 * and which Prefs values clearSession keeps.
 */
package com.prinetec.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun moneyShowsPaisaOnlyWhenThereAreAny() {
        assertEquals("৳1,234", Fmt.money(1234.0))
        // Fractional amounts get two decimals and thousands grouping; whole ones drop the
        // decimals.
        assertEquals("৳1,234,567.50", Fmt.money(1234567.5))
    }

    @Test fun statusToneRanksPaidThenReviewThenStatus() {
        // Completed outranks the review flag, so a paid row shows Paid even when needs_review is
        // true.
        assertEquals("Paid", Fmt.txnStatus(ctx, "completed", true).text)
        val review = Fmt.txnStatus(ctx, "pending", true)
        assertEquals("রিভিউ দরকার", review.text)
        assertEquals(ctx.getColor(R.color.warn), review.fg)
        assertEquals("Pending", Fmt.txnStatus(ctx, "pending", false).text)
        assertEquals(ctx.getColor(R.color.danger), Fmt.txnStatus(ctx, "failed", false).fg)
    }

    @Test fun normalizeServerAddsHttpsAndDropsTrailingSlash() {
        // Surrounding spaces and the trailing slash go, and https is added when no scheme is
        // given; an explicit http scheme and its port are kept.
        assertEquals("https://pay.shop.com", Prefs.normalizeServer("  pay.shop.com/ "))
        assertEquals("http://10.0.2.2:8765", Prefs.normalizeServer("http://10.0.2.2:8765/"))
    }

    @Test fun clearSessionKeepsServerAndServiceSwitch() {
        val p = Prefs(ctx)
        logIn(ctx, "http://127.0.0.1:1"); p.serviceEnabled = false; p.syncIssue = "x"
        p.clearSession()
        assertEquals(false, p.loggedIn)
        assertEquals(null, p.syncIssue)
        assertEquals("http://127.0.0.1:1", p.server)
        assertEquals(false, p.serviceEnabled)
    }
}
