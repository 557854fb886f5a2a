package com.zenranex.zhuoyue.model.data

/**
 * 消费/充值记录基类
 */
open class BasePayRecord(
    // 金额
    var coin: String = "0",
    // 时间
    var date: String = "0",
    // 订单号
    var orderid: String = ""
)
