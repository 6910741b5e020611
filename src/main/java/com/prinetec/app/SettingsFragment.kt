/*
 * Shows the merchant's plan, payment mode, background service state, permission states and device
 * details on a settings screen. The data comes from merchant and device JSON stored locally
 * through Session and Prefs. bind() copies that stored data into the views while the binding flag
 * is raised, so the switch listeners ignore its programmatic changes. refresh() fetches fresh data
 * from the server in the background, stores it in Prefs and then rebinds. User actions either
 * change a local setting (service switch), call the server (auto-mode switch via changeMode), or
 * hand off to MainActivity for permission and battery-saver requests.
 */
package com.prinetec.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

class SettingsFragment : Fragment(), Refreshable {

    private lateinit var switchAuto: MaterialSwitch
    private lateinit var switchService: MaterialSwitch
    /** প্রোগ্রাম্যাটিক সেট করার সময় listener সাড়া দেবে না */
    private var binding = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        switchAuto = view.findViewById(R.id.switchAuto)
        switchService = view.findViewById(R.id.switchService)

        // A server request goes out only for user toggles; when bind() sets isChecked, binding is
        // true, so the stored mode does not loop back as a request.
        switchAuto.setOnCheckedChangeListener { _, on ->
            if (!binding) changeMode(on)
        }
        switchService.setOnCheckedChangeListener { _, on ->
            if (binding) return@setOnCheckedChangeListener
            val ctx = requireContext()
            // The choice is persisted before the service is started or stopped, so bind() later
            // shows the same state from Prefs.
            Prefs(ctx).serviceEnabled = on
            if (on) PayService.start(ctx) else PayService.stop(ctx)
        }

        // This is a hard cast, so these click handlers require MainActivity as host; bind() uses a
        // safe cast and just returns instead.
        val main = activity as MainActivity

        view.findViewById<View>(R.id.rowSms).setOnClickListener {
            // If RECEIVE_SMS is already granted, the tap opens the system app settings; otherwise
            // it starts the permission request.
            if (main.granted(Manifest.permission.RECEIVE_SMS)) main.openAppSettings()
            else main.askPermissions()
        }
        view.findViewById<View>(R.id.rowNotif).setOnClickListener {
            if (main.notificationsAllowed()) main.openAppSettings() else main.askPermissions()
        }
        view.findViewById<View>(R.id.rowBattery).setOnClickListener {
            if (main.batteryExempt()) {
                Toast.makeText(main, "ঠিক আছে — অ্যাপটি ব্যাটারি সেভার থেকে মুক্ত।", Toast.LENGTH_SHORT).show()
            } else main.requestBatteryExemption()
        }
        view.findViewById<View>(R.id.rowDashboard).setOnClickListener {
            val url = Session.merchant(main).optString("dashboard_url")
                .takeIf { it.startsWith("http") } ?: "${Prefs(main).server}/user/surokkha-pay"
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
        view.findViewById<View>(R.id.btnLogout).setOnClickListener {
            MaterialAlertDialogBuilder(main)
                .setTitle("লগআউট করবেন?")
                .setMessage("লগআউট করলে এই ফোন থেকে পেমেন্ট SMS আর সার্ভারে যাবে না।")
                .setPositiveButton("লগআউট") { _, _ -> Session.logout(main) }
                .setNegativeButton("বাতিল", null)
                .show()
        }

        // Cached data is shown immediately, and refresh() replaces it once the server answers.
        bind()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Rebinding on resume picks up permission or battery changes made in system settings while
        // the user was away; it makes no network call.
        if (view != null) bind()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // onHiddenChanged runs only on show/hide transactions, not on first creation, so a refetch
        // happens each time the tab is shown again.
        if (!hidden) refresh()
    }

    override fun refresh() {
        if (view == null) return
        val ctx = requireContext().applicationContext
        // The application context is captured for the background call. The callback checks view
        // because the fragment's view may be destroyed before the result arrives.
        Bg.run({ Api(ctx).me() }) { r ->
            if (view == null) return@run
            r.onSuccess { me ->
                me.optJSONObject("merchant")?.let { Prefs(ctx).merchantJson = it.toString() }
                me.optJSONObject("device")?.let { Prefs(ctx).deviceJson = it.toString() }
                bind()
            }
            r.onFailure {
                // Here failures only go to the session-expiry handler; no toast is shown.
                Session.handleExpired(activity, it)
            }
        }
    }

