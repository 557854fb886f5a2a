/*
 * Recharge record adding money and paytype; data-class equality and copy cover only these two, not
 * the inherited fields.
 */
package com.zenranex.zhuoyue.model.data

/**
 * 充值记录实体类
 */
data class RechargeData(
    // 充值金额
    val money: String,
    // 支付类型，见 PAY_TYPE_ALIPAY / PAY_TYPE_WECHAT
    val paytype: String
) : BasePayRecord() {
    companion object {
        const val PAY_TYPE_ALIPAY = "1"
        const val PAY_TYPE_WECHAT = "13"
    }
}
