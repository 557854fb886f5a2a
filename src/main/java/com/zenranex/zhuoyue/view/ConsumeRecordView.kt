/*
 * A one-method callback handing a screen each parsed ConsumeRecordRps reply.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.ConsumeRecordRps

/**
 * Receives one page of consume records.
 */
interface ConsumeRecordView {
    fun onConsumeRecordResponse(response: ConsumeRecordRps)
}
