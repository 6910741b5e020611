/*
 * Shows the home dashboard: a merchant header, four stat cards, a weekly bar chart, a
 * recent-transactions list and a stack of warning banners. On view creation it draws whatever
 * dashboard JSON was cached in Prefs, then calls refresh. refresh loads a fresh dashboard in the
 * background, caches it and passes it to render. render fills every section and then asks
 * renderBanners to rebuild the banners from the same merchant and stats objects. onResume redraws
 * only the banners, so they follow permission and sync state without a network call.
 */
package com.prinetec.app

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import java.util.Calendar
import org.json.JSONObject

/** হোম ট্যাব — গ্রিটিংস, বিজনেস কার্ড, স্ট্যাটাস ব্যানার, এই সপ্তাহ, সাম্প্রতিক লেনদেন. */
class HomeFragment : Fragment(), Refreshable {

    /**
     * Assigned in onViewCreated; refresh touches it only after checking that a view exists.
     */
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Set while a request is in flight so that swipes, tab switches and sheet callbacks cannot
     * start overlapping dashboard loads.
     */
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        swipe = view.findViewById(R.id.swipe)
        swipe.setColorSchemeResources(R.color.brand)
        swipe.setOnRefreshListener { refresh() }

        view.findViewById<View>(R.id.btnSeeAll).setOnClickListener { (activity as? MainActivity)?.openTab("payments") }
        setupStat(view, R.id.statDone, R.drawable.ic_check_circle, "সফল পেমেন্ট", R.color.brand, R.color.mint_bg)
        setupStat(view, R.id.statReview, R.drawable.ic_hourglass, "রিভিউ দরকার", R.color.warn, R.color.warn_bg)
        setupStat(view, R.id.statMonth, R.drawable.ic_trend, "এই মাসে", R.color.brand_mid, R.color.mint_bg)
        setupStat(view, R.id.statSms, R.drawable.ic_sms, "SMS মিলেছে", R.color.brand_dark, R.color.mint_bg)
        view.findViewById<View>(R.id.statReview).setOnClickListener { (activity as? MainActivity)?.openTab("payments") }
        view.findViewById<View>(R.id.statSms).setOnClickListener { (activity as? MainActivity)?.openTab("sms") }

        // ক্যাশড ড্যাশবোর্ড দিয়ে দ্রুত শুরু
        val prefs = Prefs(requireContext())
        // When a cached string exists, let returns a Result even if parsing failed, so
        // renderMerchant from the session runs only when nothing is cached.
        prefs.dashboardJson?.let {
            runCatching { render(JSONObject(it), false) }
        } ?: renderMerchant(Session.merchant(requireContext()))

