package com.zenranex.zhuoyue.model.data.request

/**
 * @Description: 游戏中充值记录
 */
data class PayRecordReq(
        val token:String,//用户在登陆后服务器返回的唯一标识符
        val pagesize:Int,//每页条数
        val pageindex: Int//页码
):BaseRequest()
