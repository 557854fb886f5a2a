/*
 * Pairs accountname with bind in a BaseRequest subclass with value equality.
 */
package com.zenranex.zhuoyue.model.data.request

data class ResetVerifyCodeReq(
    val accountname: String,
    val bind: String
) : BaseRequest()
