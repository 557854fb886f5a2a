/*
 * Supplies recharge-record rows to a RecyclerView through the data hooks of FooterAdapter. Each
 * new holder inflates the row layout, and binding fills it from one RechargeData: a pay method
 * label and icon, a formatted time and a converted amount. A tap on a row goes to the owning
 * PayRecordFragment with the record last bound to that holder.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.BasePayRecord
import com.zenranex.zhuoyue.model.data.RechargeData
import com.zenranex.zhuoyue.model.utils.formatTime
import com.zenranex.zhuoyue.view.fragment.PayRecordFragment

/**
 * Entries of list are cast to RechargeData at bind time, so every entry must be one.
 */
class RechargeAdapter(val list: List<BasePayRecord>,
                      val fragment: PayRecordFragment) : FooterAdapter() {

    override fun onCreateDataViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.zhuoyue_holder_recharge_record, parent, false)
        return RecordHolder(view, fragment)
    }

    override fun onBindDataViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        val holder = viewHolder as RecordHolder
        // A list entry that is not a RechargeData makes this cast throw ClassCastException.
        holder.bindData(list[position] as RechargeData)
    }

    override fun getDataItemCount(): Int = list.size

    class RecordHolder(val view: View,
                       val fragment: PayRecordFragment) : RecyclerView.ViewHolder(view) {

        private val tvPayWay: TextView = view.findViewById(R.id.zhuoyue_recharge_record_item_tv_pay_method)
        private val tvPayTime: TextView = view.findViewById(R.id.zhuoyue_recharge_record_item_tv_pay_time)
        private val tvPayMoney: TextView = view.findViewById(R.id.zhuoyue_recharge_record_item_tv_pay_money)
        private val ivPayType: ImageView = view.findViewById(R.id.zhuoyue_recharge_record_item_iv_pay_method)

        /**
         * Null until bindData first runs, so a tap before then does nothing.
         */
        private var record:RechargeData? = null

        init {
            // The listener is set once per holder and reads record when tapped, so a recycled
            // holder reports the record it currently shows.
            view.setOnClickListener(ClickProxy {
                record?.let { fragment.onItemClick(it) } })
        }

        fun bindData(record:RechargeData)
        {
            this.record = record
            // Only PAY_TYPE_ALIPAY maps to Alipay; every other paytype value is labelled WeChat.
            val type = if (record.paytype == RechargeData.PAY_TYPE_ALIPAY) {
                "支付宝"
            } else {
                "微信"
            }
            tvPayWay.text = type
            tvPayTime.text = formatTime(record.date.toLong())
            // Convert the stored amount using the SDK coin rate, falling back to 100
            val money = record.money.toInt() / (ZySDK.getCoinRate()?.rate?:100)
            val text = view.resources.getString(R.string.zhuoyue_adapter_money)
            tvPayMoney.text = String.format(text, money)
            // The icon uses the same Alipay test as the label, so they always agree.
            val res = if (record.paytype == RechargeData.PAY_TYPE_ALIPAY){
                R.mipmap.zhuoyue_alipay_icon
            } else{
                R.mipmap.zhuoyue_icon_wx_login
            }
            ivPayType.setImageResource(res)
        }
    }

    /**
     * Every data position reports one view type, so a single holder class serves them all.
     */
    override fun getDataItemViewType(position: Int): Int = VIEW_TYPE_DATA


}
