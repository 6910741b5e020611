/*
 * Hosts the four tabs under a bottom navigation and switches them by hide/show, so each tab keeps
 * its state and reloads in onHiddenChanged. Also the permission and battery helpers the tabs use.
 * Starts PayService; without a session it sends the user to LoginActivity.
 */
package com.prinetec.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    private lateinit var nav: BottomNavigationView

    private val tabs = linkedMapOf(
        R.id.tabHome to "home", R.id.tabPayments to "payments", R.id.tabSms to "sms", R.id.tabSettings to "settings",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Prefs(this).loggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        nav = findViewById(R.id.nav)
        nav.setOnItemSelectedListener { item -> tabs[item.itemId]?.let { show(it) }; true }
        if (savedInstanceState == null) show("home")

        PayService.start(this)
        SyncScheduler.schedule(this)
        if (savedInstanceState == null && intent.getBooleanExtra("fresh_login", false)) askPermissions()
    }

    /** Selects the tab with this tag: "home", "payments", "sms" or "settings". */
    fun openTab(tag: String) {
        tabs.entries.firstOrNull { it.value == tag }?.let { nav.selectedItemId = it.key }
    }

    private fun show(tag: String) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        fm.fragments.filter { it.tag != tag && !it.isHidden }.forEach { tx.hide(it) }
        val f = fm.findFragmentByTag(tag)
        if (f == null) tx.add(R.id.container, create(tag), tag) else tx.show(f)
        tx.commitNow()
    }

    private fun create(tag: String): Fragment = when (tag) {
        "payments" -> TransactionsFragment()
        "sms" -> SmsFragment()
        "settings" -> SettingsFragment()
        else -> HomeFragment()
    }

    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    fun askPermissions() {
        val wanted = mutableListOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
        val missing = wanted.filterNot { granted(it) }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
    }

    fun openAppSettings() {
        runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
    }

    fun notificationsAllowed() = NotificationManagerCompat.from(this).areNotificationsEnabled()

    fun batteryExempt() = getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true

    fun requestBatteryExemption() {
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }.onFailure { openAppSettings() }
    }
}
