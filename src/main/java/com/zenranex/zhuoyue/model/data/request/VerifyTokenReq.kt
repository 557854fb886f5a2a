/*
 * Groups token with mobile as two read-only strings in a BaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class VerifyTokenReq(
    val token: String,
    val mobile: String
) : BaseRequest()
