/*
 * Bottom sheet with one transaction, loaded by id. A pending payment can be approved by hand;
 * the updated transaction then goes to onChanged.
 */
package com.prinetec.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

class TxnSheet(private val activity: Activity, private val id: Long, private val onChanged: (JSONObject) -> Unit) {

    private val dialog = BottomSheetDialog(activity)
    private val root: View = LayoutInflater.from(activity).inflate(R.layout.sheet_txn, null)
    private val btnApprove = root.findViewById<MaterialButton>(R.id.btnApprove)
    private val progress = root.findViewById<ProgressBar>(R.id.progress)
    private val txtError = root.findViewById<TextView>(R.id.txtError)

    fun show() {
        dialog.setContentView(root)
        btnApprove.setOnClickListener { approve() }
        dialog.show()
        busy(true)
        Bg.run({ Api(activity).transaction(id) }) { r ->
            busy(false)
            r.onSuccess { bind(it.optJSONObject("transaction") ?: it) }.onFailure { fail(it) }
        }
    }

    private fun approve() {
        busy(true)
        Bg.run({ Api(activity).approve(id) }) { r ->
            busy(false)
            r.onSuccess { res ->
                val t = res.optJSONObject("transaction") ?: return@onSuccess
                bind(t)
                res.optString("message").takeIf { it.isNotBlank() }?.let { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
                onChanged(t)
            }.onFailure { fail(it) }
        }
    }

    private fun bind(t: JSONObject) {
        fun field(key: String) = t.optString(key).takeIf { it.isNotBlank() && it != "null" }
        root.findViewById<TextView>(R.id.txtName).text = field("name") ?: t.optString("invoice_id")
        root.findViewById<TextView>(R.id.txtAmount).text = Fmt.money(t.optDouble("amount", 0.0))
        Ui.tone(root.findViewById(R.id.txtStatus), Fmt.txnStatus(activity, t.optString("status"), t.optBoolean("needs_review")))
        root.findViewById<TextView>(R.id.txtMeta).text = listOfNotNull(
            field("invoice_id")?.let { "ইনভয়েস: $it" }, field("method")?.let { "মাধ্যম: $it" },
            field("trx_id")?.let { "TrxID: $it" }, field("created_at")?.let { "সময়: $it" },
        ).joinToString("\n")
        btnApprove.visibility = if (t.optString("status") == "pending") View.VISIBLE else View.GONE
    }

    private fun fail(e: Throwable) {
        if (Session.handleExpired(activity, e)) { dialog.dismiss(); return }
        txtError.text = Api.friendly(e)
        txtError.visibility = View.VISIBLE
    }

    private fun busy(b: Boolean) {
        progress.visibility = if (b) View.VISIBLE else View.GONE
        btnApprove.isEnabled = !b
        if (b) txtError.visibility = View.GONE
    }
}
