/*
 * Shows consume records in a list that FooterAdapter ends with a load-more footer. Each row is a
 * RecordHolder that turns one ConsumeData into a title, a time and a coin line. Tapping a row
 * hands the bound record back to the PayRecordFragment. Rows are filled from the list by position,
 * so the list passed in is read on every bind.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.BasePayRecord
import com.zenranex.zhuoyue.model.data.ConsumeData
import com.zenranex.zhuoyue.model.utils.formatTime
import com.zenranex.zhuoyue.view.fragment.PayRecordFragment

class ConsumeAdapter(val list: List<BasePayRecord>, val fragment: PayRecordFragment) :
    FooterAdapter() {

    override fun onCreateDataViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent?.context)
                .inflate(R.layout.zhuoyue_holder_consume_record, parent, false)
        return RecordHolder(view, fragment)
    }

    override fun onBindDataViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        // Every element of list must be a ConsumeData, because the base type is cast down here and
        // any other subtype throws ClassCastException.
        val holder: RecordHolder = viewHolder as RecordHolder
        holder.bindData(list[position] as ConsumeData)
    }

    override fun getDataItemCount(): Int {
        return list.size
    }

    override fun getDataItemViewType(position: Int): Int {
        return VIEW_TYPE_DATA
    }


    class RecordHolder(val view: View, val fragment: PayRecordFragment) :
        RecyclerView.ViewHolder(view) {
        /**
         * Null until the first bindData, so a tap on a row that was never bound sends nothing to
         * the fragment.
         */
        private var record: ConsumeData? = null

        private val tvPayTitle: TextView = view.findViewById(R.id.zhuoyue_consume_record_item_tv_pay_title)
        private val tvPayTime: TextView = view.findViewById(R.id.zhuoyue_consume_record_item_tv_pay_time)
        private val tvPayCoin: TextView = view.findViewById(R.id.zhuoyue_consume_record_item_tv_pay_coin)

        init {
            view.setOnClickListener(ClickProxy {
                record?.let {
                    fragment.onItemClick(it)
                }
            })
        }

        fun bindData(record: ConsumeData) {
            this.record = record

            // The coin is converted with toInt and then divided as an integer, so a coin of 25
            // gives 2 and anything under 10 gives 0.
            val game = record.coin.toInt() / 10
            tvPayTitle.text = String.format(view.resources.getString(R.string.zhuoyue_consume_title), game, record.pnum)
            tvPayTime.text = formatTime(record.date.toLong())
            tvPayCoin.text = String.format(view.resources.getString(R.string.zhuoyue_consume_coin), record.coin)
        }
    }
}