        // Always runs after the cached render, so stale data is shown until the network answer
        // replaces it.
        refresh()
    }

    /**
     * With hide/show tab switching, becoming visible again counts as a reason to reload.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    override fun onResume() {
        super.onResume()
        // Banners depend on the SMS permission and on the stored sync issue, both of which can
        // change while the app is away.
        if (!isHidden && view != null) renderBanners()
    }

    override fun refresh() {
        // The view check matters because the swipe field exists only after onViewCreated.
        if (loading || view == null) return
        loading = true
        swipe.isRefreshing = true
        // The application context is captured so the background block and callback do not depend
        // on the fragment staying attached.
        val ctx = requireContext().applicationContext
        Bg.run({
            Bg.exec { SyncManager.flush(ctx) } // পেন্ডিং SMS সার্ভারে পাঠানো
            Api(ctx).dashboard()
        }) { r ->
            loading = false
            // loading is cleared before this check, so a late result after the view is destroyed
            // still lets the next refresh run.
            if (view == null) return@run
            swipe.isRefreshing = false
            r.getOrNull()?.let { d ->
                Prefs(ctx).dashboardJson = d.toString()
                d.optJSONObject("merchant")?.let { Prefs(ctx).merchantJson = it.toString() }
                render(d, animate = true)
            }
            r.exceptionOrNull()?.let {
                // An expired session is left to Session.handleExpired; any other error is shown as
                // a short toast.
                if (!Session.handleExpired(activity, it)) {
                    Toast.makeText(ctx, Api.friendly(it), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun render(d: JSONObject, animate: Boolean) {
        val v = view ?: return
        // Missing objects become empty JSONObjects, so every opt call below falls back to 0, 0.0
        // or an empty string.
        val m = d.optJSONObject("merchant") ?: JSONObject()
        renderMerchant(m)

        val s = d.optJSONObject("stats") ?: JSONObject()
        v.findViewById<TextView>(R.id.txtToday).text = Fmt.money(s.optDouble("today", 0.0))
        v.findViewById<TextView>(R.id.txtTodaySub).text =
            "${s.optInt("today_count")} টি পেমেন্ট · মোট ${Fmt.money(s.optDouble("total", 0.0))}"
        statValue(v, R.id.statDone, s.optInt("completed").toString())
        statValue(v, R.id.statReview, s.optInt("review").toString())
        statValue(v, R.id.statMonth, Fmt.money(s.optDouble("month", 0.0)))
        // Shown as matched over total, e.g. sms_matched 3 and sms_total 5 give "3/5".
        statValue(v, R.id.statSms, "${s.optInt("sms_matched")}/${s.optInt("sms_total")}")

        // সাপ্তাহিক বার চার্ট
        val week = d.optJSONArray("week")
        // Without a week array, the chart and week total keep whatever they showed before.
        if (week != null) {
            val bars = ArrayList<Float>(); val labels = ArrayList<String>()
            var weekTotal = 0.0
            for (i in 0 until week.length()) {
                // Skipping non-object entries keeps bars and labels the same length for setData.
                val day = week.optJSONObject(i) ?: continue
                val amt = day.optDouble("amount", 0.0)
                weekTotal += amt
                bars.add(amt.toFloat())
                labels.add(dayLabel(day.optString("label")))
            }
            v.findViewById<TextView>(R.id.txtWeekTotal).text = Fmt.money(weekTotal)
            v.findViewById<WeekChartView>(R.id.chart).setData(bars, labels)
        }

        // সাম্প্রতিক লেনদেন
        val list = v.findViewById<LinearLayout>(R.id.recentList)
        // Cleared first so repeated renders do not stack duplicate rows.
        list.removeAllViews()
        val recent = d.optJSONArray("recent")
        val inflater = LayoutInflater.from(v.context)
        recent?.let {
            for (i in 0 until it.length()) {
                val t = it.optJSONObject(i) ?: continue
                val row = inflater.inflate(R.layout.item_txn, list, false)
                TxnBinder.bind(row, t) { txn -> openTxn(txn) }
                list.addView(row)
            }
        }
        // Also covers a missing recent array, which leaves the list empty.
        v.findViewById<View>(R.id.txtEmpty).visibility = if (list.childCount == 0) View.VISIBLE else View.GONE

        // Passing the fresh merchant and review count stops renderBanners from falling back to the
        // session and cache.
        renderBanners(m, s.optInt("review"))

        if (animate) {
            list.alpha = 0f
            list.animate().alpha(1f).setDuration(250).start()
        }
    }

    private fun renderMerchant(m: JSONObject) {
        val v = view ?: return
        // A blank name falls back to the app name, which also feeds the avatar initials.
        val name = m.optString("business_name").ifBlank { "Surokkha Pay" }
        v.findViewById<TextView>(R.id.txtBusiness).text = name
        v.findViewById<TextView>(R.id.txtAvatar).text = Fmt.initials(name)
        v.findViewById<TextView>(R.id.txtGreeting).text = "${greeting()}, ${m.optString("owner_name").ifBlank { "স্বাগতম" }}"

        val live = v.findViewById<TextView>(R.id.txtLive)
        // can_accept defaults to true when absent, so only an explicit false or the local service
        // switch turns the pill to inactive.
        val active = m.optBoolean("can_accept", true) && Prefs(v.context).serviceEnabled
        live.text = if (active) "● সক্রিয়" else "● বন্ধ"
        live.setTextColor(v.context.getColor(if (active) R.color.mint else R.color.gold))
        Ui.pill(live, v.context.getColor(R.color.glass))
    }

    /** একাধিক ব্যানার জমা করে দেখায় — অনুমতি, সাবস্ক্রিপশন, রিভিউ, সিঙ্ক সমস্যা. */
    private fun renderBanners(merchant: JSONObject? = null, review: Int = -1) {
        val v = view ?: return
        // Banners need MainActivity for permission checks and tab switching; without it the box is
        // left untouched.
        val act = activity as? MainActivity ?: return
        val box = v.findViewById<LinearLayout>(R.id.bannerBox)
        box.removeAllViews()
        val m = merchant ?: Session.merchant(act)

        // SMS অনুমতি মিসিং হলে
        if (!act.granted(Manifest.permission.RECEIVE_SMS)) {
            banner(box, R.drawable.ic_sms, "SMS অনুমতি দরকার",
                "অনুমতি ছাড়া পেমেন্ট অটো-ভেরিফাই হবে না।", "অনুমতি দিন", true) { act.askPermissions() }
        }

        // সার্ভার ব্লক (নিষ্ক্রিয়/মেয়াদ শেষ)
        if (m.has("can_accept") && !m.optBoolean("can_accept")) {
            banner(box, R.drawable.ic_warning, "সাবস্ক্রিপশন সক্রিয় নয়",
                "পেমেন্ট নিতে ওয়েবসাইট থেকে প্ল্যান রিনিউ করুন।", "রিনিউ", true) { openUrl(m.optString("dashboard_url")) }
        } else {
            // মেয়াদ শেষ সতর্কতা
            val days = m.optInt("days_left", 99)
            // days_left defaults to 99, so a missing value never warns; e.g. days_left 3 with a
            // real expires_at shows the banner. The "null" comparison catches a JSON null read
            // through optString.
            if (days in 0..5 && m.optString("expires_at").isNotBlank() && m.optString("expires_at") != "null") {
                banner(box, R.drawable.ic_warning, "মেয়াদ শেষ হচ্ছে",
                    "আর ${m.optInt("days_left")} দিন বাকি (${m.optString("expires_at")})।", "রিনিউ", false) { openUrl(m.optString("dashboard_url")) }
            }
        }

        // রিভিউয়ের অপেক্ষায় থাকা পেমেন্ট
        val pending = if (review >= 0) review else
            Prefs(act).dashboardJson?.let { runCatching { JSONObject(it).getJSONObject("stats").optInt("review") }.getOrNull() } ?: 0
        // review is -1 on the onResume path, so the count comes from the cached stats; a missing
        // or unparsable cache yields 0 and no banner.
        if (pending > 0) {
            banner(box, R.drawable.ic_hourglass, "$pending টি পেমেন্ট রিভিউ দরকার",
                "TrxID এসেছে কিন্তু SMS মেলেনি।", "দেখুন", false) { act.openTab("payments") }
        }

        // সবশেষ সিঙ্ক সমস্যা
        Prefs(act).syncIssue?.let {
            // The stored issue text itself becomes the banner body.
            banner(box, R.drawable.ic_warning, "SMS সিঙ্ক বন্ধ", it, "দেখুন", true) { act.openTab("sms") }
        }
    }

    /**
     * danger selects the red palette, otherwise the warning palette; the same foreground colour
     * tints the icon, title and button.
     */
    private fun banner(box: LinearLayout, icon: Int, title: String, text: String, action: String, danger: Boolean = false, onClick: () -> Unit) {
        val ctx = box.context
        val row = LayoutInflater.from(ctx).inflate(R.layout.view_banner, box, false)
        val fg = ctx.getColor(if (danger) R.color.danger else R.color.warn)
        val bg = ctx.getColor(if (danger) R.color.danger_bg else R.color.warn_bg)
        Ui.pill(row, bg, 16f)

        row.findViewById<ImageView>(R.id.bannerIcon).apply {
            setImageResource(icon); setColorFilter(fg)
        }
        row.findViewById<TextView>(R.id.bannerTitle).apply { this.text = title; setTextColor(fg) }
        row.findViewById<TextView>(R.id.bannerText).apply { this.text = text; setTextColor(ctx.getColor(R.color.ink_soft)) }

        row.findViewById<MaterialButton>(R.id.bannerAction).apply {
            this.text = action
            backgroundTintList = ColorStateList.valueOf(fg)
            setTextColor(ctx.getColor(R.color.white))
            setOnClickListener { onClick() }
        }
        box.addView(row)
    }

    private fun openTxn(t: JSONObject) {
        val a = activity ?: return
        // Closing the sheet's action reloads the dashboard so the list and stats reflect any
        // change made there.
        TxnSheet(a, t.optLong("id")) { refresh() }.show()
    }

    private fun openUrl(url: String) {
        // Blank and literal "null" URLs are ignored; runCatching drops the failure if no app can
        // open the link.
        if (url.isBlank() || url == "null") return
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    /**
     * Sets only the fixed parts of a card; statValue fills in the number on each render.
     */
    private fun setupStat(root: View, statId: Int, icon: Int, label: String, iconTint: Int, boxTint: Int) {
        val card = root.findViewById<View>(statId)
        val ctx = root.context
        card.findViewById<ImageView>(R.id.statIcon).apply {
            setImageResource(icon); setColorFilter(ctx.getColor(iconTint))
        }
        card.findViewById<View>(R.id.statIconBox).let { Ui.pill(it, ctx.getColor(boxTint), 12f) }
        card.findViewById<TextView>(R.id.statLabel).text = label
    }

    private fun statValue(root: View, statId: Int, value: String) {
        root.findViewById<View>(statId).findViewById<TextView>(R.id.statValue).text = value
    }

    /**
     * Hour ranges are inclusive: 13 gives afternoon, 18 evening, and 20 or 3 fall to night.
     */
    private fun greeting(): String = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 5..11 -> "শুভ সকাল"
        in 12..16 -> "শুভ দুপুর"
        in 17..19 -> "শুভ সন্ধ্যা"
        else -> "শুভ রাত্রি"
    }

    /**
     * Matching is case-insensitive; any label not listed is shown unchanged.
     */
    private fun dayLabel(en: String): String = when (en.lowercase()) {
        "sat" -> "শনি"; "sun" -> "রবি"; "mon" -> "সোম"; "tue" -> "মঙ্গল"
        "wed" -> "বুধ"; "thu" -> "বৃহঃ"; "fri" -> "শুক্র"; else -> en
    }
}
