/*
 * Runs a recharge screen where the user picks an amount and a payment channel, then pays through a
 * two-step server exchange. Tapping the confirm button asks the presenter to create an order.
 * `onCreateOrderResponse` stores the order number and calls `recharge`. `onRechargeResponse` then
 * hands the result to the Alipay or WeChat helper in `jumpToPay`. In mock mode the button instead
 * calls `mockRecharge`, and a success goes straight to `PaySuccessHelper`. The amount `EditText`,
 * the preset list adapter and the order text are kept in step through `afterTextChanged` and
 * `moneySelect`.
 */
package com.zenranex.zhuoyue.view.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.request.RechargeReq
import com.zenranex.zhuoyue.model.data.response.CreateOrderRps
import com.zenranex.zhuoyue.model.data.response.MockRechargeRps
import com.zenranex.zhuoyue.model.data.response.ProductInfoRps
import com.zenranex.zhuoyue.model.data.response.RechargeRps
import com.zenranex.zhuoyue.model.utils.baseDecode
import com.zenranex.zhuoyue.model.utils.getMetaData
import com.zenranex.zhuoyue.model.utils.zyLog
import com.zenranex.zhuoyue.view.CreateOrderView
import com.zenranex.zhuoyue.view.MockRechargeView
import com.zenranex.zhuoyue.view.RechargeView
import com.zenranex.zhuoyue.view.adapter.MoneyAdapter
import com.zenranex.zhuoyue.view.helper.AliPayHelper
import com.zenranex.zhuoyue.view.helper.PaySuccessHelper
import com.zenranex.zhuoyue.view.helper.WxPayHelper

/**
 * Is its own click listener, text watcher and presenter callback target, so every server reply for
 * this screen arrives back in this activity.
 */
