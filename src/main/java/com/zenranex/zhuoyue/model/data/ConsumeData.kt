package com.zenranex.zhuoyue.model.data

/**
 * 消费记录实体类
 */
data class ConsumeData(
    val pname: String,
    val pnum: String
) : BasePayRecord()
