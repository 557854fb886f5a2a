/*
 * Login request whose three non-null strings must all be supplied at construction.
 */
package com.zenranex.zhuoyue.model.data.request

data class LoginReq(
    val accountname: String, val mobile: String,
    val password: String
) : BaseRequest()
