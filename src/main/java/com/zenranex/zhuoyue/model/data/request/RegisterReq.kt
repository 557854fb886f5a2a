package com.zenranex.zhuoyue.model.data.request

/**
 * @Description:	注册
 */
data class RegisterReq(
        val accountname: String,//账号名称可为手机号或卓越ID
        val password: String,//密码
        val randomnum:String//手机号所收验证码
) : BaseRequest()
