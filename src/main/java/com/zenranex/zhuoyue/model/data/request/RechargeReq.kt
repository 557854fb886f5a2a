package com.zenranex.zhuoyue.model.data.request

/**
 * @Description: 请求购买金币
 */
data class RechargeReq(
    val token:String,	//用户在登陆后服务器返回的唯一标识符
    val order: String,//	cp方的订单号
    val charge: String,//	价格
    val chargechannel:String,//付费渠道
    val weixinpay:WeixinPay//微信支付参数
) : BaseRequest() {
    /**
     * A plain class, not a data class, so equals compares identity and toString shows no fields.
     */
    class WeixinPay(
        val weixinappid:String,//公众账号appid
        val mchid:String,//商户号
        val body: String,	//商品或支付单简要描述
        val detail: String,//商品名称明细列表
        val `package`: String,//扩展字段 格式:prepay_id=...
        val attach:String	//附加数据
    ) {
        companion object {
            /**
             * Each call returns a new instance with all six fields empty.
             */
            fun create(): WeixinPay {
                return WeixinPay("", "", "", "", "", "")
            }
        }
    }
}
