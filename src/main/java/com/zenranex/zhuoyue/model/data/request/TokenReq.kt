/*
 * Wraps a single token string in a BaseRequest subclass with value equality.
 */
package com.zenranex.zhuoyue.model.data.request

data class TokenReq(
    val token: String
) : BaseRequest()
