/*
 * Shows payment SMS records in one list, taken either from this phone's SmsStore or from the
 * server log, depending on a two-button toggle. Each refresh first fills the header counters from
 * a background query and then loads the list for the current mode. Background results come back
 * through callbacks that check the view still exists, and for list loads that the mode is
 * unchanged, before touching widgets. The sync and scan buttons run an optional inbox scan and an
 * outbox flush in the background behind a busy flag, show a toast with the outcome, then refresh.
 */
package com.prinetec.app

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "Payment SMS" tab with two modes over one toggle:
 *
 * Local mode  -> the SMS rows stored on this phone with their outbox state.
 * Server mode -> the SMS records the server returns from its log.
 *
 * The sync button flushes the local outbox; the scan button first scans the
 * inbox for the last 48 hours and then flushes.
 */
class SmsFragment : Fragment(), Refreshable {

    /**
     * Assigned in onViewCreated. The load methods use them, so they are reached only through
     * refresh, which returns early when there is no view.
     */
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var adapter: SmsAdapter
    private lateinit var txtEmpty: TextView

    /**
     * Picks the list source. The load callbacks also check it, so a result that arrives after the
     * user switched modes is dropped.
     */
    private var serverMode = false
    /**
     * Set before a background sync starts and cleared in its callback, so repeated taps are
     * ignored while a sync is running.
     */
    private var busy = false
    /**
     * Used inside the background block of loadLocal and gives text such as "5 Mar, 3:07 PM".
     */
    private val timeFmt = SimpleDateFormat("d MMM, h:mm a", Locale.US)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sms, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        swipe = view.findViewById(R.id.swipe)
        txtEmpty = view.findViewById(R.id.txtEmpty)
        swipe.setColorSchemeResources(R.color.brand)
        swipe.setOnRefreshListener { refresh() }

