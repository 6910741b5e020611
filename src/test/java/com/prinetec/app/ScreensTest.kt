/*
 * Drives the activities, tab fragments, TxnSheet and TxnAdapter against one FakeServer per test,
 * using waitFor until background answers reach the main looper. fake() answers the dashboard,
 * transaction list, server SMS list, me and transaction 5 with one pending transaction that needs
 * review. Tests add routes for login, QR login and approval, or replace one to return errors.
 * Started activities are read back from Robolectric's shadows rather than launched.
 */
package com.prinetec.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Pending with needs_review true, so its status shows the review label and the sheet offers
     * approval.
     */
    private val txn = """{"id":5,"name":"Salma","invoice_id":"INV-5","method":"bKash","trx_id":"TRX5","amount":550,"status":"pending","needs_review":true}"""
    private val session = """{"token":"t1","merchant":{"business_name":"Rahim Store"},"device":{"name":"Phone"}}"""

    private fun fake() = FakeServer()
        .on("GET", "/dashboard", """{"stats":{"completed":3,"today":1200},"recent":[$txn],"week":[{"label":"Mon","amount":5}]}""")
        .on("GET", "/transactions", """{"items":[$txn],"page":1,"has_more":false,"total":1}""")
        .on("GET", "/sms", """{"items":[{"from":"bKash","message":"m","status":"matched","amount":550,"trx_id":"TRX5","provider":"bkash"}]}""")
        .on("GET", "/me", session).on("GET", "/transactions/5", """{"transaction":$txn}""")

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun passwordLoginSavesTheSessionAndOpensMain() = fake().use { s ->
        s.on("POST", "/login", session)
        Prefs(ctx).server = s.url
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The email is typed with spaces around it, and the login still goes through.
        login.findViewById<TextInputEditText>(R.id.inputEmail).setText(" a@b.c ")
        login.findViewById<TextInputEditText>(R.id.inputPassword).setText("pw")
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertEquals("t1", Prefs(ctx).token)
        // Session.merchant reads back the merchant object that the login answer carried.
        assertEquals("Rahim Store", Session.merchant(ctx).getString("business_name"))
    }

    @Test fun qrLoginTakesOnlyTheAppsCode() = fake().use { s ->
        s.on("POST", "/qr-login", session)
        Prefs(ctx).server = s.url
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Taps the QR card, takes the activity LoginActivity asked for, and hands back payload as
        // its SCAN_RESULT.
        fun scan(payload: String) {
            login.findViewById<View>(R.id.cardQr).performClick()
            val asked = shadowOf(login).nextStartedActivityForResult
            shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", payload))
        }
        // This payload is turned down before any request: the error shows and the fake records
        // nothing.
        scan("""{"t":"short"}""")
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.txtError).visibility)
        assertTrue(s.requests.isEmpty())
        scan("""{"t":"0123456789abcdef","u":"${s.url}/","app":"spay"}""")
        waitFor { login.isFinishing }
        // FakeServer records an absent Authorization header as "null", so the QR login goes out
        // without a token; its body starts with the scanned t as token.
        assertTrue(s.saw("POST /api/app/qr-login null {\"token\":\"0123456789abcdef\""))
        assertEquals("t1", Prefs(ctx).token)
    }

    @Test fun mainShowsDashboardAndSwitchesTabs() = fake().use { s ->
        logIn(ctx, s.url)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until stats.today, 1200, is shown as ৳1,200.
        waitFor { main.text(R.id.txtToday) == "৳1,200" }
        val home = main.supportFragmentManager.findFragmentByTag("home")!!
        main.openTab("payments")
        // Switching tabs hides the home fragment rather than removing it.
        assertTrue(home.isHidden)
        val list = main.supportFragmentManager.findFragmentByTag("payments")!!.requireView().findViewById<RecyclerView>(R.id.list)
        waitFor { list.adapter?.itemCount == 1 }
        main.openTab("sms")
        val sms = main.supportFragmentManager.findFragmentByTag("sms")!!.requireView()
        // The SMS tab's list gets the server row after btnServer is pressed.
        sms.findViewById<View>(R.id.btnServer).performClick()
        waitFor { sms.findViewById<RecyclerView>(R.id.list).adapter?.itemCount == 1 }
    }

    @Test fun sheetApprovesAPendingPaymentAndHandsItBack() = fake().use { s ->
        s.on("POST", "/transactions/5/approve", """{"transaction":${JSONObject(txn).put("status", "completed").put("needs_review", false)},"message":"Paid"}""")
        logIn(ctx, s.url)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var changed: JSONObject? = null
        TxnSheet(main, 5) { changed = it }.show()
        val sheet = ShadowDialog.getLatestDialog()
        val approve = sheet.findViewById<View>(R.id.btnApprove)
        // The sheet fetches transaction 5 itself; approve is tapped only once it is visible and
        // enabled.
        waitFor { approve.visibility == View.VISIBLE && approve.isEnabled }
        approve.performClick()
        // The callback gets the transaction object from the approve answer, now completed.
        waitFor { changed != null }
        assertEquals("completed", changed!!.getString("status"))
        assertEquals(View.GONE, approve.visibility)
    }

    @Test fun adapterReplacesOnlyTheRowWithTheSameId() {
        val adapter = TxnAdapter {}
        adapter.set(listOf(JSONObject(txn), JSONObject(txn).put("id", 6)))
        // Replaces the id 5 row with a completed copy; the id 99 call matches no row and adds
        // none.
        adapter.replace(JSONObject(txn).put("status", "completed"))
        adapter.replace(JSONObject(txn).put("id", 99))
        // The parent carries AppTheme, since here no activity supplies a theme to the row views.
        val parent = android.widget.FrameLayout(themed())
        fun status(pos: Int) = adapter.createViewHolder(parent, 0).also { adapter.onBindViewHolder(it, pos) }
            .itemView.findViewById<TextView>(R.id.txtStatus).text.toString()
        assertEquals(2, adapter.itemCount)
        // Row 0 is the replaced, completed row; row 1, id 6, is still pending and needs review.
        assertEquals("Paid" to "রিভিউ দরকার", status(0) to status(1))
    }

    @Test fun anExpiredSessionSendsTheUserBackToLogin() = fake().use { s ->
        s.on("GET", "/dashboard", """{"message":"Session ended"}""", 401)
        logIn(ctx, s.url)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A 401 on the dashboard ends the session: main finishes, opens login, and Prefs no longer
        // holds a session.
        waitFor { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertEquals(false, Prefs(ctx).loggedIn)
    }

    private fun themed() = android.view.ContextThemeWrapper(ctx, R.style.AppTheme)
}
