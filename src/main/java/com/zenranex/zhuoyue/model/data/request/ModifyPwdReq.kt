package com.zenranex.zhuoyue.model.data.request

/**
 * @Description:修改密码
 */
data class ModifyPwdReq(
        val token: String,
        val password: String,//当前的密码
        val newpassword: String//新的密码
) : BaseRequest()
