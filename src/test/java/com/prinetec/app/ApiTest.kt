/*
 * Checks Api against a FakeServer. Login must post the email and password, and later calls must
 * send the stored token as a Bearer header. Api.isAuthError must flag only the failures that end a
 * session. Api.friendly must pick the right text for a server message, other HTTP errors, a server
 * fault and no connection.
 */
package com.prinetec.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Returns what the block threw; if the block finishes without throwing, the !! makes the test
     * fail.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()!!

    @Test fun loginPostsCredentialsAndLaterCallsCarryTheToken() = FakeServer().use { s ->
        s.on("POST", "/login", """{"token":"t1","merchant":{},"device":{}}""").on("GET", "/dashboard", """{"stats":{}}""")
        assertEquals("t1", Api(ctx).login(s.url, "a@b.c", "pw").getString("token"))
        assertTrue(s.requests[0].contains("\"email\":\"a@b.c\"") && s.requests[0].contains("\"password\":\"pw\""))
        // logIn stores the token "tok", which the dashboard request must then carry.
        logIn(ctx, s.url)
        Api(ctx).dashboard()
        assertTrue(s.saw("GET /api/app/dashboard Bearer tok"))
    }

    @Test fun authErrorsAreOnly401AndRevoked403() = FakeServer().use { s ->
        s.on("GET", "/me", """{"message":"Session ended"}""", 401)
            .on("GET", "/sms", """{"code":"revoked"}""", 403).on("GET", "/dashboard", """{"code":"inactive"}""", 403)
        logIn(ctx, s.url)
        val e401 = failure { Api(ctx).me() }
        assertTrue(Api.isAuthError(e401))
        assertEquals("Session ended", Api.friendly(e401))
        assertTrue(Api.isAuthError(failure { Api(ctx).smsLogs() }))
        val other = failure { Api(ctx).dashboard() }
        assertFalse(Api.isAuthError(other))
        // A 403 body with no message gets the generic text, which carries the status code.
        assertEquals("অনুরোধ সফল হয়নি (403)।", Api.friendly(other))
    }

    @Test fun serverAndNetworkFailuresGetTheirOwnText() {
        // The failure is taken inside use, while the fake still answers with 500.
        val down = FakeServer().use { s -> s.on("POST", "/mode", "oops", 500); logIn(ctx, s.url); failure { Api(ctx).setMode("sms") } }
        assertEquals("সার্ভারে সমস্যা — কিছুক্ষণ পর চেষ্টা করুন।", Api.friendly(down))
        val offline = failure { Api(ctx).setMode("sms") } // the fake is closed now
        assertEquals("সার্ভারে যোগাযোগ করা যায়নি — ইন্টারনেট সংযোগ দেখুন।", Api.friendly(offline))
    }
}
