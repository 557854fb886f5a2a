/*
 * Bundles type, code, other, mobile, action and platformid as one BaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class ThirdLoginReq(
    val type: String,
    val code: String,
    val other: String,
    val mobile: String,
    val action: String,
    val platformid: String
) : BaseRequest()
