/*
 * Sends a WeChat payment prepared in a recharge response through the WeChat OpenSDK: pay copies
 * each field of weixinParam into a PayReq and sends it through an API object created for the app
 * id that getMetaData returns for WX_APP_ID.
 */
package com.zenranex.zhuoyue.view.helper

import android.app.Activity

import com.zenranex.zhuoyue.model.data.response.ProductInfoRps
import com.zenranex.zhuoyue.model.data.response.RechargeRps
import com.zenranex.zhuoyue.model.utils.getMetaData
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

internal class WxPayHelper(private val activity: Activity, private val payAction: Int,
                           private val productOrder: String, private val product: ProductInfoRps,
                           private val weixinParam: RechargeRps.WeixinParam) {
    /**
     * Nothing here waits for or checks the payment result; the request is only sent.
     */
    fun pay() {
        val api = WXAPIFactory.createWXAPI(activity, activity.getMetaData("WX_APP_ID"))
        val request = PayReq().apply {
            appId = weixinParam.appid
            partnerId = weixinParam.partnerid
            prepayId = weixinParam.prepayid
            nonceStr = weixinParam.noncestr
            timeStamp = weixinParam.timestamp
            packageValue = weixinParam.`package`
            sign = weixinParam.sign
            extData = ""
        }
        api.sendReq(request)
    }

}
