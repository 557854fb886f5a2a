/*
 * Runs the steps after a payment. paySuccess shows a progress dialog and asks ZySDK.zyPresenter
 * for the coin rate. A successful onCoinRateResponse then finishes the recharge activity, or, once
 * a purchase went through, reports success to ZySDK.zySDKListener. The pay dialog's choices come
 * back through payClick: recharging opens RechargeActivity, and buying calls buyProduct. A
 * successful onProductBuyResponse sets buySuccess and fetches the coin rate again, so the same
 * handler ends the flow. The shared ZySDK.closeByUser flag tells a user closing the pay dialog
 * apart from the helper moving on.
 */
package com.zenranex.zhuoyue.view.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.data.response.CoinRateRps
import com.zenranex.zhuoyue.model.data.response.ProductBuyRps
import com.zenranex.zhuoyue.model.data.response.ProductInfoRps
import com.zenranex.zhuoyue.model.utils.createPayDialog
import com.zenranex.zhuoyue.model.utils.createProgressDialog
import com.zenranex.zhuoyue.view.CoinRateView
import com.zenranex.zhuoyue.view.OnPayClickListener
import com.zenranex.zhuoyue.view.ProductBuyView
import com.zenranex.zhuoyue.view.activity.RechargeActivity

internal class PaySuccessHelper(private val activity: Activity, private val payAction: Int,
                                private val productOrder: String, private val product: ProductInfoRps)
    : CoinRateView, OnPayClickListener, ProductBuyView {

    private var progressDialog: AlertDialog? = null
    /**
     * Built on first use from the activity held by ZySDK.activityRf, with the account name and
     * coin balance read at that moment; if no activity is held then, it stays null for the
     * helper's life.
     */
    private val payDialog: AlertDialog? by lazy {
        val account = ZySDK.loginUser?.realaccountname?: ""
        val coin = ZySDK.coinRate?.coin?: 0
        ZySDK.activityRf?.get()?.let {
            it.createPayDialog(account, coin, product, this)
        }
    }
    private var buySuccess = false

    fun paySuccess() {
        progressDialog = activity.createProgressDialog()
        progressDialog?.show()
        ZySDK.zyPresenter?.getCoinRate(this)
    }

    override fun onCoinRateResponse(coinRateRps: CoinRateRps) {
        progressDialog?.dismiss()
        // Any other code only closes the progress dialog.
        if (coinRateRps.code == "1") {
            if (buySuccess) {
                payDialog?.dismiss()
                ZySDK.zySDKListener?.paySuccess()
            } else {
                if (payAction == RechargeActivity.RECHARGE_ONLY) {
                    activity.setResult(RechargeActivity.RESULT_CODE_RECHARGE_SUCCESS)
                }
                ZySDK.closeByUser = false
                activity.finish()
                // The dialog is shown 500 ms after the recharge activity is finished, and it
                // belongs to the activity from ZySDK.activityRf, not the finished one.
                if (payAction == RechargeActivity.RECHARGE_FOR_BUY) {
                    Handler(Looper.myLooper()!!).postDelayed({
                        payDialog?.show()
                    }, 500)
                }
            }
        }
    }

    /**
     * The activity parameter shadows the constructor one, so RechargeActivity is started from the
     * caller's activity. Clearing closeByUser first keeps the next payDismiss from reporting a
     * failure.
     */
    override fun payClick(activity: Activity, recharge: Boolean) {
        ZySDK.closeByUser = false
        if (recharge) { //充值
            activity.startActivity(Intent(activity, RechargeActivity::class.java).apply {
                putExtra("title", "卓越币充值")
                putExtra("payAction", RechargeActivity.RECHARGE_FOR_BUY)
                putExtra("productOrder", productOrder)
                putExtra("productInfo", product)
            })
        } else { //购买
            ZySDK.zyPresenter?.buyProduct(product.productid, productOrder, productOrder, this)
            ZySDK.activityRf?.get()?.let {
                progressDialog = it.createProgressDialog()
                progressDialog?.show()
            }

        }
    }

    override fun payDismiss() {
        if (ZySDK.closeByUser) {
            ZySDK.zySDKListener?.payFailed()
        }
        ZySDK.closeByUser = true
    }

    override fun onProductBuyResponse(productBuyRps: ProductBuyRps) {
        if (productBuyRps.code == "1") {
            buySuccess = true
            ZySDK.zyPresenter?.getCoinRate(this)
        } else {
            progressDialog?.dismiss()
            Toast.makeText(activity, productBuyRps.message, Toast.LENGTH_SHORT).show()
        }
    }


}
