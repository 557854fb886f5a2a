/*
 * Wraps only a mobile string; two instances are equal when their mobiles match.
 */
package com.zenranex.zhuoyue.model.data.request

data class VerifyCodeReq(
    val mobile: String
) : BaseRequest()
