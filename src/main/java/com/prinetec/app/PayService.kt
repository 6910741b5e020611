/*
 * Keeps a foreground notification alive while it repeatedly flushes queued SMS sync, polls alerts,
 * and rewrites the notification text with the outcome. onCreate promotes the service to the
 * foreground, registers a default-network callback and posts a loop that calls tick every 180
 * seconds. tick also runs on an ACTION_SYNC start and 2 seconds after a network becomes available.
 * An AtomicBoolean lets only one tick's background work run at a time. The service stops itself
 * when the logged-in flag is false at start or during a tick.
 */
package com.prinetec.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

/**
 * দীর্ঘস্থায়ী ফোরগ্রাউন্ড সার্ভিস (নোটিফিকেশন দেখায়)।
 * পর্যায়ক্রমে SMS sync ফ্লাশ ও alert poll চালায় এবং নোটিফিকেশনে অবস্থা দেখায়।
 */
class PayService : Service() {

    /**
     * Set by tick before handing work to Bg.exec and cleared in its finally, so a timer, network
     * or kick trigger that arrives mid-sync is dropped, not queued.
     */
    private val running = AtomicBoolean(false)
    /**
     * Holds the callback only if registration succeeded, so onDestroy unregisters the same
     * instance.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    // প্রতি ৩ মিনিটে tick চালায়।
    private val loop = object : Runnable {
        // tick runs before the repost, so onCreate's post gives an immediate first sync; only
        // removeCallbacks in onDestroy ends the chain.
        override fun run() { tick(); Bg.main.postDelayed(this, 180_000L) }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Going foreground in onCreate covers every startForegroundService path, including one
        // that onStartCommand then stops.
        goForeground("পেমেন্ট SMS এর জন্য অপেক্ষা করছে…")
        registerNetwork()
        Bg.main.post(loop)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = Prefs(this)
        // A sticky restart can arrive with a null intent, so this check decides whether a
        // restarted service keeps running.
        if (!prefs.loggedIn || !prefs.serviceEnabled) { stopSelf(); return START_NOT_STICKY }
        if (intent?.action == ACTION_SYNC) tick()
        return START_STICKY
    }

    override fun onDestroy() {
        Bg.main.removeCallbacks(loop)
        netCallback?.let { runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) } }
        super.onDestroy()
    }

    private fun goForeground(text: String) {
        val n = Notifier.serviceNotification(this, text)
        val type = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, 1001, n, type)
    }

    private fun tick() {
        // When another tick holds the flag, compareAndSet fails and this call does nothing.
        if (!running.compareAndSet(false, true)) return
        Bg.exec {
            try {
                val prefs = Prefs(this)
                if (!prefs.loggedIn) {
                    // return@exec leaves only the lambda; the finally still resets running.
                    stopSelf(); return@exec
                }
                val result = SyncManager.flush(this)
                val pollOk = AlertPoller.poll(this)
                // পোলের সময় লগআউট হয়ে গেলে সার্ভিস থামাও।
                if (!pollOk && !Prefs(this).loggedIn) { stopSelf(); return@exec }
                updateStatus(result)
            } finally { running.set(false) }
        }
    }

    private fun updateStatus(result: SyncResult) {
        val store = SmsStore.get(this)
        val queued = store.countState("queued")
        val today = store.countMatchedSince(startOfDay())
        // Branch order is priority: a stored sync issue first, then network-stopped queue, queue,
        // today's matches. Example: queued 3 with stoppedBy "network" shows the no-internet text
        // with 3; queued 0 and today 5 shows the auto-verified text.
        val text = when {
            Prefs(this).syncIssue != null -> "⚠ ${Prefs(this).syncIssue}"
            result.stoppedBy == "network" && queued > 0 -> "ইন্টারনেট নেই · $queued টি SMS পাঠানোর অপেক্ষায়"
            queued > 0 -> "$queued টি SMS পাঠানোর অপেক্ষায়"
            today > 0 -> "আজ $today টি পেমেন্ট অটো-ভেরিফাই হয়েছে · সক্রিয়"
            else -> "সক্রিয় · পেমেন্ট SMS এর জন্য অপেক্ষা করছে"
        }
        try {
            // Reusing id 1001 from goForeground replaces the foreground notification's text
            // instead of adding a second one.
            NotificationManagerCompat.from(this).notify(1001, Notifier.serviceNotification(this, text))
        } catch (e: SecurityException) { /* POST_NOTIFICATIONS অনুপস্থিত — হতে দাও */ }
    }

    /** নেট ফিরলে সাথে সাথে tick চালাতে ডিফল্ট নেটওয়ার্ক কলব্যাক নিবন্ধন করে। */
    private fun registerNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The tick is posted back to the main thread after 2 seconds; the running guard
                // drops it if a sync is already under way.
                Bg.main.postDelayed({ tick() }, 2_000L)
            }
        }
        // If registration throws, netCallback stays null and only the 3-minute loop drives ticks.
        runCatching { cm.registerDefaultNetworkCallback(cb) }.onSuccess { netCallback = cb }
    }

    companion object {
        const val ACTION_SYNC = "com.prinetec.app.SYNC"

        /**
         * Returns local midnight today in epoch milliseconds, using the default time zone, as the
         * lower bound for today's matched count.
         */
        fun startOfDay(): Long {
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }

        /** লগিন + সার্ভিস-অন্ হলে সার্ভিস চালু করো। idempotent। */
        fun start(context: Context) {
            val prefs = Prefs(context)
            if (!prefs.loggedIn || !prefs.serviceEnabled) return
            try {
                // Any exception from the start call is swallowed, so callers get no signal that
                // the service did not start.
                ContextCompat.startForegroundService(context, Intent(context, PayService::class.java))
            } catch (e: Exception) {}
        }

        /** লগিন + সার্ভিস-অন্ হলে সার্ভিসকে তাৎক্ষণিক sync চালাতে বলো। */
        fun kick(context: Context) {
            val prefs = Prefs(context)
            if (!prefs.loggedIn || !prefs.serviceEnabled) return
            try {
                // If the service is already running, only onStartCommand sees ACTION_SYNC and
                // ticks at once; on a fresh start the loop's first tick and this one collide, and
                // the guard drops one.
                ContextCompat.startForegroundService(
                    context, Intent(context, PayService::class.java).setAction(ACTION_SYNC),
                )
            } catch (e: Exception) {}
        }

        /** সার্ভিস থামাও (logout-এ)। */
        fun stop(context: Context) {
            // Triggers onDestroy, which removes the loop and network callback; a tick already
            // running on Bg continues until it finishes.
            context.stopService(Intent(context, PayService::class.java))
        }
    }
}
