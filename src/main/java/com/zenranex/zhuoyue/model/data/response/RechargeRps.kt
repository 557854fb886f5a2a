/*
 * Reply to a recharge order: Alipay details are in desc, and WeChat prepay fields are in
 * weixinparam. weixinparam defaults to an empty object rather than null, and `package` is quoted
 * because it is a Kotlin keyword.
 */
package com.zenranex.zhuoyue.model.data.response

/**
 * 充值下单返回：支付宝为 desc(Base64 编码的订单信息)，微信为 weixinparam(预支付参数)
 */
class RechargeRps(
    val desc: String = "",
    val weixinparam: WeixinParam = WeixinParam()
) : BaseResponse() {

    /**
     * 微信预支付参数，原样交给微信 SDK
     */
    class WeixinParam(
        val appid: String = "",
        val partnerid: String = "",
        val prepayid: String = "",
        val noncestr: String = "",
        val timestamp: String = "",
        val `package`: String = "",
        val sign: String = ""
    )

    companion object {
        fun create(): RechargeRps {
            return RechargeRps()
        }
    }
}
