package com.zenranex.zhuoyue.model.data.response

/**
 * isbind 1 表示该帐号已绑定手机
 */
class VerifyIsBindRps(
    val isbind: Int = 0,
    val mobile: String = ""
) : BaseResponse()
