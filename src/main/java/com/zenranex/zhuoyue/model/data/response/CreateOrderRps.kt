package com.zenranex.zhuoyue.model.data.response

/**
 * 创建的充值订单号
 */
class CreateOrderRps(val order: String = "") : BaseResponse()
