/*
 * A one-method callback handing a screen the parsed CreateOrderRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.CreateOrderRps

/**
 * Receives the created recharge order.
 */
interface CreateOrderView {
    fun onCreateOrderResponse(createOrderRps: CreateOrderRps)
}
