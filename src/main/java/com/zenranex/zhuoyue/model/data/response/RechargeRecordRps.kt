package com.zenranex.zhuoyue.model.data.response

import com.zenranex.zhuoyue.model.data.RechargeData

/**
 * 一页充值记录，count 为记录总数
 */
class RechargeRecordRps(
    val count: Int = 0,
    val info: List<RechargeData> = arrayListOf()
) : BaseResponse()
