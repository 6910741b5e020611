/*
 * Runs PayService and AlertPoller against a FakeServer. Creating the service makes it foreground,
 * uploads queued SMS and posts server alerts as notifications, storing the last alert id.
 * AlertPoller.poll returns false on failure and ends the session only on an auth error.
 */
package com.prinetec.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read lists the notifications posted so far.
     */
    private val notes get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun serviceSendsQueuedSmsAndPostsServerAlerts() = FakeServer().use { s ->
        s.on("POST", "/sms", """{"matched":true}""")
            .on("GET", "/alerts", """{"items":[{"id":4,"title":"SMS unmatched","message":"TrxID X"}],"last":4}""")
        logIn(ctx, s.url)
        SmsStore.get(ctx).add("bKash", "received Tk 5 TrxID ABCDEF12", 1, 5.0, "ABCDEF12")
        val service = Robolectric.buildService(PayService::class.java).create().get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        waitFor { notes.any { it.extras.getString("android.title") == "SMS unmatched" } }
        assertEquals(1, SmsStore.get(ctx).countState("matched"))
        // The "last" value of the alerts answer is stored as lastAlert.
        assertEquals(4L, Prefs(ctx).lastAlert)
        assertTrue(s.saw("GET /api/app/alerts Bearer tok"))
    }

    @Test fun alertPollEndsTheSessionOnAuthErrorOnly() = FakeServer().use { s ->
        logIn(ctx, s.url)
        s.on("GET", "/alerts", "{}", 500)
        // A server fault returns false but keeps the session.
        assertFalse(AlertPoller.poll(ctx))
        assertTrue(Prefs(ctx).loggedIn)
        s.on("GET", "/alerts", """{"message":"Session ended"}""", 401)
        assertFalse(AlertPoller.poll(ctx))
        assertFalse(Prefs(ctx).loggedIn)
    }
}
