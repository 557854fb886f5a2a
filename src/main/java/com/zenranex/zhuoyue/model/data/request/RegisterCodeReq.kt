package com.zenranex.zhuoyue.model.data.request

/**
 * @desc 注册验证码
 */
data class RegisterCodeReq(
        val bind:String//绑定账号
) : BaseRequest()
