/*
 * Request with five required strings; two instances with equal strings compare equal even if their
 * base fields differ.
 */
package com.zenranex.zhuoyue.model.data.request

data class BindMobileReq(
    val token: String, val bind: String, val randomnum: String,
    val resetpassword: String, val password: String
) : BaseRequest()