class RechargeActivity : BaseActivity(), View.OnClickListener, TextWatcher, RechargeView,
    CreateOrderView, MockRechargeView {
    /**
     * The two channel constants double as the channel code sent to the server (as a string) and as
     * the values held in `selectPay`.
     */
    companion object {
        const val RECHARGE_FOR_BUY = 0
        const val RECHARGE_ONLY = 1
        const val ALIPAY_CHANNEL = 11
        const val WECHAT_CHANNEL = 41
        const val RESULT_CODE_RECHARGE_SUCCESS = 10
    }

    private lateinit var ivRight: ImageView
    private lateinit var ivPayWx: ImageView
    private lateinit var ivPayZfb: ImageView
    private lateinit var tvPayMethod: TextView
    private lateinit var etMoney: EditText
    private lateinit var moneyAdapter: MoneyAdapter
    private lateinit var tvOrder: TextView

    private val gson: Gson by lazy { Gson() }
    private var rechargeOrder = "" //成功创建的充值订单号
    private var productOrder = ""
    /**
     * Decides which `payAction` value the payment helpers receive; it is read from the launching
     * intent in `onCreate`.
     */
    private var payAction = RECHARGE_FOR_BUY
    /**
     * Starts at -1 so the first `switchPay` call never returns early and its deselect step matches
     * no channel.
     */
    private var selectPay = -1
    /**
     * Both values are read once when the activity is constructed; `rate` converts a recharge
     * amount into coins, defaulting to 100 when no rate is set.
     */
    private val coin: Int = ZySDK.coinRate?.coin ?: 0
    private val rate: Int = ZySDK.coinRate?.rate ?: 100
    private var productInfo = ProductInfoRps.create()
    private val moneyList: ArrayList<Int> = arrayListOf(10, 30, 100, 500, 1000, 2000)
    /**
     * Upper limit enforced in `afterTextChanged`; it equals the last preset, 2000.
     */
    private val maxMoney = moneyList.last()

    /**
     * Built on first use, when the top-right button is tapped; each menu entry opens its screen
     * and closes the popup.
     */
    private val popupWindow: PopupWindow by lazy {
        val popupView =
            LayoutInflater.from(this).inflate(R.layout.zhuoyue_popup_recharge, FrameLayout(this))
        val tvRecord: TextView = popupView.findViewById(R.id.zhuoyue_recharge_pop_tv_record)
        val tvHelp: TextView = popupView.findViewById(R.id.zhuoyue_recharge_pop_tv_help)

        val popWidth = resources.getDimension(R.dimen.zhuoyue_pop_recharge_width).toInt()
        val pw = PopupWindow(popupView, popWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it.
        pw.isFocusable = true
        pw.isOutsideTouchable = true
        tvRecord.setOnClickListener(ClickProxy {
            val intent = Intent(this, PayRecordActivity::class.java)
            intent.putExtra("title", "支付记录")
            startActivity(intent)
            pw.dismiss()
        })
        tvHelp.setOnClickListener(ClickProxy {
            val intent = Intent(this, PayHelpActivity::class.java)
            intent.putExtra("title", "支付帮助")
            startActivity(intent)
            pw.dismiss()
        })
        pw
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_recharge)
        super.onCreate(savedInstanceState)
        ivRight = findViewById(R.id.zhuoyue_iv_recharge_right)
        val tvAccount: TextView = findViewById(R.id.zhuoyue_recharge_tv_account)
        val tvMoney: TextView = findViewById(R.id.zhuoyue_recharge_tv_money)
        tvOrder = findViewById(R.id.zhuoyue_recharge_tv_order)
        tvPayMethod = findViewById(R.id.zhuoyue_recharge_tv_method)
        etMoney = findViewById(R.id.zhuoyue_recharge_et_money)
        val rvRecharge: RecyclerView = findViewById(R.id.zhuoyue_recharge_rv)
        val btnRecharge: Button = findViewById(R.id.zhuoyue_recharge_btn)
        ivPayWx = findViewById(R.id.zhuoyue_recharge_iv_pay_wx)
        ivPayZfb = findViewById(R.id.zhuoyue_recharge_iv_pay_zfb)

        ivPayWx.setOnClickListener(ClickProxy(this))
        ivPayZfb.setOnClickListener(ClickProxy(this))
        ivRight.setOnClickListener(ClickProxy(this))
        btnRecharge.setOnClickListener(ClickProxy(this))
        etMoney.addTextChangedListener(this)
        rvRecharge.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        moneyAdapter = MoneyAdapter(this, 0, moneyList)
        rvRecharge.adapter = moneyAdapter
        //初始化时隐藏禁用的渠道
        var disableZfb = false
        // Each disabled channel hides its icon; a disabled Alipay also makes WeChat the default
        // selection below.
        val disablePay = ZySDK.initData?.settings?.disablePay
        if (disablePay != null) {
            for (disable in disablePay) {
                if (disable == "weixin") {
                    ivPayWx.visibility = View.GONE
                } else if (disable == "zhifubao") {
                    ivPayZfb.visibility = View.GONE
                    disableZfb = true
                }
            }
        }
        //区分是单纯充值还是充值购买
        var recharge: Int
        // `RECHARGE_ONLY` preselects the smallest preset; any other value reads the product extras
        // so the helpers can finish the purchase after payment.
        payAction = intent.getIntExtra("payAction", RECHARGE_FOR_BUY)
        if (payAction == RECHARGE_ONLY) {
            recharge = moneyList[0]
        } else {
            productOrder = intent.getStringExtra("productOrder") ?: ""
            productInfo = intent.getParcelableExtra("productInfo") ?: ProductInfoRps.create()
            // Only the shortfall is charged, using integer division: a price of 1500 with 300
            // coins held at rate 100 gives (1500-300)/100 = 12.
            val productPrice = productInfo.productprice.toInt()
            recharge = (productPrice - coin) / rate //实际充值金额为商品价格-持有卓越币
        }
        //初始化UI
        val order = String.format(resources.getString(R.string.zhuoyue_recharge_order), rate * recharge, recharge)
        tvOrder.text = order
        // Setting the text fires `afterTextChanged`, which also updates the preset highlight for
        // this starting amount.
        etMoney.setText(recharge.toString())
        ZySDK.loginUser?.let { tvAccount.text = it.realaccountname }
        tvMoney.text = String.format(resources.getString(R.string.zhuoyue_pay_money), coin.toString())
        if (disableZfb) switchPay(WECHAT_CHANNEL) else switchPay(ALIPAY_CHANNEL)
        // Mock mode hides the amount entry and channel icons, so the amount set above is the one
        // charged.
        if (ZySDK.mockRecharge) {
            etMoney.visibility = View.GONE
            rvRecharge.visibility = View.GONE
            ivPayWx.visibility = View.GONE
            ivPayZfb.visibility = View.GONE
            tvPayMethod.text = "测试充值"
        }
    }

    //点击选择充值数额
    fun moneySelect(money: Int) {
        // Called when a preset is tapped; the `setText` below also runs `afterTextChanged`, which
        // moves the adapter highlight.
        val order = String.format(resources.getString(R.string.zhuoyue_recharge_order), rate * money, money)
        tvOrder.text = order
        etMoney.setText(money.toString())
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_iv_recharge_right -> { //点击右上角按钮
                popupWindow.showAsDropDown(ivRight)
            }
            R.id.zhuoyue_recharge_btn -> { //点击确定按钮
                // The dialog shown below stays open through order creation and is dismissed in
                // `onRechargeResponse`, or in `onCreateOrderResponse` on failure.
                val finalMoney = etMoney.text.toString()
                if (TextUtils.isEmpty(finalMoney)) {
                    Toast.makeText(this, "金额不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                if (ZySDK.mockRecharge) {
                    val money = finalMoney.toInt()
                    // The mock request sends the coin amount, for example 30 at rate 100 sends
                    // "3000".
                    ZySDK.zyPresenter?.mockRecharge((money * rate).toString(), this)
                } else {
                    ZySDK.zyPresenter?.createOrder(this)
                }
                progressDialog.show()
            }
            R.id.zhuoyue_recharge_iv_pay_wx -> switchPay(WECHAT_CHANNEL)
            R.id.zhuoyue_recharge_iv_pay_zfb -> switchPay(ALIPAY_CHANNEL)
        }
    }

    //发送充值请求
    private fun recharge(finalMoney: String) {
        // Builds WeChat parameters from manifest metadata only when WeChat is selected; other
        // channels send a default `WeixinPay`, which is serialized to JSON either way.
        val description = "${finalMoney.toInt() * rate}卓越币"
        val weixin = when (selectPay) {
            WECHAT_CHANNEL -> {
                val appId = getMetaData(this,"WX_APP_ID")
                val partnerId = getMetaData(this,"WX_PARTNER_ID")
                val extData = "gameid=${ZySDK.appInfo?.gameId}|appid=${ZySDK.appInfo?.appId}|package=$packageName"
                RechargeReq.WeixinPay(appId, partnerId, description, description, packageName, extData)
            }
            else -> RechargeReq.WeixinPay.create()
        }
        val weixinJson = gson.toJson(weixin)
        // Uses `rechargeOrder`, which is set by `onCreateOrderResponse`, so this call must come
        // after order creation succeeds.
        ZySDK.zyPresenter?.recharge(rechargeOrder, (finalMoney.toInt() * rate).toString(), selectPay.toString(), weixinJson, this)
        progressDialog.show()
    }

    //切换支付方式
    private fun switchPay(pay: Int) {
        // Deselects the previous icon before selecting the new one, so only one channel is ever
        // shown as selected.
        if (pay == selectPay) return
        changePay(selectPay, false)
        changePay(pay, true)
        selectPay = pay
    }

    /**
     * Only a selection updates the method label; a deselection just swaps the icon back to normal.
     * Unknown values such as -1 do nothing.
     */
    private fun changePay(pay: Int, select: Boolean) {
        when (pay) {
            ALIPAY_CHANNEL -> {
                if (select) {
                    tvPayMethod.text = resources.getString(R.string.zhuoyue_pay_zfb)
                    ivPayZfb.setImageResource(R.mipmap.zhuoyue_button_zhifub_select)
                } else ivPayZfb.setImageResource(R.mipmap.zhuoyue_button_zhifub_normal)
            }
            WECHAT_CHANNEL -> {
                if (select) {
                    tvPayMethod.text = resources.getString(R.string.zhuoyue_pay_wx)
                    ivPayWx.setImageResource(R.mipmap.zhuoyue_button_wx_select)
                } else ivPayWx.setImageResource(R.mipmap.zhuoyue_button_wx_normal)
            }
        }
    }


    //EditText相关监听
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        println()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        println()
    }

    /**
     * Runs on every edit, including the `setText` calls made by `onCreate`, `moneySelect` and the
     * cap below.
     */
    override fun afterTextChanged(s: Editable) {
        val inputMoney = s.toString()
        if (TextUtils.isEmpty(inputMoney)) return
        val money = inputMoney.toInt()
        // Typing 2500 replaces the text with 2000 and returns, so this pass does no further work.
        if (money > maxMoney) {
            // The nested call for the capped text writes the order line.
            etMoney.setText(maxMoney.toString())
            return
        }
        // An amount that is not a preset, such as 50, leaves -1, which is passed to
        // `updateSelect`.
        var selectPos = -1
        for ((index, item) in moneyList.withIndex()) {
            if (money == item) {
                selectPos = index
                break
            }
        }
        tvOrder.text = String.format(resources.getString(R.string.zhuoyue_recharge_order), rate * money, money)
        moneyAdapter.updateSelect(selectPos)
    }

    /**
     * Code "1" means the order was created; the recharge request then reads the amount currently
     * in the field.
     */
    override fun onCreateOrderResponse(createOrderRps: CreateOrderRps) {
        if (createOrderRps.code == "1") {
            rechargeOrder = createOrderRps.order
            recharge(etMoney.text.toString())
        } else {
            progressDialog.dismiss()
            Toast.makeText(this, createOrderRps.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Success forwards the response to the selected channel's helper; failure shows the server
     * message.
     */
    override fun onRechargeResponse(rechargeRps: RechargeRps) {
        progressDialog.dismiss()
        if (rechargeRps.code == "1") {
            jumpToPay(rechargeRps)
        } else {
            Toast.makeText(this, rechargeRps.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * `setIntent` makes later `getIntent` calls see this intent; a true `wxPaySuccess` extra
     * finishes the flow with the stored product data.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        zyLog("RechargeActivity onNewIntent")
        intent?.let {
            val wxPaySuccess = it.getBooleanExtra("wxPaySuccess", false)
            if (wxPaySuccess) {
                PaySuccessHelper(this, payAction, productOrder, productInfo).paySuccess()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 用户关闭界面时回调支付失败
        if (ZySDK.closeByUser) ZySDK.zySDKListener?.payFailed()
        // Calls `payFailed` when `closeByUser` is true, then restores the flag to true so the next
        // screen starts with the same default.
        ZySDK.closeByUser = true
    }

    /**
     * Alipay receives the decoded `desc` as its order info, while WeChat receives `weixinparam`
     * unchanged; any other `selectPay` does nothing.
     */
    private fun jumpToPay(rechargeRps: RechargeRps) {
        when (selectPay) {
            ALIPAY_CHANNEL -> {
                val orderInfo = rechargeRps.desc.baseDecode()
                AliPayHelper(this, orderInfo, payAction, productOrder, productInfo).pay()
            }
            WECHAT_CHANNEL -> {
                WxPayHelper(this, payAction, productOrder, productInfo, rechargeRps.weixinparam).pay()
            }
        }
    }

    /**
     * Handles the mock reply; the server message is shown whether or not the code is "1".
     */
    override fun onRechargeResponse(rechargeRps: MockRechargeRps) {
        progressDialog.dismiss()
        if (rechargeRps.code == "1") {
            PaySuccessHelper(this, payAction, productOrder, productInfo).paySuccess()
        }
        Toast.makeText(this, rechargeRps.message, Toast.LENGTH_SHORT).show()
    }
}
