/*
 * Immutable request holding accountname, bind, randomnum and password, built on BaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class ResetPwdReq(
    val accountname: String,
    val bind: String,
    val randomnum: String,
    val password: String
) : BaseRequest()
