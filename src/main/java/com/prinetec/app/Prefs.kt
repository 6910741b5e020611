/*
 * SharedPreferences-backed settings and session state. A session is held while a token is stored;
 * clearSession drops everything that belongs to it but keeps the server and the service switch.
 */
package com.prinetec.app

import android.content.Context

class Prefs(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences("surokkha_pay", Context.MODE_PRIVATE)

    val loggedIn: Boolean get() = token != null

    var server: String
        get() = sp.getString("server", null) ?: DEFAULT_SERVER
        set(v) = sp.edit().putString("server", v).apply()
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()
    var merchantJson: String?
        get() = sp.getString("merchant", null)
        set(v) = sp.edit().putString("merchant", v).apply()
    var deviceJson: String?
        get() = sp.getString("device", null)
        set(v) = sp.edit().putString("device", v).apply()
    var dashboardJson: String?
        get() = sp.getString("dashboard", null)
        set(v) = sp.edit().putString("dashboard", v).apply()
    var serviceEnabled: Boolean
        get() = sp.getBoolean("service", true)
        set(v) = sp.edit().putBoolean("service", v).apply()
    var syncIssue: String?
        get() = sp.getString("sync_issue", null)
        set(v) = sp.edit().putString("sync_issue", v).apply()
    var lastSync: Long
        get() = sp.getLong("last_sync", 0L)
        set(v) = sp.edit().putLong("last_sync", v).apply()
    /** Id of the newest alert already shown; AlertPoller asks only for newer ones. */
    var lastAlert: Long
        get() = sp.getLong("last_alert", 0L)
        set(v) = sp.edit().putLong("last_alert", v).apply()

    fun clearSession() {
        sp.edit().remove("token").remove("merchant").remove("device").remove("dashboard")
            .remove("sync_issue").remove("last_alert").apply()
    }

    companion object {
        const val DEFAULT_SERVER = "https://pay.company.example"

        /** " pay.shop.com/ " -> "https://pay.shop.com"; an explicit http:// scheme is kept. */
        fun normalizeServer(raw: String): String {
            val s = raw.trim()
            val withScheme = if (s.startsWith("http://", true) || s.startsWith("https://", true)) s else "https://$s"
            return withScheme.trimEnd('/')
        }
    }
}
