/*
 * A one-method callback handing a screen each parsed RechargeRecordRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.RechargeRecordRps

/**
 * Receives one page of recharge records.
 */
interface RechargeRecordView {
    fun onRechargeRecordResponse(response: RechargeRecordRps)
}
