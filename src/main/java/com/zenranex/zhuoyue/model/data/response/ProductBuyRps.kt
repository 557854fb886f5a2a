package com.zenranex.zhuoyue.model.data.response

/**
 * 购买结果：订单号与购买后的卓越币余额
 */
class ProductBuyRps(
    val order: String = "",
    val coin: String = ""
) : BaseResponse()
