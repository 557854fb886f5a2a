package com.zenranex.connector.base.model.data.response

/*
 * ld创建订单返回，code为"1"时成功
 * */
data class OrderResponse(
    val code: String = "",
    val message: String = "",
    val orderId: String = "",
    val order: String = ""
)
