/*
 * Fills one payment row from a transaction JSON object and sends row taps to the caller with that
 * object. Blank fields or the literal string "null" count as missing. The name falls back to
 * `invoice_id`, and the meta line joins method, transaction id and creation time with " · ",
 * leaving out any that are missing.
 */
package com.prinetec.app

import android.view.View
import android.widget.TextView
import org.json.JSONObject

/** একটা payment row বাইন্ড করে। */
object TxnBinder {
    fun bind(view: View, t: JSONObject, onClick: (JSONObject) -> Unit) {
        val ctx = view.context
        val methodKey = t.optString("method_key").takeIf { it.isNotBlank() && it != "null" }
        val name = t.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: t.optString("invoice_id")
        val trx = t.optString("trx_id").takeIf { it.isNotBlank() && it != "null" }

        Ui.badge(view.findViewById(R.id.txtBadge), Fmt.initials(name), Fmt.methodColor(methodKey))
        view.findViewById<TextView>(R.id.txtName).text = name
        view.findViewById<TextView>(R.id.txtMeta).text =
            listOfNotNull(t.optString("method").takeIf { it.isNotBlank() && it != "null" }, trx,
                t.optString("created_at").takeIf { it.isNotBlank() && it != "null" }).joinToString(" · ")
        view.findViewById<TextView>(R.id.txtAmount).text = Fmt.money(t.optDouble("amount", 0.0))
        val st = view.findViewById<TextView>(R.id.txtStatus)
        // The status text and its tone come from both `status` and `needs_review`.
        Ui.tone(st, Fmt.txnStatus(ctx, t.optString("status"), t.optBoolean("needs_review")))
        view.setOnClickListener { onClick(t) }
    }
}