        adapter = SmsAdapter()
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@SmsFragment.adapter
        }

        // The group reports both the button being unchecked and the one being checked. Only the
        // checked event acts, so one switch causes one refresh. Any checked id other than
        // btnServer selects local mode.
        view.findViewById<MaterialButtonToggleGroup>(R.id.toggle)
            .addOnButtonCheckedListener { _, checkedId, isChecked ->
                if (!isChecked) return@addOnButtonCheckedListener
                serverMode = checkedId == R.id.btnServer
                refresh()
            }

        view.findViewById<MaterialButton>(R.id.btnSync).setOnClickListener { syncNow(scan = false) }
        view.findViewById<MaterialButton>(R.id.btnScan).setOnClickListener { syncNow(scan = true) }

        refresh()
    }

    /**
     * Reloads when the fragment is shown again after being hidden, so counts and list are current.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    override fun refresh() {
        if (view == null) return
        renderStats()
        if (serverMode) loadServer() else loadLocal()
    }

    /**
     * Counts three things in the background: rows received since the start of today, rows in state
     * "queued", and rows matched since the start of today. The counters change only on success,
     * but the sync line is always rewritten: a warning sign plus syncIssue when one is set,
     * otherwise a label plus the relative time of lastSync.
     */
    private fun renderStats() {
        val v = view ?: return
        val ctx = v.context
        val prefs = Prefs(ctx)
        Bg.run({
            val store = SmsStore.get(ctx)
            val since = PayService.startOfDay()
            Triple(store.countSince(since), store.countState("queued"), store.countMatchedSince(since))
        }) { r ->
            val root = view ?: return@run
            r.onSuccess { (today, queued, matched) ->
                root.findViewById<TextView>(R.id.miniToday).text = today.toString()
                root.findViewById<TextView>(R.id.miniQueued).text = queued.toString()
                root.findViewById<TextView>(R.id.miniMatched).text = matched.toString()
            }
            val txt = root.findViewById<TextView>(R.id.txtSyncInfo)
            txt.text = prefs.syncIssue?.let { "\u26a0 $it" }
                ?: ("\u09b6\u09c7\u09b7 \u09b8\u09bf\u0999\u09cd\u0995: ${Fmt.ago(prefs.lastSync)}")
        }
    }

    private fun loadLocal() {
        // The background block holds only the application context, not the activity.
        val ctx = requireContext().applicationContext
        swipe.isRefreshing = true
        Bg.run({
            // Meta is the formatted receive time. " · note" is added only for failed entries that
            // have a note. The provider is worked out again from sender and body.
            SmsStore.get(ctx).recent().map { e ->
                SmsRow(
                    sender = e.sender,
                    body = e.body,
                    meta = timeFmt.format(Date(e.receivedAt)) +
                            if (e.state == "failed" && e.note != null) " \u00b7 ${e.note}" else "",
                    state = e.state,
                    amount = e.amount,
                    trxId = e.trx,
                    provider = PaymentFilter.provider(e.sender, e.body),
                )
            }
        }) { r ->
            if (view == null || serverMode) return@run
            // A failed load yields no rows, so it shows the same empty message as an empty store.
            swipe.isRefreshing = false
            val rows = r.getOrNull().orEmpty()
            adapter.set(rows)
            val act = activity as? MainActivity
            // The permission prompt is chosen only when the host is MainActivity and RECEIVE_SMS
            // is not granted. Otherwise the generic empty text is used.
            txtEmpty.text = when {
                act != null && !act.granted(Manifest.permission.RECEIVE_SMS) ->
                    "SMS \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b9\u09af\u09bc\u09a8\u09bf\u0964 \u09b8\u09c7\u099f\u09bf\u0982\u09b8 \u09a5\u09c7\u0995\u09c7 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a6\u09bf\u09a8\u0964"
                else ->
                    "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f SMS \u09a7\u09b0\u09be \u09b9\u09af\u09bc\u09a8\u09bf\u0964 \u09ac\u09bf\u0995\u09be\u09b6/\u09a8\u0997\u09a6/\u09b0\u0995\u09c7\u099f\u09c7 \u099f\u09be\u0995\u09be \u098f\u09b2\u09c7 \u098f\u0996\u09be\u09a8\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7\u0964"
            }
            txtEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun loadServer() {
        val ctx = requireContext().applicationContext
        swipe.isRefreshing = true
        Bg.run({ Api(ctx).smsLogs() }) { r ->
            if (view == null || !serverMode) return@run
            swipe.isRefreshing = false
            r.onSuccess { resp ->
                val items = resp.optJSONArray("items")
                val rows = mutableListOf<SmsRow>()
                // A missing "items" array gives zero rows, and entries that are not objects are
                // skipped.
                if (items != null) for (i in 0 until items.length()) {
                    val o = items.optJSONObject(i) ?: continue
                    // A transaction id is kept only if it is non-blank, is not the literal text
                    // "null", and does not start with "RAW-". For example, "RAW-123" becomes a
                    // null trxId.
                    val trx = o.optString("trx_id").takeIf { it.isNotBlank() && it != "null" && !it.startsWith("RAW-") }
                    // A literal "null" in from or received_at becomes an empty string. Amount is
                    // 0.0 when missing or not numeric. Provider falls back to "other" when it is
                    // blank or "null".
                    rows += SmsRow(
                        sender = o.optString("from").takeIf { it != "null" } ?: "",
                        body = o.optString("message"),
                        meta = o.optString("received_at").takeIf { it != "null" } ?: "",
                        state = o.optString("status"),
                        amount = o.optDouble("amount", 0.0),
                        trxId = trx,
                        provider = o.optString("provider").ifBlank { "other" }.takeIf { it != "null" } ?: "other",
                    )
                }
                adapter.set(rows)
                txtEmpty.text = "\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0\u09c7 \u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb SMS \u09b0\u09c7\u0995\u09b0\u09cd\u09a1 \u09a8\u09c7\u0987\u0964"
                txtEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            }
            r.exceptionOrNull()?.let {
                // When handleExpired returns true, the list and empty text are left as they are.
                // Otherwise the list is cleared and the friendly error is shown.
                if (Session.handleExpired(activity, it)) return@let
                adapter.set(emptyList())
                txtEmpty.text = Api.friendly(it)
                txtEmpty.visibility = View.VISIBLE
            }
        }
    }

    private fun syncNow(scan: Boolean) {
        if (busy) return
        val act = activity as? MainActivity ?: return
        // Only a scan needs READ_SMS. Without it, the permission request is raised and nothing
        // runs, while a plain sync goes ahead.
        if (scan && !act.granted(Manifest.permission.READ_SMS)) {
            act.askPermissions()
            return
        }
        busy = true
        swipe.isRefreshing = true
        val ctx = act.applicationContext
        Bg.run({
            // The scan covers the last 48 hours of the inbox and returns the count. A plain sync
            // reports 0.
            val backfilled = if (scan) InboxScanner.scan(ctx, hours = 48) else 0
            // Cleared before the flush, so any syncIssue that the "auth" branch reads afterwards
            // was set during this run; otherwise the fixed text is used.
            Prefs(ctx).syncIssue = null
            backfilled to SyncManager.flush(ctx)
        }) { r ->
            busy = false
            // busy is cleared before the view check, so a sync whose view was destroyed does not
            // block later syncs.
            if (view == null) return@run
            swipe.isRefreshing = false
            r.onSuccess { (backfilled, res) ->
                val msg = when (res.stoppedBy) {
                    "server" -> "\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u2014 \u0995\u09bf\u099b\u09c1\u0995\u09cd\u09b7\u09a3 \u09aa\u09b0 \u0985\u099f\u09cb \u099a\u09c7\u09b7\u09cd\u099f\u09be \u09b9\u09ac\u09c7\u0964"
                    "auth" -> Prefs(ctx).syncIssue ?: "\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0 SMS \u09a8\u09bf\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964"
                    "network" -> "\u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09a8\u09c7\u0987 \u2014 \u09a8\u09c7\u099f \u098f\u09b2\u09c7 \u0985\u099f\u09cb \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09ac\u09c7\u0964"
                    else -> buildString {
                        if (scan) append("$backfilled \u099f\u09bf \u09a8\u09a4\u09c1\u09a8 \u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f SMS \u09aa\u09be\u0993\u09af\u09bc\u09be \u0997\u09c7\u099b\u09c7\u0964 ")
                        append("${res.sent} \u099f\u09bf \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09c7\u099b\u09c7")
                        if (res.matched > 0) append(", ${res.matched} \u099f\u09bf \u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f \u0985\u099f\u09cb Paid")
                        append("\u0964")
                    }
                }
                // The application context stays valid even if the fragment's view is gone.
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            }
            r.exceptionOrNull()?.let { Toast.makeText(ctx, Api.friendly(it), Toast.LENGTH_SHORT).show() }
            // Runs after success or failure, so the counters, sync line and list show the new
            // store state.
            refresh()
        }
    }
}
