/*
 * Shows a paged, filterable list of payments and reloads it from page 1 whenever the status chip,
 * the debounced search text, a pull to refresh, `refresh()` or showing the tab again asks for it.
 * Each request runs through `Bg.run` with a snapshot of status, query and page. The `loading` flag
 * stops overlapping loads, and the `generation` counter drops responses that a newer reload has
 * replaced. Tapping a row opens `TxnSheet`, and any item it returns replaces its row in the
 * adapter.
 */
package com.prinetec.app

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONObject

/** ট্রানজ্যাকশন ট্যাব: স্ট্যাটাস চিপ → ডিবাউন্সড সার্চ → ইনফিনিট স্ক্রল → পুল টু রিফ্রেশ।
 *  ট্যাব পুনরায় দেখালে (`onHiddenChanged`) বা `Refreshable` দিয়ে তালিকা আবার লোড হয়। */
class TransactionsFragment : Fragment(), Refreshable {

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var adapter: TxnAdapter
    private lateinit var txtEmpty: TextView
    private lateinit var txtCount: TextView

    /**
     * Insertion order sets the chip order. Keys are sent as the status filter, and labels are what
     * the chips show.
     */
    private val filters = linkedMapOf(
        "all" to "সব",
        "review" to "রিভিউ দরকার",
        "completed" to "Paid",
        "pending" to "Pending",
        "failed" to "Failed",
        "cancelled" to "Cancelled",
    )
    private var status = "all"
    private var query = ""
    /**
     * The page number from the last successful response, which the scroll listener adds one to.
     */
    private var page = 1
    private var hasMore = false
    /**
     * Blocks a second request while one is running. `reload` clears it so a fresh page-1 load can
     * start.
     */
    private var loading = false
    /**
     * Each request captures this value, and a response is used only if the value has not changed
     * since.
     */
    private var generation = 0

    /**
     * A single instance, so `removeCallbacks` can cancel a pending search before it runs.
     */
    private val searchRunnable = Runnable { reload() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_transactions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        swipe = view.findViewById(R.id.swipe)
        txtEmpty = view.findViewById(R.id.txtEmpty)
        txtCount = view.findViewById(R.id.txtCount)
        swipe.setColorSchemeResources(R.color.brand)
        swipe.setOnRefreshListener { reload() }

        adapter = TxnAdapter { t -> open(t) }
        val list = view.findViewById<RecyclerView>(R.id.list)
        val lm = LinearLayoutManager(requireContext())
        list.layoutManager = lm
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only scrolling down, with more pages on the server and no request running, can
                // start a page load.
                if (dy <= 0 || !hasMore || loading) return
                val last = lm.findLastVisibleItemPosition()
                // With 20 rows, showing position 16 (20 - 4) as the last visible row asks for the
                // next page.
                if (last >= adapter.itemCount - 4) load(page + 1) // শেষ ৪টা আসার আগেই পরের পাতা
            }
        })

        val chips = view.findViewById<ChipGroup>(R.id.chips)
        for ((key, label) in filters) {
            chips.addView(Chip(requireContext()).apply {
                id = View.generateViewId(); text = label; tag = key; isCheckable = true
                // Only the chip for the current status, "all" at first, starts out checked.
                isChecked = key == status
                // সক্রিয় চিপ = ব্র্যান্ড ফিল; নিষ্ক্রিয় = সাদা
                chipBackgroundColor = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(context.getColor(R.color.brand), context.getColor(R.color.white)))
                setTextColor(ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(context.getColor(R.color.white), context.getColor(R.color.ink_soft))))
                chipStrokeWidth = Ui.dp(context, 1f).toFloat(); chipStrokeColor =
                    ColorStateList.valueOf(context.getColor(R.color.line))
                isCheckedIconVisible = false // চেক আইকন লুকানো, রং দিয়েই স্টেট বোঝা যায়
            })
        }
        chips.setOnCheckedStateChangeListener { group, ids ->
            val chip = ids.firstOrNull()?.let { group.findViewById<Chip>(it) } ?: return@setOnCheckedStateChangeListener
            status = chip.tag as String
            reload()
        }

        view.findViewById<EditText>(R.id.inputSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { // প্রতি-কীস্ট্রোক নেটওয়ার্ক বাচাতে ৪৫০এমএস ডিবাউন্স
                query = s?.toString()?.trim().orEmpty()
                // Each keystroke restarts the 450 ms timer, so typing "abc" quickly gives one
                // reload with the final text.
                Bg.main.removeCallbacks(searchRunnable); Bg.main.postDelayed(searchRunnable, 450)
            }
        })
        reload()
    }

    /** ট্যাবটা আবার দেখালে নতুন পেমেন্ট আনো */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) reload()
    }

    override fun onDestroyView() {
        // Cancels a search that is still pending so it does not fire after the view is gone.
        Bg.main.removeCallbacks(searchRunnable)
        super.onDestroyView()
    }

    override fun refresh() = reload()

    /** পুরোনো ইন-ফ্লাইট রেসপন্স বাতিল করতে জেনারেশন তুলে পাতা-১ লোডে যাও */
    private fun reload() {
        if (view == null) return // ট্যাবের ভিউ না বানানো পর্যন্ত কিছু করার নেই
        // Bumping the generation marks any request still running as stale. Clearing `loading` lets
        // `load(1)` pass its guard.
        generation++
        loading = false
        load(1)
    }

    private fun load(p: Int) {
        if (loading) return
        loading = true
        val gen = generation
        if (p == 1) swipe.isRefreshing = true
        val ctx = requireContext().applicationContext
        // Snapshots are taken so later edits cannot change this request, and the empty message
        // quotes the query that was actually sent.
        val s = status
        val q = query
        Bg.run({ Api(ctx).transactions(s, q, p) }) { r ->
            if (gen != generation || view == null) return@run // পুরোনো রেসপন্স বা বিচ্ছিন্ন ভিউ — হেলা করো
            loading = false
            swipe.isRefreshing = false
            r.onSuccess { res ->
                val arr = res.optJSONArray("items")
                val items = buildList {
                    // If "items" is missing the list is empty, and entries that are not objects
                    // are skipped.
                    if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(it) }
                }
                // The server's page is preferred, and the requested page is used only when the
                // response has none.
                page = res.optInt("page", p)
                // If the flag is missing it reads as false, which stops further scroll loads.
                hasMore = res.optBoolean("has_more")
                // Page 1 replaces the rows, and later pages add to the end.
                if (p == 1) adapter.set(items) else adapter.append(items)
                txtCount.text = "মোট ${res.optInt("total")} টি পেমেন্ট"
                txtEmpty.text = if (q.isNotEmpty()) "\"$q\" এর সাথে কিছু মেলেনি।" else "এই তালিকায় কোনো পেমেন্ট নেই।"
                txtEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            }.onFailure {
                // When the session-expiry handler deals with the error, no toast or message is
                // shown.
                if (!Session.handleExpired(activity, it)) {
                    Toast.makeText(ctx, Api.friendly(it), Toast.LENGTH_SHORT).show()
                    // Rows already shown stay in place. The error replaces the empty text only
                    // when the list is empty.
                    if (adapter.itemCount == 0) { txtEmpty.text = Api.friendly(it); txtEmpty.visibility = View.VISIBLE }
                }
            }
        }
    }

    private fun open(t: JSONObject) {
        val act = activity ?: return
        // If "id" is missing, `optLong` passes 0.
        TxnSheet(act, t.optLong("id")) { updated ->
            adapter.replace(updated) // শিটে বদলানো আইটেম তালিকায় বসাও
        }.show()
    }
}
