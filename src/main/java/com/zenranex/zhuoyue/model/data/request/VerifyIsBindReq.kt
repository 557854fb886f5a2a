/*
 * Groups token with accountname; copy() can change either field without mutating the original.
 */
package com.zenranex.zhuoyue.model.data.request

data class VerifyIsBindReq(
    val token: String,
    val accountname: String
) : BaseRequest()
