package com.zenranex.connector.base.model.data.response

/*
 * ld登录校验返回，code为"1"时成功
 * */
data class LoginResponse(
    val code: String = "",
    val message: String = "",
    val userId: String = "",
    val sessionId: String = "",
    val identity: String = "",
    val idnum: String = ""
)
