/*
 * Stores the login response in Prefs and tears down local state when a session ends. save clears
 * the previous session, then writes server, token, and merchant and device objects as JSON text.
 * merchant and device parse that text back, falling back to an empty object. handleExpired and
 * logout both clear the session, stop PayService and open LoginActivity in a cleared task.
 */
package com.prinetec.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import org.json.JSONObject

/**
 * সেশন স্টোরেজ + গ্লোবাল logout/401 হ্যান্ডলিং।
 */
object Session {

    fun save(context: Context, server: String, res: JSONObject) {
        val p = Prefs(context)
        // আগের সেশনের পুরনো ডেটা মুছে নতুন করে শুরু করো।
        p.clearSession()
        p.server = server
        // getString throws if token is absent; clearSession has already run, so no session
        // remains.
        p.token = res.getString("token")
        // optJSONObject yields null for a missing or non-object value, and null is stored.
        p.merchantJson = res.optJSONObject("merchant")?.toString()
        p.deviceJson = res.optJSONObject("device")?.toString()
    }

    /**
     * runCatching also covers stored text that is not valid JSON.
     */
    fun merchant(context: Context): JSONObject =
        runCatching { JSONObject(Prefs(context).merchantJson ?: "{}") }.getOrDefault(JSONObject())

    fun device(context: Context): JSONObject =
        runCatching { JSONObject(Prefs(context).deviceJson ?: "{}") }.getOrDefault(JSONObject())

    /** auth ত্রুটি হলে সেশন মুছে লগইনে পাঠায়; হ্যান্ডেল করলে true ফেরত দেয়। */
    fun handleExpired(activity: Activity?, e: Throwable): Boolean {
        // Returns false for non-auth errors or a null activity, leaving the caller to handle the
        // error.
        if (!Api.isAuthError(e) || activity == null) return false
        Prefs(activity).clearSession()
        PayService.stop(activity)
        Toast.makeText(activity, Api.friendly(e), Toast.LENGTH_LONG).show()
        // CLEAR_TASK with NEW_TASK drops the existing back stack, so Back cannot return to
        // logged-in screens.
        activity.startActivity(
            Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        activity.finish()
        return true
    }

    /** সার্ভারে logout পাঠায়, লোকাল সেশন ও ডেটা মুছে, সার্ভিস থামিয়ে লগইনে ফেরে। */
    fun logout(activity: Activity) {
        val p = Prefs(activity)
        // সেশন মোছার আগে server/token নিয়ে রাখো।
        val server = p.server; val token = p.token
        if (token != null) {
            // The server call runs on Bg without waiting; local cleanup proceeds regardless of its
            // result.
            Bg.exec { Api(activity).logout(server, token) }
        }
        p.clearSession()
        // Unlike handleExpired, logout also wipes stored SMS, cancels scheduled sync and clears
        // notifications.
        SmsStore.get(activity).clearAll()
        SyncScheduler.cancel(activity)
        PayService.stop(activity)
        Notifier.cancelAll(activity)
        activity.startActivity(
            Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        activity.finish()
    }
}
