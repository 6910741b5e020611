/*
 * Lists SMS rows in a RecyclerView. set() replaces the whole list and redraws every row. Each row
 * shows a badge with the first letter of the provider label, a title made from the transaction ID
 * or the sender, the time, the amount, a state tone and the message body.
 */
package com.prinetec.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SmsAdapter : RecyclerView.Adapter<SmsAdapter.VH>() {

    private val items = ArrayList<SmsRow>()

    fun set(list: List<SmsRow>) {
        // The elements are copied into the adapter's own list, so later changes to the caller's
        // list do not show until set() runs again.
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_sms, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val v = holder.itemView
        val s = items[position]
        Ui.badge(v.findViewById(R.id.txtBadge), Fmt.providerLabel(s.provider).take(1), Fmt.methodColor(s.provider))
        v.findViewById<TextView>(R.id.txtTitle).text =
            s.trxId?.let { "${Fmt.providerLabel(s.provider)} · $it" }
                ?: "${Fmt.providerLabel(s.provider)} · ${s.sender}"
        v.findViewById<TextView>(R.id.txtTime).text = s.meta
        v.findViewById<TextView>(R.id.txtAmount).text =
            if (s.amount > 0) Fmt.money(s.amount) else ""
        Ui.tone(v.findViewById(R.id.txtState), Fmt.smsState(v.context, s.state))
        v.findViewById<TextView>(R.id.txtBody).text = s.body
    }

    class VH(v: View) : RecyclerView.ViewHolder(v)
}