    private fun bind() {
        val v = view ?: return
        val main = activity as? MainActivity ?: return
        val m = Session.merchant(main)
        val d = Session.device(main)
        binding = true

        val business = m.optString("business_name").ifBlank { "Surokkha Pay" }
        v.findViewById<TextView>(R.id.txtAvatar).text = Fmt.initials(business)
        v.findViewById<TextView>(R.id.txtBusiness).text = business
        // Blank values and the literal "null" (what optString gives for a JSON null) are dropped,
        // so with only an owner name "A" the line reads "A", and with both it reads "A · b".
        v.findViewById<TextView>(R.id.txtOwner).text =
            listOf(m.optString("owner_name"), m.optString("owner_email"))
                .filter { it.isNotBlank() && it != "null" }.joinToString(" · ")

        // বিলিং
        val planEl = v.findViewById<TextView>(R.id.txtPlan)
        val subscribed = m.optBoolean("subscribed")
        val expires = m.optString("expires_at").takeIf { it.isNotBlank() && it != "null" }
        planEl.text = (m.optString("plan").ifBlank { "প্ল্যান নেই" }) +
            (if (expires != null) " · $expires পর্যন্ত" else "")
        // Subscribed plans get gold ink on a gold pill; otherwise the text is white on a danger
        // pill.
        planEl.setTextColor(main.getColor(if (subscribed) R.color.gold_ink else R.color.white))
        Ui.pill(planEl, main.getColor(if (subscribed) R.color.gold else R.color.danger))

        // অটো-মোড
        val sms = m.optString("payment_mode") == "sms"
        switchAuto.isChecked = sms
        // When not subscribed, the switch still shows the stored mode but cannot be changed.
        switchAuto.isEnabled = subscribed
        v.findViewById<TextView>(R.id.txtAutoSub).text = when {
            !subscribed -> "সাবস্ক্রিপশন সক্রিয় থাকলে চালু করা যাবে"
            sms -> "SMS মিললে পেমেন্ট নিজে থেকে Paid হবে"
            else -> "বন্ধ — প্রতিটি পেমেন্ট নিজে approve করতে হবে"
        }

        // সার্ভিস
        val svcOn = Prefs(main).serviceEnabled
        switchService.isChecked = svcOn

        // অনুমতির স্ট্যাটাস
        state(v.findViewById(R.id.stateSms),
            main.granted(Manifest.permission.RECEIVE_SMS) && main.granted(Manifest.permission.READ_SMS))
        state(v.findViewById(R.id.stateNotif), main.notificationsAllowed())
        state(v.findViewById(R.id.stateBattery), main.batteryExempt())

        // ডিভাইস
        val devName = d.optString("name").ifBlank { Api.deviceName() }
        val sent = d.optInt("sms_count")
        val via = d.optString("login").takeIf { it == "qr" }?.let { " · QR লগইন" } ?: ""
        v.findViewById<TextView>(R.id.txtDevice).text = "$devName · $sent টি SMS পাঠিয়েছে$via"

        v.findViewById<TextView>(R.id.txtVersion).text =
            "Surokkha Pay v1.0.0 · ${Prefs(main).server.removePrefix("https://").removePrefix("http://")}"

        binding = false
    }

    private fun state(tv: TextView, ok: Boolean) {
        val ctx = tv.context
        Ui.tone(
            tv,
            if (ok) Fmt.Tone("চালু", ctx.getColor(R.color.brand), ctx.getColor(R.color.mint_bg))
            else Fmt.Tone("চালু করুন", ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_bg)),
        )
    }

    /**
     * The switch is disabled while the request runs. The final bind() re-enables it according to
     * subscribed and resets it to the stored mode, so on failure the unchanged merchant JSON flips
     * the switch back.
     */
    private fun changeMode(toSms: Boolean) {
        val ctx = requireContext().applicationContext
        switchAuto.isEnabled = false
        Bg.run({ Api(ctx).setMode(if (toSms) "sms" else "manual") }) { r ->
            if (view == null) return@run
            r.onSuccess { res ->
                res.optJSONObject("merchant")?.let { Prefs(ctx).merchantJson = it.toString() }
                Toast.makeText(ctx, res.optString("message"), Toast.LENGTH_SHORT).show()
            }
            r.onFailure {
                // A friendly error toast appears only when handleExpired did not handle the
                // failure.
                if (!Session.handleExpired(activity, it)) {
                    Toast.makeText(ctx, Api.friendly(it), Toast.LENGTH_LONG).show()
                }
            }
            bind()
        }
    }
}
