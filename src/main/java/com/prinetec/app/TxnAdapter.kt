/*
 * RecyclerView adapter over transaction JSON rows, each bound by TxnBinder into item_txn.
 */
package com.prinetec.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class TxnAdapter(private val onClick: (JSONObject) -> Unit) : RecyclerView.Adapter<TxnAdapter.VH>() {

    private val items = ArrayList<JSONObject>()

    fun set(list: List<JSONObject>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    fun append(list: List<JSONObject>) {
        val start = items.size
        items.addAll(list); notifyItemRangeInserted(start, list.size)
    }

    /** Puts an updated transaction in place of the row with the same id. */
    fun replace(updated: JSONObject) {
        val i = items.indexOfFirst { it.optLong("id") == updated.optLong("id") }
        if (i < 0) return
        items[i] = updated; notifyItemChanged(i)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_txn, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) = TxnBinder.bind(holder.itemView, items[position], onClick)

    class VH(v: View) : RecyclerView.ViewHolder(v)
}
