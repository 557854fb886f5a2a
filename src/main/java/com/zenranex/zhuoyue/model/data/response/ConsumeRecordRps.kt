package com.zenranex.zhuoyue.model.data.response

import com.zenranex.zhuoyue.model.data.ConsumeData

/**
 * 一页消费记录，count 为记录总数
 */
class ConsumeRecordRps(
    val count: Int = 0,
    val info: List<ConsumeData> = arrayListOf()
) : BaseResponse()
