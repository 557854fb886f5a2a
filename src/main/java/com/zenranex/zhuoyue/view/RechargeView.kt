/*
 * A one-method callback handing a screen the parsed RechargeRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.RechargeRps

/**
 * Receives the recharge order reply with the pay parameters.
 */
interface RechargeView {
    fun onRechargeResponse(rechargeRps: RechargeRps)
}
