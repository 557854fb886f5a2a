/*
 * Drives a purchase paid in coins. It fetches the coin rate when ZySDK has none, then the product
 * info, and shows a pay dialog. From there it either opens RechargeActivity, or buys the product
 * and fetches the coin rate again to confirm. The presenter answers through the three view
 * callbacks, so the call order is pay, onCoinRateResponse, onProductInfoResponse, payClick,
 * onProductBuyResponse, onCoinRateResponse. The buySuccess flag decides which role a coin rate
 * response plays. ZySDK.closeByUser tells payDismiss whether closing the dialog means the user
 * gave up.
 */
package com.zenranex.zhuoyue.view.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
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
import com.zenranex.zhuoyue.view.ProductInfoView
import com.zenranex.zhuoyue.view.activity.RechargeActivity

internal class PayForBuyHelper(
        private val activity: Activity
) : CoinRateView,
        ProductInfoView,
        ProductBuyView,
        OnPayClickListener {

    // 这两个参数只有购买的时候才有值
    private var productId: String = ""
    private var productOrder: String = ""

    /**
     * Set only by onProductInfoResponse. onCoinRateResponse reads it only when buySuccess is true,
     * which follows a buy started from this dialog.
     */
    private lateinit var payDialog: AlertDialog
    /**
     * Never reset, so once a buy succeeds, every later coin rate response on this helper ends in
     * paySuccess.
     */
    private var buySuccess: Boolean = false
    private var productInfo: ProductInfoRps? = null

    private val progressDialog: AlertDialog by lazy {
        createProgressDialog(activity)
    }

    fun pay(productOrder: String, productId: String) {
        this.productOrder = productOrder
        this.productId = productId
        // 查询产品
        if (ZySDK.coinRate == null) {
            ZySDK.zyPresenter?.getCoinRate(this)
        } else {
            ZySDK.zyPresenter?.getProductInfo(productId, this)
        }
        progressDialog.show()
    }

    override fun onCoinRateResponse(coinRateRps: CoinRateRps) {
        if (coinRateRps.code == "1") {
            // Second pass after a buy: the refreshed rate confirms the purchase, so both dialogs
            // close and success is reported.
            if (buySuccess) {
                progressDialog.dismiss()
                payDialog.dismiss()
                ZySDK.zySDKListener?.paySuccess()
            } else {
                ZySDK.zyPresenter?.getProductInfo(productId, this)
            }
        } else {
            progressDialog.dismiss()
            Toast.makeText(activity, coinRateRps.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onProductInfoResponse(productInfoRps: ProductInfoRps) {
        progressDialog.dismiss()
        if (productInfoRps.code == "1") {
            productInfo = productInfoRps
            val name = ZySDK.loginUser?.realaccountname ?: ""
            payDialog = createPayDialog(
                    activity, name,
                    ZySDK.coinRate?.coin ?: 0,
                    productInfoRps, this
            )
            payDialog.show()
        } else {
            Toast.makeText(activity, productInfoRps.message, Toast.LENGTH_SHORT).show()
        }
    }

    // 购买后继续查询金额是否充值成功
    override fun onProductBuyResponse(productBuyRps: ProductBuyRps) {
        if (productBuyRps.code == "1") {
            buySuccess = true
            ZySDK.zyPresenter?.getCoinRate(this)
        } else {
            progressDialog.dismiss()
            Toast.makeText(activity, productBuyRps.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun payClick(activity: Activity, recharge: Boolean) {
        // Cleared so the dismissal caused by this click is not reported as payFailed; payDismiss
        // sets it back to true.
        ZySDK.closeByUser = false
        // 充值卓越币
        if (recharge) {
            val intent = Intent(activity, RechargeActivity::class.java).apply {
                putExtra("title", "卓越币充值")
                putExtra("payAction", RechargeActivity.RECHARGE_FOR_BUY)
                putExtra("productOrder", productOrder)
                putExtra("productInfo", productInfo)
            }
            activity.startActivity(intent)
        } else {
            // An empty product id is sent if product info was never loaded.
            ZySDK.zyPresenter?.buyProduct(productInfo?.productid ?: "", productOrder, productOrder, this)
            progressDialog.show()
        }
    }

    override fun payDismiss() {
        // 用户取消或点击了关闭按钮
        if (ZySDK.closeByUser) {
            ZySDK.zySDKListener?.payFailed()
        }
        ZySDK.closeByUser = true
    }
}
