/*
 * Lists recharge amounts as chips, with at most one marked as chosen. The adapter keeps the chosen
 * position in select, where -1 means none. Each MoneyHolder compares its bound position with
 * select to pick its colors and background. A tap moves select to the tapped row, redraws the old
 * and new rows and reports the amount to RechargeActivity. updateSelect moves the selection
 * without calling the activity.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.view.activity.RechargeActivity

/**
 *
 * 类说明：充值金额
 *
 */
class MoneyAdapter(
    private val activity: RechargeActivity,
    var select: Int,
    private val dataList: MutableList<Int>
) :
    RecyclerView.Adapter<MoneyAdapter.MoneyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoneyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.zhuoyue_holder_buy, parent, false)
        return MoneyHolder(activity, this, view)
    }

    override fun onBindViewHolder(holder: MoneyHolder, position: Int) {
        holder.bindData(position)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Only the two affected rows are rebound: moving from 2 to 4 notifies rows 2 and 4, and moving
     * to -1 only clears the old row.
     */
    fun updateSelect(current: Int) {
        if (current == select) return
        val last = select
        select = current
        if (last != -1) {
            notifyItemChanged(last)
        }
        if (current != -1) {
            notifyItemChanged(current)
        }
    }

    class MoneyHolder(
        private val activity: RechargeActivity,
        private val moneyAdapter: MoneyAdapter,
        val view: View
    ) :
        RecyclerView.ViewHolder(view) {
        private val tvMoney = view.findViewById<TextView>(R.id.zhuoyue_tv_holder_money)
        /**
         * Position and amount from the last bindData, which the click listener reads.
         */
        private var current = 0
        private var money: Int = 0

        init {
            view.setOnClickListener(ClickProxy {
                if (current == moneyAdapter.select) return@ClickProxy
                val last = moneyAdapter.select
                moneyAdapter.select = current
                if (last != -1) {
                    moneyAdapter.notifyItemChanged(last)
                }
                moneyAdapter.notifyItemChanged(current)
                // Called after the redraw requests, and with the amount rather than the position.
                activity.moneySelect(money)
            })
        }

        fun bindData(position: Int) {
            current = position
            money = moneyAdapter.dataList[position]
            val resources = view.resources
            tvMoney.text = String.format(resources.getString(R.string.zhuoyue_money), this.money)

            // Both branches set the color and the background, so a recycled holder never keeps the
            // selected look.
            if (position == moneyAdapter.select) {
                tvMoney.setTextColor(resources.getColor(R.color.zhuoyue_white))
                tvMoney.background = resources.getDrawable(R.drawable.zhuoyue_blue_shape)
            } else {
                tvMoney.setTextColor(resources.getColor(R.color.zhuoyue_black01))
                tvMoney.background = resources.getDrawable(R.drawable.zhuoyue_shape_white_color)
            }
        }
    }
}
