package com.zenranex.zhuoyue.model.data.request

/**
 * @Description: 模拟充值
 */
data class MockPayReq(
        val charge:String,//金额
        val token:String//用户在登陆后服务器返回的唯一标识符
) : BaseRequest()
