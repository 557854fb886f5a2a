/*
 * Shows one entry from the payment records, using the values passed in the starting intent. The
 * `type` extra picks the layout: a recharge shows the amount, coins and payment method, and any
 * other type relabels the fields as a purchase and hides the recharge group. The amount shown is
 * the `money` extra divided by the cached coin rate.
 */
package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.support.constraint.Group
import android.view.View
import android.widget.TextView
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.data.RechargeData
import com.zenranex.zhuoyue.model.utils.formatTime
import com.zenranex.zhuoyue.view.fragment.PayRecordFragment

/*
 *
 * 充值记录详情页面
 *
 * */

class PayDetailActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_pay_record_detail)
        super.onCreate(savedInstanceState)
        val tvOrder = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_order)
        val tvTimeTitle = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_time_title)
        val tvTime = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_time)
        val tvWay = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_method)
        val tvMoney = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_money)
        val tvCoinTitle = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_convert_title)
        val tvCoin = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_convert)
        val gpRecharge = findViewById<Group>(R.id.zhuoyue_pay_detail_group)
        // A missing `type` extra is treated as a recharge.
        val type = intent.getIntExtra("type", PayRecordFragment.TYPE_RECHARGE)
        val order = intent.getStringExtra("order")
        // A missing time becomes "0" so `toLong()` gets a number; a non-numeric value would throw.
        val time = intent.getStringExtra("time") ?: "0"
        val money = intent.getStringExtra("money") ?: "0"
        val payType = intent.getStringExtra("payType")
        val coin = intent.getStringExtra("coin")

        tvTime.text = formatTime(time.toLong())
        tvOrder.text = order

        if (type == PayRecordFragment.TYPE_RECHARGE) {
            // Integer division by the cached rate, or by 100 if no rate is cached: a `money` of
            // "1050" with no rate shows 10, because the remainder is dropped. A missing `money`
            // shows 0.
            val moneyInt = money.toInt() / (ZySDK.coinRate?.rate ?: 100)
            tvMoney.text = String.format(
                    resources.getString(R.string.zhuoyue_pay_detail_money), moneyInt)
            tvCoin.text = String.format(
                    resources.getString(R.string.zhuoyue_pay_detail_coin), coin)
            // Only PAY_TYPE_ALIPAY shows 支付宝; any other value, including null, shows 微信.
            tvWay.text = if (payType == RechargeData.PAY_TYPE_ALIPAY) "支付宝" else "微信"
        } else {
            // Purchase records reuse the recharge layout: two titles are renamed, and the coin
            // text uses the `coin1` format instead of the `coin` format.
            tvTimeTitle.text = "购买时间:"
            tvCoinTitle.text = "消费金币:"
            tvCoin.text = String.format(
                    resources.getString(R.string.zhuoyue_pay_detail_coin1), coin)
            // Hides the recharge-only views, so the amount and method are never filled in for this
            // type.
            gpRecharge.visibility = View.GONE
        }
    }
}
