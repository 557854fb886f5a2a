/*
 * Wraps one type string in a BaseRequest subclass with no other fields.
 */
package com.zenranex.zhuoyue.model.data.request

data class WebSiteReq(
    val type: String
) : BaseRequest()
